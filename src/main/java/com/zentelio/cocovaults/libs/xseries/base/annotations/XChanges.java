package com.zentelio.cocovaults.libs.xseries.base.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jetbrains.annotations.ApiStatus;

/**
 * Internal annotation for changes made to enums by other XSeries.
 *
 */
@Target({
        ElementType.FIELD
})
@Retention(RetentionPolicy.SOURCE)
@Documented
@ApiStatus.Internal
public @interface XChanges {
    // SOURCE retention drops these entries at compile time, so runtime code cannot read them.
    XChange[] value();
}
