/*
 * Tracks Mahoraga adaptation through NBT. Flags and markers live in the entity's persistent data
 * under rjjk_ keys, and the per-key adaptation values live on the head item's tag.
 * healOnAdaptationComplete restores full health once for each helmet key that reaches its
 * threshold, and remembers the healed keys in a nested compound. recordCustomSkill adds skill
 * entries to the helmet tag's DATA slots, which hasAdaptedSkill later reads. curseDamage builds a
 * damage source from jujutsucraft's damage_curse type and falls back to a vanilla source when that
 * type is missing.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.util;

import java.util.Optional;

import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class MahoragaAdaptationHandler {

    public static final String KEY_VOID_ADAPTED = "rjjk_mahoraga_void_adapted";
    public static final String KEY_VOID_TICKS = "rjjk_mahoraga_void_ticks";
    public static final String KEY_SHRINE_ADAPTED = "rjjk_mahoraga_shrine_adapted";
    public static final String KEY_SHRINE_TICKS = "rjjk_mahoraga_shrine_ticks";
    public static final String KEY_ADAPT_HEALED = "rjjk_mahoraga_adapt_healed";

    public static final int VOID_ADAPT_TICKS = 200;
    public static final int SHRINE_ADAPT_TICKS = 200;
    /**
     * Threshold for keys starting with "domain" or "skill"; every other key needs only 10.0.
     */
    public static final double ADAPT_COMPLETE = 100.0;

    private MahoragaAdaptationHandler() {}

    public static boolean isMahoraga(LivingEntity entity) {
        return entity instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
    }

    public static boolean isVoidAdapted(LivingEntity entity) {
        return entity.getPersistentData().m_128471_(KEY_VOID_ADAPTED);
    }

    public static boolean isShrineAdapted(LivingEntity entity) {
        return entity.getPersistentData().m_128471_(KEY_SHRINE_ADAPTED);
    }

    public static void healOnAdaptationComplete(LivingEntity entity) {
        if (!isMahoraga(entity)) return;
        ItemStack headStack = entity.m_6844_(EquipmentSlot.HEAD);
        CompoundTag nbt = headStack.m_41783_();
        // With no head tag or an empty one, there is nothing to heal.
        if (nbt == null || nbt.m_128456_()) return;

        // Edited in place and stored back under KEY_ADAPT_HEALED only when a new key was added.
        CompoundTag healedKeys = entity.getPersistentData().m_128469_(KEY_ADAPT_HEALED);
        boolean changed = false;
        for (String key : nbt.m_128431_()) {
            double cur = nbt.m_128459_(key);
            boolean needsFullAdaptation = key.startsWith("domain") || key.startsWith("skill");
            // Example: "skill12" at 60.0 is not ok because it needs 100, while a key "fire" at
            // 12.0 is ok because it needs 10.
            boolean ok = needsFullAdaptation ? cur >= ADAPT_COMPLETE : cur >= 10.0;
            // Each key heals once while healedKeys holds it; several keys crossing together all
            // heal to the same m_21233_ value.
            if (ok && !healedKeys.m_128441_(key)) {
                entity.m_21153_(entity.m_21233_());
                healedKeys.m_128379_(key, true);
                changed = true;
            }
        }
        if (changed) {
            entity.getPersistentData().m_128365_(KEY_ADAPT_HEALED, healedKeys);
        }
    }

    public static boolean wearsMahoragaHelmet(LivingEntity entity) {
        ItemStack helmet = entity.m_6844_(EquipmentSlot.HEAD);
        Item item = helmet.m_41720_();
        return item == JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get()
                || item == JujutsucraftModItems.MAHORAGA_BODY_HELMET.get();
    }

    public static boolean hasAdaptedSkill(LivingEntity entity, int skillNumber) {
        // Without either Mahoraga helmet the result is false, even if the head item has a tag.
        if (!wearsMahoragaHelmet(entity)) return false;
        CompoundTag nbt = entity.m_6844_(EquipmentSlot.HEAD).m_41783_();
        if (nbt == null) return false;
        double value = nbt.m_128459_("skill" + skillNumber);
        // Example: skill 5 recorded at 1.0 by recordCustomSkill returns false until its value
        // reaches 100.
        return value >= ADAPT_COMPLETE;
    }

    /**
     * 在佩戴魔虚罗头盔的目标上登记自定义 skill 数字：
     * 尚未记录时写入第一个空闲（或同名）的 DATA 槽位，并将该 skill 置为 1。
     */
    public static void recordCustomSkill(LivingEntity target, int skillNumber) {
        // Does nothing for a null target or a level with f_46443_ set.
        if (target == null || target.m_9236_().f_46443_) return;
        if (!wearsMahoragaHelmet(target)) return;

        ItemStack headStack = target.m_6844_(EquipmentSlot.HEAD);
        CompoundTag nbt = headStack.m_41784_();
        String skillKey = "skill" + skillNumber;
        // Any nonzero value, including a fully adapted one, counts as already recorded.
        if (nbt.m_128459_(skillKey) != 0.0) {
            return; // 已有记录，不再写入
        }

        // Uses the first of DATA1..DATA800 that is empty or already names this key. Example: with
        // DATA1="skill3" and DATA2 empty, recording 7 sets DATA2="skill7" and skill7=1.0. If all
        // 800 slots hold other keys, nothing is written.
        for (int i = 1; i <= 800; i++) {
            String dataKey = "DATA" + i;
            String val = nbt.m_128461_(dataKey);
            if (val.isEmpty() || val.equals(skillKey)) {
                nbt.m_128359_(dataKey, skillKey);
                nbt.m_128347_(skillKey, 1.0);
                break;
            }
        }
    }

    public static DamageSource curseDamage(LivingEntity attacker) {
        // Looks up jujutsucraft:damage_curse in the damage type registry of the attacker's level.
        Registry<DamageType> registry = attacker.m_9236_().m_9598_()
                .m_175515_(Registries.f_268580_);
        Optional<Holder.Reference<DamageType>> holder = registry.m_203636_(
                ResourceKey.m_135785_(Registries.f_268580_,
                        new ResourceLocation("jujutsucraft", "damage_curse")));
        if (holder.isEmpty()) {
            // Fallback when the type is not registered: players and other entities get different
            // sources from their m_269291_ factory.
            return attacker instanceof Player p
                    ? p.m_269291_().m_269075_(p)
                    : attacker.m_269291_().m_269333_(attacker);
        }
        return new DamageSource(holder.get(), attacker);
    }
}
