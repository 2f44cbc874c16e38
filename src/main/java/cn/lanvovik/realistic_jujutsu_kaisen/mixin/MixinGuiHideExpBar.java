/*
 * Cancels Gui.renderExperienceBar at its head whenever the client-side
 * SukunaPossessionClientState.possessed flag is true. The flag is read on every render call, so
 * the bar is drawn again as soon as the flag clears.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.client.SukunaPossessionClientState;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
public class MixinGuiHideExpBar {

    @Inject(method = "renderExperienceBar", at = @At("HEAD"), cancellable = true)
    private void rjjk$hideExpBarDuringPossession(GuiGraphics guiGraphics, int x, CallbackInfo ci) {
        if (SukunaPossessionClientState.possessed) {
            ci.cancel();
        }
    }
}
