// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.Slice: only the members this mod calls.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A range of the target method to search for injection points. */
@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface Slice {
    String id() default "";

    At from() default @At("HEAD");

    At to() default @At("TAIL");
}
