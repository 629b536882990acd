package com.zentelio.cocovaults.libs.xseries.base.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jetbrains.annotations.ApiStatus;

/**
 * Internal annotation for {@link XMerges} usage in the enum fields.
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@ApiStatus.Internal
public @interface XMerges {
    /**
     * The XMerges definitions.
     * @return the arrays of {@link XMerge}.
     */
    XMerge[] value();
}
