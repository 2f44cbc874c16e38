/*
 * Runs after MaximumMeteorProcedure.execute returns, for DarkJogoEntity casters and entities for
 * which SkillUnlockHandler.isMoltenSpiritUnlocked is true, on the server only and only when cnt1
 * equals 1. It spawns a ring of extra meteors above the caster and bursts dark red dust at the
 * ring's center. It then tags the owner's nearby meteors and sets them to full size. Extras start
 * at size 0.1, so the final scan must come after spawning.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.DarkJogoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.event.SkillUnlockHandler;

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

@Mixin(value = MaximumMeteorProcedure.class, remap = false)
public class MixinMaximumMeteorProcedure {

    @Unique private static final Vector3f rjjk$DARK_RED = new Vector3f(0.55f, 0.05f, 0.05f);
    @Unique private static final int rjjk$TOTAL_METEORS_FOR_PLAYER = 5;
    @Unique private static final int rjjk$EXTRA_METEORS_FOR_BOSS = 3;

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void rjjk$darkJogoMeteor(LevelAccessor world, Entity entity, CallbackInfo ci) {
        boolean isDarkJogo = entity instanceof DarkJogoEntity;
        boolean isFireLavaPlayer = SkillUnlockHandler.isMoltenSpiritUnlocked(entity);
        if (!isDarkJogo && !isFireLavaPlayer) return;
        if (!(world instanceof ServerLevel serverLevel)) return;

        double cx = entity.m_20185_();
        // The ring center sits 5 blocks above the top of the caster's bounding box.
        double cy = entity.m_20186_() + entity.m_20206_() + 5.0;
        double cz = entity.m_20189_();
        // Any other cnt1 value returns with nothing added.
        if (entity.getPersistentData().m_128459_("cnt1") != 1) return;

        if (isDarkJogo) {
            rjjk$spawnExtraMeteors(serverLevel, entity, cx, cy, cz, rjjk$EXTRA_METEORS_FOR_BOSS);
        } else if (isFireLavaPlayer) {
            // A DarkJogoEntity that also passes the unlock check takes the boss count of 3;
            // otherwise 5 - 1 gives 4 extras.
            int extra = rjjk$TOTAL_METEORS_FOR_PLAYER - 1;
            rjjk$spawnExtraMeteors(serverLevel, entity, cx, cy, cz, extra);
        }

        // 18 particles of scale 1.4, spread 1.5 blocks on each axis around the ring center.
        serverLevel.m_8767_(new DustParticleOptions(rjjk$DARK_RED, 1.4f),
                cx, cy, cz, 18, 1.5, 1.5, 1.5, 0.02);

        rjjk$scaleMeteor(serverLevel, entity);
    }

    @Unique
    private static void rjjk$spawnExtraMeteors(ServerLevel level, Entity owner, double cx, double cy, double cz,
                                               int count) {
        if (!(owner instanceof LivingEntity livingOwner)) return;
        int dmgBoostAmp = livingOwner.m_21023_(MobEffects.f_19600_)
                ? livingOwner.m_21124_(MobEffects.f_19600_).m_19564_() : 0;
        // Health scales with the amplifier, not the level: no effect or amplifier 0 gives 400, and
        // amplifier 2 gives 480.
        double hp = 400.0 + dmgBoostAmp * 40.0;
        for (int i = 0; i < count; i++) {
            // Meteors are evenly spaced on a circle of radius 1.5; with count 4 the angles are 0,
            // 90, 180 and 270 degrees, and the first sits at (cx + 1.5, cz).
            double angle = (double) i / (double) count * Math.PI * 2.0;
            double offset = 1.5;
            double ox = cx + Math.cos(angle) * offset;
            double oz = cz + Math.sin(angle) * offset;
            Entity meteor = JujutsucraftModEntities.METEOR.get().m_262451_(level, null, null,
                    BlockPos.m_274561_(ox, cy, oz), MobSpawnType.MOB_SUMMONED, false, false);
            if (meteor != null) {
                meteor.m_146922_(level.m_213780_().m_188501_() * 360.0F);
                SetRangedAmmoProcedure.execute(owner, meteor);
                if (meteor instanceof Mob mob) mob.m_21557_(true);
                meteor.m_146922_(owner.m_146908_());
                meteor.m_146926_(owner.m_146909_());
                if (meteor instanceof LivingEntity le) {
                    AttributeInstance maxHp = le.m_21051_(Attributes.f_22276_);
                    // Max health is set before current health, so the new value is not clipped to
                    // the old maximum.
                    if (maxHp != null) maxHp.m_22100_(hp);
                    le.m_21153_((float) hp);
                    // Extra meteors start at a small size
                    AttributeInstance size = le.m_21051_(JujutsucraftModAttributes.SIZE.get());
                    if (size != null) size.m_22100_(0.1);
                }
                // The meteor enters the level only here, after its ammo data, facing, health and
                // size are set.
                level.m_7967_(meteor);
            }
        }
    }

    @Unique
    private static void rjjk$scaleMeteor(ServerLevel serverLevel, Entity owner) {
        String ownerUuid = owner.m_20148_().toString();
        // This scan covers only 8 blocks around the owner's block; any extra meteor that matches
        // is reset from its 0.1 start size to 1.0.
        AABB box = new AABB(owner.m_20183_()).m_82400_(8.0);
        for (MeteorEntity meteor : serverLevel.m_6443_(MeteorEntity.class, box,
                m -> ownerUuid.equals(m.getPersistentData().m_128461_("OWNER_UUID")))) {
            meteor.getPersistentData().m_128379_("rjjk_dark_jogo_meteor", true);
            if (meteor.m_21051_(JujutsucraftModAttributes.SIZE.get()) != null)
                meteor.m_21051_(JujutsucraftModAttributes.SIZE.get()).m_22100_(1.0D);
        }
    }
}
