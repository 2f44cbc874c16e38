/*
 * Injected at the start of jujutsucraft's button handler for its second technique screen. Ids 5, 6
 * and 7 go to this mod's selection methods, one per id. For those three ids the original handler
 * body never runs, and every other id passes through untouched.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.LingwanTechniqueHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.SpeedForceHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.WushenTechniqueHandler;

import java.util.HashMap;

import net.mcreator.jujutsucraft.network.SelectTechnique2ButtonMessage;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Receives the Wushen, Lingwan and Flash buttons (ids 5, 6, 7) that {@link MixinSelectTechnique2Screen} adds: the
 * server selects the technique, and the base mod's own action is skipped for them.
 */
@Mixin(value = SelectTechnique2ButtonMessage.class, remap = false)
public class MixinSelectTechnique2ButtonMessage {
    @Inject(method = "handleButtonAction", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$selectAddedTechnique(Player entity, int buttonID, int x, int y, int z,
                                                  HashMap<String, String> textstate, CallbackInfo ci) {
        // Ids outside 5..7 return without cancelling, so the base handler processes them as usual.
        if (buttonID < 5 || buttonID > 7) return;
        Level world = entity.m_9236_();
        // Selection happens only on the logical server. The client still reaches the cancel below.
        if (!world.f_46443_) {
            if (buttonID == 5) WushenTechniqueHandler.selectWushen(entity, world, x, y, z);
            else if (buttonID == 6) LingwanTechniqueHandler.selectLingwan(entity, world, x, y, z);
            else SpeedForceHandler.selectFlash(entity, world, x, y, z);
        }
        // Cancelling at the head skips the whole original method for ids 5 to 7 on both sides.
        ci.cancel();
    }
}
