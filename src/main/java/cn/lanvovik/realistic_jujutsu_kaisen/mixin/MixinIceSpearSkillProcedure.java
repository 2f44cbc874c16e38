/*
 * Runs after the base ice spear skill returns and calls FuyuUraumeHandler.spawnExtraIceSpears with
 * a count of 4. It acts only for an entity that getsExtraIceSpears approves, and only on the call
 * where persistent cnt1 is exactly 1.0. The extras therefore come on that single step rather than
 * on every call.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.FuyuUraumeHandler;

import net.mcreator.jujutsucraft.procedures.IceSpearSkillProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = IceSpearSkillProcedure.class, remap = false)
public class MixinIceSpearSkillProcedure {

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void rjjk$fuyuIceSpearExtra(LevelAccessor world, Entity entity, CallbackInfo ci) {
        // The null test comes first because both handler calls and the cnt1 read need the entity.
        if (entity == null || !FuyuUraumeHandler.getsExtraIceSpears(entity)) return;
        if (entity.getPersistentData().m_128459_("cnt1") != 1.0) return;
        FuyuUraumeHandler.spawnExtraIceSpears(world, entity, 4);
    }
}
