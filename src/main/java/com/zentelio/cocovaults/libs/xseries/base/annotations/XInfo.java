package com.zentelio.cocovaults.libs.xseries.base.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jetbrains.annotations.ApiStatus;

/**
 * Internal annotation for version information about items.
 *
 */
@Target({
        // SOURCE retention keeps this out of class files, so the versions here are documentation
        // only and nothing at runtime can check them.
        ElementType.FIELD
})
@Retention(RetentionPolicy.SOURCE)
@Documented
@ApiStatus.Internal
public @interface XInfo {
    /**
     * Represents the version this item is introduced.
     *
     * @return the version in the format of "[major_version].[minor_version]" ex: "1.12", "1.16.5".
     */
    String since(); // The version this item is introduced.
    String removedSince() default ""; // The version this item is removed.
}
