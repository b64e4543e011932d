// Stand-in for Mixin's ModifyVariable (host, not rebuilt): changes a local or argument inside target methods.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface ModifyVariable {
    String[] method() default {};

    At at();

    boolean argsOnly() default false;

    int require() default -1;

    boolean remap() default true;
}
