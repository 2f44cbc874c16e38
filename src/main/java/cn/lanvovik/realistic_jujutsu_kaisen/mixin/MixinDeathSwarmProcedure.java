/*
 * Adds sea serpents after the original death swarm procedure has run, without replacing anything
 * it did. The hook only continues for a ChicxulubDagonEntity, or for an entity with Ocean Might
 * unlocked. It then needs a server level and reads the caster's cnt2, cnt6 and cnt1 values to
 * decide whether to spawn. rjjk$targetHp turns the caster's strength effect into a health value,
 * and rjjk$spawnSeaSerpent places, sizes, aims and textures each serpent. The serpent is added to
 * the world as the last step, so it enters the level fully set up.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ChicxulubDagonEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.event.SkillUnlockHandler;

import net.mcreator.jujutsucraft.entity.SeaSerpentEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.procedures.DeathSwarmProcedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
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

@Mixin(value = DeathSwarmProcedure.class, remap = false)
public class MixinDeathSwarmProcedure {

    /**
     * Injected at RETURN and never cancelled, so the original swarm always happens and this only
     * adds to it.
     */
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void rjjk$chicxulubDeathSwarm(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof ChicxulubDagonEntity)) {
            // RJJK: 非 ChicxulubDagonEntity 时，仅为已解锁 Ocean Might 的实体追加海蛇
            if (!SkillUnlockHandler.isOceanMightUnlocked(entity)) return;
        }
        if (!(world instanceof ServerLevel serverLevel)) return;

        // cnt2>=1 时才追加海蛇
        if (entity.getPersistentData().m_128459_("cnt2") < 1) return;

        double cnt6 = entity.getPersistentData().m_128459_("cnt6");
        double cnt1 = entity.getPersistentData().m_128459_("cnt1");
        // 上限随 cnt6 线性放宽：基准 15，每点 cnt6 放宽 10%
        if (cnt1 >= 15 * (1 + cnt6 * 0.1)) return;
        // One extra serpent per call; the loop makes the count easy to raise.
        int extra = 1;
        double hp = rjjk$targetHp(entity);
        for (int i = 0; i < extra; i++) {
            rjjk$spawnSeaSerpent(serverLevel, entity, hp);
        }
    }

    /** 目标耐久 = (20 + 力量效果等级×5) 的 2 倍。 */
    @Unique
    private static double rjjk$targetHp(Entity owner) {
        // amp stays 0 when the owner is not living or lacks the effect, giving (20 + 0) × 2 = 40.
        // An amplifier of 2 gives (20 + 10) × 2 = 80.
        int amp = 0;
        if (owner instanceof LivingEntity le && le.m_21023_(MobEffects.f_19600_)) {
            amp = le.m_21124_(MobEffects.f_19600_).m_19564_();
        }
        return (20 + amp * 5) * 2.0;
    }

    /** 在施术者身侧下方生成一条海蛇，设置朝向、耐久、尺寸、初速度与贴图后加入世界。 */
    @Unique
    private static void rjjk$spawnSeaSerpent(ServerLevel serverLevel, Entity owner, double hp) {
        // 刷新点：施术者身侧（按朝向与碰撞箱宽度偏移）下方 4 格
        double radianYaw = Math.toRadians(owner.m_146908_() + 90.0F);
        // Adding 90° to the yaw points sideways from the caster's facing. Multiplying by
        // cos(pitch) shrinks the sideways distance as the caster looks up or down. With a width of
        // 0.6 the offset is 2.6, so at pitch 0 the serpent appears 2.6 blocks to the side and 4
        // blocks below.
        double radianPitch = Math.toRadians(owner.m_146909_());
        double offset = 2 + owner.m_20205_();
        double px = owner.m_20185_() + Math.cos(radianYaw) * Math.cos(radianPitch) * offset;
        double py = owner.m_20186_() - 4;
        double pz = owner.m_20189_() + Math.sin(radianYaw) * Math.cos(radianPitch) * offset;

        var entityToSpawn = JujutsucraftModEntities.SEA_SERPENT.get();
        Entity fish = entityToSpawn.m_20592_(serverLevel, (ItemStack) null, (Player) null,
                BlockPos.m_274561_(px, py, pz), MobSpawnType.MOB_SUMMONED, false, false);
        // If spawning yields null, nothing is configured or added and the call ends.
        if (fish == null) return;

        fish.m_146922_(serverLevel.f_46441_.m_188501_() * 360.0F);
        SetRangedAmmoProcedure.execute(owner, fish);

        if (fish instanceof LivingEntity le) {
            // Both attribute writes are guarded, so a serpent without that attribute is skipped
            // rather than dereferenced.
            if (le.m_21051_(Attributes.f_22276_) != null) {
                le.m_21051_(Attributes.f_22276_).m_22100_(hp);
            }
            le.m_21153_((float) hp);
            if (le.m_21051_(JujutsucraftModAttributes.SIZE.get()) != null) {
                // Size falls in [0.9, 1.5): 9 plus a random value in [0, 6), times 0.1.
                le.m_21051_(JujutsucraftModAttributes.SIZE.get())
                        .m_22100_((9 + Math.random() * 6) * 0.1);
            }
        }

        // 沿施术者视线给予初速度，并写入 x_power/y_power/z_power
        Vec3 look = owner.m_20154_().m_82490_(3.0D).m_82490_(0.25D);
        fish.getPersistentData().m_128347_("x_power", look.f_82479_);
        fish.getPersistentData().m_128347_("y_power", look.f_82480_);
        fish.getPersistentData().m_128347_("z_power", look.f_82481_);
        fish.m_20256_(look);

        if (fish instanceof SeaSerpentEntity serpent) {
            // ceil(random × 3) gives 1, 2 or 3, so the texture is dagon_fish1 to dagon_fish3. It
            // gives 0 only if random returns exactly 0.
            serpent.setTexture("dagon_fish" + Math.round(Math.ceil(Math.random() * 3)));
        }

        serverLevel.m_7967_(fish);
    }

}
