/*
 * Hooks the end of the maximum meteor procedure for a DarkJogoEntity caster or one for which
 * SkillUnlockHandler reports the molten spirit unlocked, and acts only on the server when the
 * caster's cnt1 tag equals 1.0. Unlocked casters that are not DarkJogoEntity first get extra
 * meteors spawned in a ring above them. Every qualifying caster then gets a dark red dust burst at
 * the ring centre. Finally each nearby MeteorEntity owned by the caster is tagged and given a size
 * attribute of 1.0.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.entity.DarkJogoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event.SkillUnlockHandler;

import net.mcreator.jujutsucraft.entity.MeteorEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.procedures.MaximumMeteorProcedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 极之番「陨」：暗漏瑚与解锁熔岩之灵的玩家释放时调整陨石体积；玩家额外追加环绕的小陨石。
 */
@Mixin(value = MaximumMeteorProcedure.class, remap = false)
public class MixinMaximumMeteorProcedure {

    @Unique
    private static final Vector3f rjjk$DARK_RED = new Vector3f(0.55F, 0.05F, 0.05F);

    /**
     * Counts the meteors for a player cast; the call passes this minus one, so four extras are
     * spawned.
     */
    @Unique
    private static final int rjjk$TOTAL_METEORS_FOR_PLAYER = 5;

    /**
     * Runs at the return of execute, after the original procedure has done its work for this call.
     */
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void rjjk$darkJogoMeteor(LevelAccessor world, Entity entity, CallbackInfo ci) {
        boolean isDarkJogo = entity instanceof DarkJogoEntity;
        boolean isFireLavaPlayer = SkillUnlockHandler.isMoltenSpiritUnlocked(entity);
        if (!isDarkJogo && !isFireLavaPlayer)
            return;
        if (world instanceof ServerLevel serverLevel) {
            // Only a cnt1 value of exactly 1.0 proceeds; any other value skips the extras, the
            // particles and the scaling.
            if (entity.getPersistentData().m_128459_("cnt1") != 1.0)
                return;
            double cx = entity.m_20185_();
            // The ring and the particle burst share this centre, placed 5.0 above the
            // caster-derived height.
            double cy = entity.m_20186_() + entity.m_20206_() + 5.0;
            double cz = entity.m_20189_();
            // A DarkJogoEntity that also passes the unlock check gets no extras, only the
            // particles and the scaling.
            if (isFireLavaPlayer && !isDarkJogo) {
                rjjk$spawnExtraMeteors(serverLevel, entity, cx, cy, cz, rjjk$TOTAL_METEORS_FOR_PLAYER - 1);
            }
            serverLevel.m_8767_(new DustParticleOptions(rjjk$DARK_RED, 1.4F),
                    cx, cy, cz, 18, 1.5, 1.5, 1.5, 0.02);
            // Scaling runs after the extras spawn, so an extra inside the search box whose
            // OWNER_UUID tag matches the caster is also set to size 1.0.
            rjjk$scaleMeteor(serverLevel, entity);
        }
    }

    @Unique
    private static void rjjk$spawnExtraMeteors(ServerLevel level, Entity owner,
            double cx, double cy, double cz, int count) {
        // Non-living owners get no extras, because the health formula reads the owner's effects.
        if (!(owner instanceof LivingEntity livingOwner))
            return;
        int dmgBoostAmp = livingOwner.m_21023_(MobEffects.f_19600_)
                ? livingOwner.m_21124_(MobEffects.f_19600_).m_19564_()
                : 0;
        // Example: amplifier 2 gives 400 + 2 * 40 = 480 health, and no effect gives 400.
        double hp = 400.0 + dmgBoostAmp * 40.0;
        for (int i = 0; i < count; i++) {
            // Spreads the meteors evenly on a circle of radius 1.5; with count 4 the angles are 0,
            // π/2, π and 3π/2.
            double angle = (i / (double) count) * Math.PI * 2;
            double offset = 1.5;
            double ox = cx + Math.cos(angle) * offset;
            double oz = cz + Math.sin(angle) * offset;
            // Creates the meteor at the block that contains the offset point; a null result skips
            // that slot.
            Entity meteor = ((EntityType<?>) JujutsucraftModEntities.METEOR.get()).m_262451_(level, null, null,
                    BlockPos.m_274561_(ox, cy, oz), MobSpawnType.MOB_SUMMONED, false, false);
            if (meteor != null) {
                meteor.m_146922_(level.m_213780_().m_188501_() * 360.0F);
                SetRangedAmmoProcedure.execute(owner, meteor);
                if (meteor instanceof Mob mob)
                    mob.m_21557_(true);
                meteor.m_146922_(owner.m_146908_());
                meteor.m_146926_(owner.m_146909_());
                if (meteor instanceof LivingEntity le) {
                    AttributeInstance maxHp = le.m_21051_(Attributes.f_22276_);
                    if (maxHp != null)
                        maxHp.m_22100_(hp);
                    le.m_21153_((float) hp);
                    AttributeInstance size = le.m_21051_(JujutsucraftModAttributes.SIZE.get());
                    // Extras get size 0.1, much smaller than the 1.0 that owned meteors receive
                    // during scaling.
                    if (size != null)
                        size.m_22100_(0.1);
                }
                // The entity joins the level only after its health and size are set.
                level.m_7967_(meteor);
            }
        }
    }

    /**
     * Finds MeteorEntity instances within 8 blocks of the owner's block position whose OWNER_UUID
     * tag equals the owner's UUID string. Each match is flagged rjjk_dark_jogo_meteor, and its
     * size attribute is set to 1.0 when it has one.
     */
    @Unique
    private static void rjjk$scaleMeteor(ServerLevel serverLevel, Entity owner) {
        String ownerUuid = owner.m_20148_().toString();
        AABB box = new AABB(owner.m_20183_()).m_82400_(8.0);
        for (MeteorEntity meteor : serverLevel.m_6443_(MeteorEntity.class, box,
                m -> ownerUuid.equals(m.getPersistentData().m_128461_("OWNER_UUID")))) {
            meteor.getPersistentData().m_128379_("rjjk_dark_jogo_meteor", true);
            if (meteor.m_21051_(JujutsucraftModAttributes.SIZE.get()) != null)
                meteor.m_21051_(JujutsucraftModAttributes.SIZE.get()).m_22100_(1.0);
        }
    }
}
