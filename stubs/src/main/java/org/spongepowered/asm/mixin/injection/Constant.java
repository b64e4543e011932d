// Stand-in for Mixin's Constant (host, not rebuilt): the literal a ModifyConstant replaces.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Constant {
    double doubleValue() default 0.0;
}
