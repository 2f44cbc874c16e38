/*
 * Three Ishigori skill IDs are routed to this mod's procedures, and the original technique is
 * cancelled for them. Condensed Impact and Ultimate Cursed Cannon receive the call's arguments
 * unchanged. Impact Shield also receives an enhanced flag, which is true for
 * StrongestOutputRyuEntity and for players who have the Feast unlock. Any other skill value, or a
 * null entity, lets the original procedure run.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.StrongestOutputRyuEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.event.SkillUnlockHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.util.CondensedImpactProcedure;
import cn.lanvovik.realistic_jujutsu_kaisen.util.ImpactShieldProcedure;
import cn.lanvovik.realistic_jujutsu_kaisen.util.UltimateCursedCannonProcedure;

import net.mcreator.jujutsucraft.procedures.CursedTechniqueIshigoriProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CursedTechniqueIshigoriProcedure.class, remap = false)
public class MixinCursedTechniqueIshigoriProcedure {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$condensedImpact(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity == null) return;
        double skill = entity.getPersistentData().m_128459_("skill");
        // Skills are compared as exact doubles against each procedure's SKILL constant, checked in
        // this order.
        if (skill == CondensedImpactProcedure.SKILL) {
            CondensedImpactProcedure.execute(world, x, y, z, entity);
            ci.cancel();
        } else if (skill == ImpactShieldProcedure.SKILL) {
            // Entities that are neither a StrongestOutputRyuEntity nor a player always get the
            // plain shield.
            boolean enhanced = entity instanceof StrongestOutputRyuEntity
                    || (entity instanceof Player p && SkillUnlockHandler.isFeastUnlocked(p));
            ImpactShieldProcedure.execute(world, x, y, z, entity, enhanced);
            ci.cancel();
        } else if (skill == UltimateCursedCannonProcedure.SKILL) {
            UltimateCursedCannonProcedure.execute(world, x, y, z, entity);
            ci.cancel();
        }
    }
}
