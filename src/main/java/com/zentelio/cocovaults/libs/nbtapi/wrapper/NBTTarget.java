package com.zentelio.cocovaults.libs.nbtapi.wrapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Helper for the {@link NBTProxy} to define the method behavior and name of the NBT tag
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NBTTarget {
    /**
     * @return The NBT tag name
     */
    String value();

    /**
     * @return The behavior type
     */
    Type type() default Type.AUTOMATIC;

    /**
     * Each value picks how a method carrying this tag name is mapped. AUTOMATIC is the default, so
     * a type is only needed when the return type would choose wrongly.
     */
    enum Type {
        /**
         * For boolean return types uses {@link Type#HAS}, otherwise for void return uses {@link Type#SET}, else uses {@link Type#GET}
         */
        AUTOMATIC,
        /**
         * Use the tag associated getter
         */
        GET,
        /**
         * Use the tag associated setter
         */
        SET,
        /**
         * Link to the {@link NBTType#has(Object)} method
         */
        HAS
    }
}
