/*
 * Strengthens the bathynomus summon procedure for owners that are Chicxulub Dagon entities or have
 * the ocean-might unlock. After the original method returns on a server level with the owner's
 * cnt1 above 1, it spawns two extra bathynomus near the owner. It then sets every nearby
 * bathynomus tagged with that owner's UUID to one target health. Each extra beast gets ranged
 * ammo, health, size, strength and a starting velocity based on the owner's look direction.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ChicxulubDagonEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.event.SkillUnlockHandler;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.mcreator.jujutsucraft.procedures.SummonBathynomusProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 召唤深海巨虫的强化（仅 {@link ChicxulubDagonEntity} 或已解锁对应技能者）：
 * <ul>
 *   <li>原召唤返回后、且 {@code cnt1 > 1} 时，额外再生成 2 只；</li>
 *   <li>新生成的个体：SIZE=1.5、沿用主人的力量等级、按视线方向赋初速；</li>
 *   <li>附近属于该主人的深海巨虫统一设为目标血量（Dagon 1000，玩家 1200）。</li>
 * </ul>
 */
@Mixin(value = SummonBathynomusProcedure.class, remap = false)
public class MixinSummonBathynomusProcedure {

    /** 主人为 Dagon 时的目标血量。*/
    private static final double BATHYNOMUS_HP = 1000.0;

    /** 主人为玩家等其它实体时的目标血量。*/
    private static final double BATHYNOMUS_HP_PLAYER = 1200.0;

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void rjjk$chicxulubBathynomus(LevelAccessor world, Entity entity, CallbackInfo ci) {
        // Eligibility is checked before the level type, so ineligible owners never reach the
        // server-level branch.
        boolean eligible = entity instanceof ChicxulubDagonEntity
                || SkillUnlockHandler.isOceanMightUnlocked(entity);
        if (!eligible) return;
        if (world instanceof ServerLevel serverLevel) {
            // cnt1 is read from the owner's persistent data. A missing key reads as 0, so it adds
            // no extra spawns and skips health normalization.
            if (entity.getPersistentData().m_128459_("cnt1") <= 1.0) return;
            double targetHp = rjjk$targetHp(entity);
            int extra = 2;
            for (int i = 0; i < extra; i++) rjjk$spawnBathynomus(serverLevel, entity, targetHp);
            // 将附近属于该主人的深海巨虫统一设为目标血量。
            rjjk$normalizeOwned(serverLevel, entity, targetHp);
        }
    }

    @Unique
    private static double rjjk$targetHp(Entity owner) {
        // Example: a Dagon owner gives 1000 health, and any other eligible owner, such as a player
        // with the unlock, gives 1200.
        return owner instanceof ChicxulubDagonEntity ? BATHYNOMUS_HP : BATHYNOMUS_HP_PLAYER;
    }

    @Unique
    private static void rjjk$normalizeOwned(ServerLevel serverLevel, Entity owner, double hp) {
        String uuid = owner.m_20149_();
        // Searches a box grown by 24 blocks on each side of the owner's bounding box, excluding
        // the owner itself. It keeps only living bathynomus, so the cast below is safe to perform.
        for (Entity e : serverLevel.m_6249_(owner, owner.m_20191_().m_82400_(24.0),
                e -> e instanceof LivingEntity le && rjjk$isBathynomus(le))) {
            // Ownership is matched on the OWNER_UUID string tag. Bathynomus owned by someone else
            // in range keep their health.
            if (uuid.equals(e.getPersistentData().m_128461_("OWNER_UUID"))) {
                rjjk$setHp((LivingEntity) e, hp);
            }
        }
    }

    @Unique
    private static boolean rjjk$isBathynomus(LivingEntity le) {
        return le.m_6095_() == JujutsucraftModEntities.BATHYNOMUS_GIGANTEUS.get();
    }

    @Unique
    private static void rjjk$spawnBathynomus(ServerLevel serverLevel, Entity owner, double hp) {
        // Adding 90 degrees to the yaw turns cos and sin into the owner's horizontal look
        // direction. Example: yaw 0 and pitch 0 give an offset along +z only.
        double lookX = Math.toRadians(owner.m_146908_() + 90.0F);
        double lookY = Math.toRadians(owner.m_146909_());
        // With an owner width of 0.6, dis is 2.6. A steep pitch shrinks the horizontal offset
        // through cos(pitch), and the spawn height is always 6 blocks below the owner.
        double dis = 2.0D + owner.m_20205_();
        double px = owner.m_20185_() + Math.cos(lookX) * Math.cos(lookY) * dis;
        double py = owner.m_20186_() - 6.0D;
        double pz = owner.m_20189_() + Math.sin(lookX) * Math.cos(lookY) * dis;
        Entity beast = JujutsucraftModEntities.BATHYNOMUS_GIGANTEUS.get().m_20592_(
                serverLevel, (ItemStack) null, (Player) null, BlockPos.m_274561_(px, py, pz), MobSpawnType.MOB_SUMMONED, false, false);
        // When the spawn yields null, the loop and normalization go on without it.
        if (beast == null) return;
        beast.m_146922_(serverLevel.f_46441_.m_188501_() * 360.0F);   // 随机朝向
        SetRangedAmmoProcedure.execute(owner, beast);
        if (beast instanceof LivingEntity le) {
            // Health is set before the size change and the strength effect.
            rjjk$setHp(le, hp);
            // 体型设为 1.5
            if (le.m_21051_(JujutsucraftModAttributes.SIZE.get()) != null)
                le.m_21051_(JujutsucraftModAttributes.SIZE.get()).m_22100_(1.5);
            // 永久力量效果，等级沿用主人的力量等级
            int amp = owner instanceof LivingEntity ol && ol.m_21023_(MobEffects.f_19600_)
                    ? ol.m_21124_(MobEffects.f_19600_).m_19564_() : 0;
            // Duration Integer.MAX_VALUE, with the ambient and visible flags both false.
            le.m_7292_(new MobEffectInstance(MobEffects.f_19600_, Integer.MAX_VALUE, amp, false, false));
        }
        // 初速：视线方向 ×3.0 ×0.25
        Vec3 look = owner.m_20154_().m_82490_(3.0D).m_82490_(0.25D);
        // The scaled look vector is stored in three persistent keys and also set as the motion. A
        // unit look vector becomes a speed of 0.75.
        beast.getPersistentData().m_128347_("x_power", look.f_82479_);
        beast.getPersistentData().m_128347_("y_power", look.f_82480_);
        beast.getPersistentData().m_128347_("z_power", look.f_82481_);
        beast.m_20256_(look);
        serverLevel.m_7967_(beast);
    }

    @Unique
    private static void rjjk$setHp(LivingEntity le, double hp) {
        // The max-health base value is raised first, because setting current health is capped at
        // the entity's maximum. Entities without the attribute only get the health set.
        if (le.m_21051_(Attributes.f_22276_) != null)
            le.m_21051_(Attributes.f_22276_).m_22100_(hp);
        le.m_21153_((float) hp);
    }
}
