package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cursed cannon stone — behaviour engine.
 *
 * <p>While the holder's active technique is Ishigori's ({@link #TECHNIQUE_ISHIGORI}),
 * the stone keeps these values in place:</p>
 * <ul>
 *   <li>strength effect at amplifier {@link #STRENGTH_AMP} with infinite duration
 *       (skipped while the binding override is set);</li>
 *   <li>armor = {@link #ARMOR};</li>
 *   <li>max HP = {@link #HP};</li>
 *   <li>curse energy max of at least {@link #CURSE_ENERGY}, refilled every tick.</li>
 * </ul>
 *
 * <p>The original armor and HP base values are recorded on the player when the
 * stone is applied and restored once the holder is no longer eligible. The
 * active flag and the recorded values are carried across death.</p>
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class CursedCannonStoneHandler {

    /* ── NBT keys (CompoundTag) ──────────────────────────────── */
    public static final String ACTIVE_KEY = "rjjk_cursed_cannon_stone";
    private static final String ORIG_HP_KEY = "rjjk_cannon_orig_hp";
    private static final String ORIG_ARMOR_KEY = "rjjk_cannon_orig_armor";
    /**
     * Only these keys are copied to the respawned player by onPlayerClone; a new key that must
     * survive death has to be added here.
     */
    private static final String[] CLONE_KEYS = {ACTIVE_KEY, ORIG_HP_KEY, ORIG_ARMOR_KEY};

    /* ── Fixed values ─────────────────────────────────────────── */
    private static final double TECHNIQUE_ISHIGORI = 12.0;
    /**
     * Written as the max-health base value every tick while active, replacing whatever base the
     * player had.
     */
    private static final double HP = 1000.0;
    private static final double ARMOR = 50.0;
    private static final int STRENGTH_AMP = 57;
    /**
     * A floor only: a larger curse energy max is kept as it is.
     */
    private static final double CURSE_ENERGY = 30000;

    private CursedCannonStoneHandler() {
    }


    /* ═══════════════════════════════════════════════════════════════
     *  Public API
     * ═══════════════════════════════════════════════════════════════ */

    /**
     * Apply buffs and set the active flag in the player's persistent data.
     *
     * <p>Armor and HP are recorded as <em>original base values</em>
     * before changing, so <code>removeStone()</code> can restore
     * them.</p>
     */
    public static void applyStone(Player player) {
        // Client-side copies are skipped, so the recorded values and the flag exist only in
        // server-side data.
        if (player.m_9236_().f_46443_) return;
        AttributeInstance hpAttr = player.m_21051_(Attributes.f_22276_);
        AttributeInstance armorAttr = player.m_21051_(Attributes.f_22284_);
        if (hpAttr != null && !player.getPersistentData().m_128441_(ORIG_HP_KEY)) {
            // Recorded only when none is saved yet, so applying the stone twice keeps the true
            // original instead of the already buffed value of 1000.
            player.getPersistentData().m_128347_(ORIG_HP_KEY, hpAttr.m_22115_());
        }
        if (armorAttr != null && !player.getPersistentData().m_128441_(ORIG_ARMOR_KEY)) {
            player.getPersistentData().m_128347_(ORIG_ARMOR_KEY, armorAttr.m_22115_());
        }
        // This flag is the only thing onLivingTick checks before keeping or removing the buffs.
        player.getPersistentData().m_128379_(ACTIVE_KEY, true);
        // The stone unlocks the FEAST skill.
        SkillUnlockHandler.grant(player, SkillUnlockHandler.FEAST);
        // Clear the binding override so the strength effect is applied again
        player.getPersistentData().m_128473_("rjjk_binding_override");
        // Applies the stats right away instead of waiting for the next living tick.
        applyStats(player);
    }

    /**
     * Revoke all buffs and clear the active flag.
     *
     * <p>Restores the recorded original HP and armor base values, clamps
     * health to the restored max and resets curse energy to its natural value.</p>
     */
    private static void removeStone(Player player) {
        CompoundTag data = player.getPersistentData();
        // The flag is cleared first, so later ticks skip this player even if the restore below
        // does nothing.
        data.m_128473_(ACTIVE_KEY);
        // Unconditionally remove the strength effect.
        player.m_21195_(MobEffects.f_19600_);
        AttributeInstance hp = player.m_21051_(Attributes.f_22276_);
        AttributeInstance armor = player.m_21051_(Attributes.f_22284_);
        // A missing key reads as 0, which is why HP is restored only when the stored value is
        // above 0.
        double origHp = data.m_128459_(ORIG_HP_KEY);
        double origArmor = data.m_128459_(ORIG_ARMOR_KEY);
        if (hp != null && origHp > 0) {
            hp.m_22100_(origHp);
        }
        // Armor 0 is a valid original base, so this test uses >= 0; a missing key also reads as 0
        // and so sets armor to 0.
        if (armor != null && origArmor >= 0) {
            armor.m_22100_(origArmor);
        }
        data.m_128473_(ORIG_HP_KEY);
        data.m_128473_(ORIG_ARMOR_KEY);
        // Lowering max HP does not lower current health by itself; without the clamp a player
        // would keep up to 1000 health over a smaller max.
        if (player.m_21233_() > 0.0F && player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
        // FEAST is left unlocked.
        RewardManager.resetCurseEnergyToNatural(player);
    }

    /**
     * Re-assert every buff the stone grants. Values that already match
     * are left untouched.
     */
    private static void applyStats(Player player) {
        CompoundTag data = player.getPersistentData();
        // Strength with infinite duration, unless the binding override is set.
        if (!data.m_128471_("rjjk_binding_override")) {
            MobEffectInstance cur = player.m_21124_(MobEffects.f_19600_);
            // Re-adding the effect only on mismatch avoids sending a new effect every tick;
            // duration -1 means infinite.
            if (cur == null
                    || cur.m_19564_() != STRENGTH_AMP
                    || cur.m_19557_() != -1) {
                player.m_147215_(new MobEffectInstance(
                        MobEffects.f_19600_, -1, STRENGTH_AMP, false, false, true), null);
            }
        }
        AttributeInstance armor = player.m_21051_(Attributes.f_22284_);
        if (armor != null && armor.m_22115_() != ARMOR) {
            armor.m_22100_(ARMOR);
        }
        AttributeInstance hp = player.m_21051_(Attributes.f_22276_);
        if (hp != null && hp.m_22115_() != HP) {
            hp.m_22100_(HP);
        }
        // Runs after the HP base change, so health never stays above the new max.
        if (player.m_21233_() > 0.0F && player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
        // Raise curse energy max to at least CURSE_ENERGY and keep it full.
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(vars -> {
                    if (vars.PlayerCursePowerMAX < CURSE_ENERGY) {
                        vars.PlayerCursePowerMAX = CURSE_ENERGY;
                    }
                    // Runs every tick, so curse energy never drops below full while the stone is
                    // active.
                    vars.PlayerCursePower = vars.PlayerCursePowerMAX;
                });
    }

    /* ═══════════════════════════════════════════════════════════════
     *  Reconcile loop — runs once per living tick on the server.
     * ═══════════════════════════════════════════════════════════════ */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return;
        // Only players with the active flag are processed.
        if (!player.getPersistentData().m_128471_(ACTIVE_KEY)) return;
        if (!isEligible(player)) {
            removeStone(player);
            return;
        }
        applyStats(player);
    }

    /* ═══════════════════════════════════════════════════════════════
     *  Carry the active flag and the recorded original values
     *  across respawn after death.
     * ═══════════════════════════════════════════════════════════════ */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // On a dimension change the persistent data is not copied here; only death-respawn is
        // handled.
        if (!event.isWasDeath()) return;
        net.minecraft.world.entity.player.Player newPlayer = event.getEntity();
        net.minecraft.world.entity.player.Player old = event.getOriginal();
        CompoundTag src = old.getPersistentData();
        CompoundTag dst = newPlayer.getPersistentData();
        for (String key : CLONE_KEYS) {
            // The tag is copied only when the key exists, so a player without the stone gets no
            // stray keys.
            if (src.m_128441_(key)) dst.m_128365_(key, src.m_128423_(key));
        }
    }

    /* ═══════════════════════════════════════════════════════════════
     *  Helpers
     * ═══════════════════════════════════════════════════════════════ */
    private static boolean isEligible(Player player) {
        // One-element array so the lambda can set the result; with no capability present the
        // player counts as not eligible.
        boolean[] match = {false};
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(v -> {
                    // The second technique slot is read only while SecondTechnique is true.
                    double active = v.SecondTechnique ? v.PlayerCurseTechnique2 : v.PlayerCurseTechnique;
                    if (active == TECHNIQUE_ISHIGORI) match[0] = true;
                });
        return match[0];
    }
}
