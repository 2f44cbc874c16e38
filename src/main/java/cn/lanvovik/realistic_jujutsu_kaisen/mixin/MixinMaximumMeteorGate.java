/*
 * Checks the start of MaximumMeteorProcedure.execute for DarkJogoEntity casters only, and cancels
 * the call when the caster is locked, dying or out of meteor budget. The checks run in a fixed
 * order: lock, then death, then a server-side cap on this owner's existing meteors, then a one-use
 * flag in persistent data. The cap and the flag are only checked when cnt1 is 0.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.DarkJogoEntity;

import net.mcreator.jujutsucraft.entity.MeteorEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.MaximumMeteorProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MaximumMeteorProcedure.class, remap = false)
public class MixinMaximumMeteorGate {

    /**
     * With five matching meteors already present, a new cast is refused.
     */
    @Unique private static final int rjjk$MAX_ACTIVE_METEORS = 5;

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$gateMaximumMeteor(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (entity == null) return;
        if (!(entity instanceof DarkJogoEntity)) return;

        if (entity instanceof LivingEntity le && rjjk$isLocked(le)) {
            ci.cancel();
            return;
        }
        if (entity instanceof LivingEntity dying && (dying.m_21224_() || dying.m_21223_() <= 0.0F)) {
            ci.cancel();
            return;
        }

        // Server side: limit the owner's active meteors on the first tick
        if (world instanceof ServerLevel serverLevel) {
            // The cap comes before the one-use flag, so a cast refused here does not use up the
            // flag.
            if (entity.getPersistentData().m_128459_("cnt1") == 0) {
                if (rjjk$countActiveMeteors(serverLevel, entity) >= rjjk$MAX_ACTIVE_METEORS) {
                    ci.cancel();
                    return;
                }
            }
        }

        // Only one meteor cast per entity
        if (entity.getPersistentData().m_128459_("cnt1") == 0) {
            if (entity.getPersistentData().m_128471_("rjjk_dark_jogo_meteor_used")) {
                ci.cancel();
                return;
            }
            // Nothing shown clears this flag, so every later start with cnt1 at 0 is cancelled.
            entity.getPersistentData().m_128379_("rjjk_dark_jogo_meteor_used", true);
        }
    }

    @Unique
    private static boolean rjjk$isLocked(LivingEntity entity) {
        // The caster counts as locked if the cursed-technique cancel effect is present or the
        // effect held in slow has amplifier 99 or more.
        if (entity.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get())) return true;
        MobEffectInstance slow = entity.m_21124_(MobEffects.f_19597_);
        return slow != null && slow.m_19564_() >= 99;
    }

    @Unique
    private static int rjjk$countActiveMeteors(ServerLevel level, Entity owner) {
        String ownerUuid = owner.m_20148_().toString();
        // The owner's block is inflated by 128 on each side; only MeteorEntity instances whose
        // OWNER_UUID string equals the owner's UUID are counted.
        AABB box = new AABB(owner.m_20183_()).m_82400_(128.0);
        return level.m_6443_(MeteorEntity.class, box,
                m -> ownerUuid.equals(m.getPersistentData().m_128461_("OWNER_UUID"))).size();
    }
}
