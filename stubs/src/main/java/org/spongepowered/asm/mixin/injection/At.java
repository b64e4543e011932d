// Stand-in for Mixin's At (host, not rebuilt): where in the target method an injector applies.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface At {
    enum Shift { NONE, BEFORE, AFTER, BY }

    String value();

    String target() default "";

    Shift shift() default Shift.NONE;

    int ordinal() default -1;
}
