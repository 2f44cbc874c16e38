package cn.lanvovik.realistic_jujutsu_kaisen.event;

import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * SukunaFushiguro transformation & 1-HP floor.
 * <p>
 * Behavior:
 * <ul>
 *   <li>When HP &le; 10% (and not transformed), force transformation:
 *       set NBT flag, set perfect-mode texture, apply a short Speed burst,
 *       equip Supreme Martial Solution and Sukuna Body Chestplate.</li>
 *   <li>While untransformed, death is cancelled and triggers the transformation.</li>
 *   <li>Once transformed, cnt_reverse_lim is reset to 0.0.</li>
 * </ul>
 * <p>
 * Ten Shadows-summoned instances are not affected by this handler.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class SukunaFushiguroTransformHandler {

    /**
     * Set once on transformation and never cleared here, so transformation happens at most once
     * per entity.
     */
    private static final String KEY_TRANSFORMED = "rjjk_fushiguro_transformed";
    /** Fraction of max HP below which SukunaFushiguro forces transformation. */
    private static final double PERFECT_MODE_HEALTH_THRESHOLD = 0.10;

    private SukunaFushiguroTransformHandler() {}

    /** Check whether the given SukunaFushiguro has already transformed. */
    public static boolean isTransformed(LivingEntity entity) {
        if (entity instanceof SukunaFushiguroEntity sf) {
            return entity.getPersistentData().m_128471_(KEY_TRANSFORMED)
                    || sf.m_20088_().m_135370_(SukunaFushiguroEntity.DATA_perfect_mode);
        }
        return false;
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;

        LivingEntity entity = event.getEntity();
        if (!(entity instanceof SukunaFushiguroEntity sf)) return;
        // Also counts as transformed when the entity's own perfect-mode data flag is set, even
        // without the NBT key.
        if (isTransformed(sf)) return;

        // Ten Shadows-summoned instances never transform
        if (TenShadowsTojiHandler.isTenShadowsToji(entity)) return;

        // Check if HP dropped to the transform threshold
        if (sf.m_21223_() <= sf.m_21233_() * PERFECT_MODE_HEALTH_THRESHOLD) {
            // Triggers at or below 10% of max HP, e.g. 20 HP or less on a 200 HP entity.
            performTransformation(sf);
        }
    }

    /**
     * Keep a transformed SukunaFushiguro at 1 HP or more until its
     * phase-two attributes have been applied.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;

        LivingEntity entity = event.getEntity();
        if (!(entity instanceof SukunaFushiguroEntity sf)) return;

        // Ten Shadows-summoned instances take damage normally
        if (TenShadowsTojiHandler.isTenShadowsToji(entity)) return;
        // Phase two: allow death
        if (isTransformed(sf) && entity.getPersistentData().m_128471_("rjjk_perfect_attr_applied")) {
            // Lethal damage is only allowed once both the transform flag and the separate
            // attribute-applied flag are set.
            return;
        }

        // Untransformed: death is handled by onLivingDeath
        if (!isTransformed(sf)) {
            // No clamp before transformation; lethal hits reach onLivingDeath, which cancels the
            // death.
            return;
        }

        // Clamp so a single hit cannot kill
        if (event.getAmount() >= sf.m_21223_()) {
            // Leaves at least 1 HP when current health is above 1; at 1 HP or less the hit becomes
            // 0 damage.
            event.setAmount(Math.max(0.0f, sf.m_21223_() - 1.0f));
        }
    }

    /**
     * Block death for SukunaFushiguro before phase two: cancel death event,
     * trigger transformation if it has not happened yet.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        // HIGHEST priority cancels the death before lower-priority handlers react to it.
        if (event.getEntity().m_9236_().m_5776_()) return;

        if (!(event.getEntity() instanceof SukunaFushiguroEntity sf)) return;

        // Ten Shadows-summoned instances die normally
        if (TenShadowsTojiHandler.isTenShadowsToji(sf)) return;

        // Already transformed with phase-two attributes - allow death
        boolean phaseTwo = isTransformed(sf) && sf.getPersistentData().m_128471_("rjjk_perfect_attr_applied");
        if (phaseTwo) return;

        // Cancel death and force transformation
        event.setCanceled(true);
        if (!isTransformed(sf)) {
            // Cancelling every non-phase-two death keeps a transformed entity alive until the
            // attribute flag appears.
            performTransformation(sf);
        }

        // Restore 1 HP so the entity stays alive
        if (sf.m_21223_() <= 0) {
            // Health is still at or below zero after the cancelled death, so it is restored or the
            // entity would stay dead.
            sf.m_21153_(1.0f);
        }
    }

    /**
     * Force the transformation:
     * <ul>
     *   <li>cnt_reverse_lim = 0.0</li>
     *   <li>Supreme Martial Solution in offhand</li>
     *   <li>Sukuna Body Chestplate in chest</li>
     *   <li>Mahoraga Wheel Helmet removed if worn</li>
     * </ul>
     */
    private static void performTransformation(SukunaFushiguroEntity sf) {
        CompoundTag data = sf.getPersistentData();
        data.m_128379_(KEY_TRANSFORMED, true);

        // Visual: perfect-mode texture + short Speed burst
        sf.setTexture("sukuna_perfect");
        // Duration 10 ticks at amplifier 10: half a second of very high speed.
        sf.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 10, 10, false, false));

        // Combat techniques and gear
        sf.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(JujutsucraftModItems.SUPREME_MARTIAL_SOLUTION.get()));
        sf.m_8061_(EquipmentSlot.CHEST, new ItemStack(JujutsucraftModItems.SUKUNA_BODY_CHESTPLATE.get()));

        // Remove Strength
        sf.m_21195_(MobEffects.f_19600_);

        // cnt_reverse_lim locked at 0.0
        data.m_128347_("cnt_reverse_lim", 0.0);

        // Remove Mahoraga Wheel Helmet if worn
        var helmet = sf.m_6844_(EquipmentSlot.HEAD);
        if (helmet.m_41720_() == JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get()) {
            sf.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        }
    }
}
