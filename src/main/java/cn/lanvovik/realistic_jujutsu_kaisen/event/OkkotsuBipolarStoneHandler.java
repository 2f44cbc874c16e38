/*
 * Grants a player two switchable cursed techniques, 1 and 5, with boosted stats, and keeps them in
 * place on the server while a persistent-data flag is set. applyBipolarPower clears the powers of
 * two other stone handlers, saves the original max health and armor once, sets the flag and seeds
 * the technique variables. Each living tick, onLivingTick checks eligibility: an ineligible player
 * has the power removed and the originals restored. Otherwise it reapplies stats, raises a charge
 * counter for listed skills and clamps the techniques. switchTechnique toggles between the two
 * techniques, and onPlayerClone carries the flag and saved originals across death.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyResetTechniqueOnKeyPressedProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 乙骨忧太 / 两面宿傩 双术式石：授予、维持并可切换两种术式。
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class OkkotsuBipolarStoneHandler {
    /**
     * Flag on persistent data that marks a player as holding this power; the tick, switch and
     * clear paths all return early without it, and only removeBipolarPower deletes it.
     */
    public static final String POWERED_KEY = "rjjk_okkotsu_bipolar_powered";

    /**
     * Amplifier is zero-based, so 69 displays as level 70 of the effect that applyStats grants and
     * removeBipolarPower takes away.
     */
    private static final int STRENGTH_AMPLIFIER = 69;
    /**
     * Base values that applyStats writes every tick; the values they replace are saved under the
     * two ORIG keys below.
     */
    private static final double ARMOR = 50.0;
    private static final double MAX_HEALTH = 1500.0;
    /**
     * Floor for maximum curse energy: a lower maximum is raised to it, a higher one is kept, and
     * current energy is refilled to the maximum each tick.
     */
    private static final double CURSE_ENERGY = 70_000.0;

    private static final String ORIG_HP_KEY = "rjjk_okkotsu_bipolar_orig_hp";
    private static final String ORIG_ARMOR_KEY = "rjjk_okkotsu_bipolar_orig_armor";

    /**
     * Keys copied to the respawned player in onPlayerClone, so the power and the saved originals
     * survive death.
     */
    private static final String[] CLONE_KEYS = {POWERED_KEY, ORIG_HP_KEY, ORIG_ARMOR_KEY};

    private OkkotsuBipolarStoneHandler() {}

    /**
     * Runs only on the server side, and the power of the other two stones is cleared first so that
     * only one stone's power is active at a time.
     */
    public static void applyBipolarPower(Player player) {
        if (player.m_9236_().f_46443_) return;
        // 清除其他石的能力
        BipolarStoneHandler.clearBipolarPower(player);
        YujiDaburaStoneHandler.clearBipolarPower(player);
        // Originals are saved only on the first grant; saving again while powered would record
        // 1500 health and 50 armor as the "original" values.
        if (!player.getPersistentData().m_128471_(POWERED_KEY)) saveOriginalAttributes(player);
        player.getPersistentData().m_128379_(POWERED_KEY, true);
        // Technique 1 becomes the primary and 5 the secondary, with energy set to the 70000 floor.
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            vars.PlayerCurseTechnique = 1.0;
            vars.PlayerCurseTechnique2 = 5.0;
            vars.SecondTechnique = false;
            vars.PlayerCursePowerMAX = CURSE_ENERGY;
            vars.PlayerCursePower = CURSE_ENERGY;
            vars.syncPlayerVariables(player);
        });
        applyStats(player);
    }

    /**
     * Does nothing for a player without the flag, so the toggle cannot grant techniques on its
     * own.
     */
    public static void switchTechnique(Player player) {
        if (player.m_9236_().f_46443_) return;
        if (!player.getPersistentData().m_128471_(POWERED_KEY)) return;

        // Single-element array so the capability lambda can report the chosen technique; if the
        // capability is absent it stays false and the message names technique 1.
        final boolean[] okkotsu = {false};
        boolean hasSukunaEffect = player.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            // Toggle trace: 5 goes to 1, while 1 or any other value goes to 5.
            double next = (vars.PlayerCurseTechnique == 5.0) ? 1.0 : 5.0;
            vars.PlayerCurseTechnique = next;
            vars.SecondTechnique = false;
            // Under the Sukuna effect the secondary stays 1; otherwise it mirrors the new primary.
            vars.PlayerCurseTechnique2 = hasSukunaEffect ? 1.0 : next;
            vars.syncPlayerVariables(player);
            okkotsu[0] = (next == 5.0);
        });
        // Called after the variables are synced, with the player's position, so the reset sees the
        // new technique.
        KeyResetTechniqueOnKeyPressedProcedure.execute(
                player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);

        player.m_213846_(Component.m_237113_(okkotsu[0]
                ? "§b已切换为乙骨忧太(复制)术式"
                : "§4已切换为两面宿傩术式"));
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return;
        if (!player.getPersistentData().m_128471_(POWERED_KEY)) return;

        // Eligibility is checked before ensureTechnique, so a primary technique changed elsewhere
        // to a value other than 1 or 5 removes the power instead of being clamped back.
        if (!isEligible(player)) {
            removeBipolarPower(player);
            return;
        }

        applyStats(player);
        forceFullCharge(player);
        ensureTechnique(player);
    }

    /** 保持主术式为两面宿傩(1)或乙骨忧太(5)，并同步副术式。 */
    private static void ensureTechnique(Player player) {
        boolean hasSukunaEffect = player.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            boolean dirty = false;
            // While the secondary technique is in use or a loudspeaker is held, only the primary
            // is clamped; the secondary and its flag are left alone.
            if (vars.SecondTechnique || isMimicking(player)) {
                // 使用副术式或正在复制时：只锁定主术式为 1 或 5。
                if (vars.PlayerCurseTechnique != 1.0 && vars.PlayerCurseTechnique != 5.0) {
                    vars.PlayerCurseTechnique = 1.0;
                    dirty = true;
                }
                if (dirty) vars.syncPlayerVariables(player);
                return;
            }

            if (vars.PlayerCurseTechnique != 1.0 && vars.PlayerCurseTechnique != 5.0) {
                vars.PlayerCurseTechnique = 1.0;
                dirty = true;
            }
            if (vars.SecondTechnique) { vars.SecondTechnique = false; dirty = true; }

            // Example: primary 5 with no Sukuna effect gives secondary 5; with the effect,
            // secondary 1. Syncing happens only when something changed.
            double want2 = hasSukunaEffect ? 1.0 : vars.PlayerCurseTechnique;
            if (vars.PlayerCurseTechnique2 != want2) {
                vars.PlayerCurseTechnique2 = want2; dirty = true;
            }
            if (dirty) vars.syncPlayerVariables(player);
        });
    }

    /**
     * True when either hand holds the loudspeaker item.
     */
    private static boolean isMimicking(Player player) {
        ItemStack main = player.m_21205_();
        ItemStack off = player.m_21206_();
        return main.m_41720_() == JujutsucraftModItems.LOUDSPEAKER.get()
                || off.m_41720_() == JujutsucraftModItems.LOUDSPEAKER.get();
    }

    /** 对指定技能强制 cnt6 至少为 5（满蓄力）。 */
    private static void forceFullCharge(Player player) {
        double skill = player.getPersistentData().m_128459_("skill");
        // Only these five skill values are affected; for example, skill 107 with cnt6 2 is raised
        // to 5, while cnt6 7 is left as is.
        if (skill != 105 && skill != 107 && skill != 111 && skill != 112 && skill != 113) return;
        double cnt6 = player.getPersistentData().m_128459_("cnt6");
        if (cnt6 < 5.0) player.getPersistentData().m_128347_("cnt6", 5.0);
    }

    /** 玩家死亡重生时复制相关 NBT，否则会丢失。 */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Only a death respawn copies keys; each key is copied only if the old player had it.
        if (!event.isWasDeath()) return;
        Player newPlayer = event.getEntity();
        Player old = event.getOriginal();
        CompoundTag src = old.getPersistentData();
        CompoundTag dst = newPlayer.getPersistentData();
        for (String key : CLONE_KEYS) {
            if (src.m_128441_(key)) dst.m_128365_(key, src.m_128423_(key));
        }
    }

    // ─── 内部辅助 ─────────────────────────────────────────────────────

    private static boolean isEligible(Player player) {
        // The Sukuna effect alone qualifies. Otherwise the active technique must be 1 or 5, or the
        // secondary must be in use, or a loudspeaker must be held.
        if (player.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) return true;
        final boolean[] eligible = {false};
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            double active = vars.SecondTechnique ? vars.PlayerCurseTechnique2 : vars.PlayerCurseTechnique;
            if (active == 1.0 || active == 5.0) {
                eligible[0] = true;
            } else if (vars.SecondTechnique || isMimicking(player)) {
                eligible[0] = true;
            }
        });
        return eligible[0];
    }

    /**
     * Takes away the strength effect that applyStats grants, restores the attributes, then hands
     * curse energy to RewardManager.
     */
    private static void removeBipolarPower(Player player) {
        player.getPersistentData().m_128473_(POWERED_KEY);
        player.m_21195_(MobEffects.f_19600_);
        restoreOriginalAttributes(player);
        RewardManager.resetCurseEnergyToNatural(player);
    }

    /**
     * Public entry that does nothing for a player without the flag, so calling it on an unpowered
     * player leaves attributes untouched.
     */
    public static void clearBipolarPower(Player player) {
        if (player.m_9236_().f_46443_) return;
        if (!player.getPersistentData().m_128471_(POWERED_KEY)) return;
        removeBipolarPower(player);
    }

    private static void saveOriginalAttributes(Player player) {
        AttributeInstance hp = player.m_21051_(Attributes.f_22276_);
        AttributeInstance armor = player.m_21051_(Attributes.f_22284_);
        if (hp != null) player.getPersistentData().m_128347_(ORIG_HP_KEY, hp.m_22115_());
        if (armor != null) player.getPersistentData().m_128347_(ORIG_ARMOR_KEY, armor.m_22115_());
    }

    private static void restoreOriginalAttributes(Player player) {
        AttributeInstance hp = player.m_21051_(Attributes.f_22276_);
        AttributeInstance armor = player.m_21051_(Attributes.f_22284_);
        // A missing key reads as 0, and the health guard then leaves max health unchanged rather
        // than setting it to 0.
        double origHp = player.getPersistentData().m_128459_(ORIG_HP_KEY);
        double origArmor = player.getPersistentData().m_128459_(ORIG_ARMOR_KEY);
        if (hp != null && origHp > 0) hp.m_22100_(origHp);
        if (armor != null && origArmor >= 0) armor.m_22100_(origArmor);
        player.getPersistentData().m_128473_(ORIG_HP_KEY);
        player.getPersistentData().m_128473_(ORIG_ARMOR_KEY);
        // Clamps current health to the restored maximum, e.g. 1500 health falls to 20 when the max
        // returns to 20.
        if (player.m_21233_() > 0.0F && player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
    }

    private static void applyStats(Player player) {
        ensureEffect(player, MobEffects.f_19600_, STRENGTH_AMPLIFIER);
        AttributeInstance armor = player.m_21051_(Attributes.f_22284_);
        // Base values are written only when they differ, so repeated ticks do not reset them
        // needlessly.
        if (armor != null && armor.m_22115_() != ARMOR) armor.m_22100_(ARMOR);
        AttributeInstance hp = player.m_21051_(Attributes.f_22276_);
        if (hp != null && hp.m_22115_() != MAX_HEALTH) hp.m_22100_(MAX_HEALTH);
        if (player.m_21233_() > 0.0F && player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            if (vars.PlayerCursePowerMAX < CURSE_ENERGY) vars.PlayerCursePowerMAX = CURSE_ENERGY;
            vars.PlayerCursePower = vars.PlayerCursePowerMAX;
            vars.syncPlayerVariables(player);
        });
    }

    private static void ensureEffect(Player player, MobEffect effect, int amplifier) {
        MobEffectInstance current = player.m_21124_(effect);
        // Reapplies the effect when it is missing, at another amplifier, or not infinite (duration
        // -1); the new effect is hidden from particles but still shows an icon.
        if (current == null || current.m_19564_() != amplifier || current.m_19557_() != -1) {
            player.m_147215_(new MobEffectInstance(effect, -1, amplifier, false, false, true), null);
        }
    }
}
