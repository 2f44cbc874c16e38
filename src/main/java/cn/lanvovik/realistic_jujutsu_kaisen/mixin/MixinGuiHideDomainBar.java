/*
 * Cancels Gui.setOverlayMessage while TechniqueAccessClientState.domainCharging is true and the
 * message contains the translated jujutsu.message.long_press text. Every other message, and every
 * message while not charging, passes through unchanged.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.client.TechniqueAccessClientState;

import net.minecraft.client.gui.Gui;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
public class MixinGuiHideDomainBar {

    private static final String LONG_PRESS_KEY = "jujutsu.message.long_press";

    @Inject(method = "setOverlayMessage", at = @At("HEAD"), cancellable = true)
    private void rjjk$hideVanillaDomainBarWhileCharging(Component component, boolean animateColor, CallbackInfo ci) {
        if (!TechniqueAccessClientState.domainCharging || component == null) {
            return;
        }
        String text = component.getString();
        // The key is translated through Component.m_237115_ on each call, so the match is against
        // shown text, not the raw key. A substring match also catches longer messages that embed
        // it.
        if (text.contains(Component.m_237115_(LONG_PRESS_KEY).getString())) {
            ci.cancel();
        }
    }
}
