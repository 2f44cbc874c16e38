// Stand-in for Mixin's org.spongepowered.asm.mixin.Overwrite: only the members this mod calls.
package org.spongepowered.asm.mixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Replaces the target method with this one. */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Overwrite {
    String constraints() default "";

    String[] aliases() default {};

    boolean remap() default true;
}
