/*
 * Spawns a crack entity at the given coordinates, sizes it from the caster's body, copies the
 * caster's cnt6, then immediately triggers an area attack at the same point through
 * RangeAttackProcedure. Both spawnCrack overloads end in the same path, the short one with
 * multiplier 1. The huge flag switches size, pitch, damage and range together.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.mcreator.jujutsucraft.entity.EntityCrackEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/**
 * 破坏波辅助：生成 EntityCrackEntity 并设置其属性。
 *
 * <p>本 helper 直接创建实体 + 调用 {@link SetRangedAmmoProcedure}，
 * 再在 caster NBT 上写入 projectile_type / Damage / knockback / Range / ignore 并调用 {@link RangeAttackProcedure}。</p>
 */
public final class UroCrackHelper {

    /** huge 模式下 SIZE 相对施术者 (高 + 宽) 的倍数。 */
    public static final float SHATTER_SIZE_MULTIPLIER = 20.0f;

    /** 常规模式下 SIZE 相对施术者 (高 + 宽) 的倍数。 */
    public static final float NORMAL_SIZE_MULTIPLIER = 4.0f;

    private UroCrackHelper() {
    }

    /**
     * 在指定位置生成一枚破坏波实体，伤害系数为 1.0。
     *
     * @param huge true=大型破坏波；false=常规破坏波
     */
    public static void spawnCrack(ServerLevel level, LivingEntity caster, double x, double y, double z,
                                  boolean huge) {
        spawnCrack(level, caster, x, y, z, huge, 1.0f);
    }

    /**
     * @param damageMultiplier 伤害系数
     */
    public static void spawnCrack(ServerLevel level, LivingEntity caster, double x, double y, double z,
                                  boolean huge, float damageMultiplier) {
        var entityType = JujutsucraftModEntities.ENTITY_CRACK.get();
        EntityCrackEntity crack = entityType.m_20615_(level);
        // Entity creation can yield null, in which case neither the entity nor the attack is
        // produced.
        if (crack == null) return;

        // Huge cracks add 90 degrees to the caster's pitch, e.g. a level gaze (pitch 0) becomes
        // 90, which points straight down.
        float pitch = huge ? caster.m_146909_() + 90.0f : caster.m_146909_();
        crack.m_7678_(x, y, z, caster.m_146908_(), pitch);

        // 由原版过程设置远程弹药相关数据
        SetRangedAmmoProcedure.execute(caster, crack);

        // 按施术者体型覆盖 SIZE
        double size = (caster.m_20206_() + caster.m_20205_())
                * (huge ? SHATTER_SIZE_MULTIPLIER : NORMAL_SIZE_MULTIPLIER);
        AttributeInstance sizeAttr = crack.m_21051_(JujutsucraftModAttributes.SIZE.get());
        if (sizeAttr != null) sizeAttr.m_22100_(size);

        // 继承施术者的 cnt6
        crack.getPersistentData().m_128347_("cnt6", caster.getPersistentData().m_128459_("cnt6"));

        // Rotation is set again after the ammo procedure, so the spawned entity keeps the caster's
        // yaw and the computed pitch.
        crack.m_146922_(caster.m_146908_());
        crack.m_146926_(pitch);
        level.m_7967_(crack);

        level.m_6263_(null, x, y, z, SoundEvents.f_11983_, SoundSource.PLAYERS, 1.5f, 1f);

        // The attack is centred on the given coordinates and attributed to the caster, not to the
        // crack entity.
        applyCrackAttack(level, caster, x, y, z, huge, damageMultiplier);
    }

    /**
     * 配置 caster NBT 并同步调用 RangeAttackProcedure：
     * <ul>
     *   <li>projectile_type=5</li>
     *   <li>Damage — 基准伤害 × cnt6Scale × 系数</li>
     *   <li>knockback=3</li>
     *   <li>Range — 基准范围 × cnt6Scale</li>
     *   <li>ignore=true</li>
     * </ul>
     */
    private static void applyCrackAttack(ServerLevel level, LivingEntity caster,
                                         double x, double y, double z,
                                         boolean huge, float damageMultiplier) {
        // A missing cnt6 reads as 0, giving scale 1; with cnt6 5, scale is 1.5, so a huge crack
        // deals 60 × 1.5 = 90 over range 30 and a normal one 27 over range 12 (multiplier 1).
        double cnt6Scale = 1.0 + caster.getPersistentData().m_128459_("cnt6") * 0.1;
        double range = huge ? 20.0 : 8.0;

        // RangeAttackProcedure receives only level, position and caster, so these settings are
        // written into the caster's persistent data before the call.
        CompoundTag data = caster.getPersistentData();
        data.m_128347_("Damage", (huge ? 60.0 : 18.0) * cnt6Scale * damageMultiplier);
        data.m_128347_("knockback", 3.0);
        data.m_128347_("Range", range * cnt6Scale);
        data.m_128347_("projectile_type", 5.0);
        data.m_128379_("ignore", true);

        RangeAttackProcedure.execute(level, x, y, z, caster);
        // 调用后不重置这些 NBT
    }
}
