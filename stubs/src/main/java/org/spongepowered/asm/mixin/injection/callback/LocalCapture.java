// Stand-in for Mixin's org.spongepowered.asm.mixin.injection.callback.LocalCapture: how an injector captures locals.
package org.spongepowered.asm.mixin.injection.callback;

public enum LocalCapture {
    NO_CAPTURE, PRINT, CAPTURE_FAILSOFT, CAPTURE_FAILHARD, CAPTURE_FAILEXCEPTION
}
