/*
 * Keeps Sukuna-armor wearers in a fixed combat state on each server tick. A living entity wearing
 * either listed chestplate gets an infinite FLAWLESS effect and a topped-up cnt6 charge, unless it
 * is a transformed SukunaFushiguroEntity that is not a Ten Shadows Toji, which has FLAWLESS
 * stripped instead. Without the chestplate FLAWLESS is removed except on the exempt types. Both
 * paths strip the hollow wicker basket effect and zero its render attribute, and wearers also have
 * an existing simple domain effect refreshed.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.BaishaCirnoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.GojoCursedSpiritPerfectEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ImmortalThunderKashimoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;

import net.mcreator.jujutsucraft.entity.SukunaFushiguroEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModAttributes;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModItems;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class SukunaBodyArmorHandler {

    /**
     * Reset every tick while worn, this duration keeps a finite simple domain from running out.
     */
    private static final int SIMPLE_DOMAIN_REFRESH_TICKS = 200;

    private SukunaBodyArmorHandler() {
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity entity = event.getEntity();


        // Checked before the armor test, so a transformed one loses FLAWLESS even without a
        // chestplate.
        boolean suppressFlawless = isPhaseTwoFushiguroSukuna(entity);
        if (suppressFlawless && entity.m_21023_(ModMobEffects.FLAWLESS.get())) {
            entity.m_21195_(ModMobEffects.FLAWLESS.get());
        }

        ItemStack chest = entity.m_6844_(EquipmentSlot.CHEST);
        boolean wearing = chest.m_150930_(JujutsucraftModItems.SUKUNA_BODY_CHESTPLATE.get())
                || chest.m_150930_(JujutsucraftsModItems.CAPE_SUKUNA_CHESTPLATE.get());
        if (!wearing) {
            // A GojoCursedSpiritPerfectEntity, an Immortal Thunder Kashimo or holder (in a
            // thunderstorm) and Baisha Tang's Cirno are granted Flawless another way and keep it.
            if (!(entity instanceof GojoCursedSpiritPerfectEntity)
                    && !(entity instanceof ImmortalThunderKashimoEntity)
                    && !entity.m_21023_(ModMobEffects.IMMORTAL_THUNDER.get())
                    && !(entity instanceof BaishaCirnoEntity)
                    && entity.m_21023_(ModMobEffects.FLAWLESS.get())) {
                entity.m_21195_(ModMobEffects.FLAWLESS.get());
            }
            clearHollowWickerBasket(entity);
            return;
        }

        // Added only when absent, so an existing FLAWLESS instance of any duration is left as it
        // is.
        if (!suppressFlawless && !entity.m_21023_(ModMobEffects.FLAWLESS.get())) {
            entity.m_147215_(new MobEffectInstance(ModMobEffects.FLAWLESS.get(), -1, 0, false, false, true), null);
        }
        if (!suppressFlawless) {
            forceFullCharge(entity);
        }
        // Passing false means a wearer without simple domain gains none; only an existing instance
        // is kept alive.
        maintainAntiDomainEffect(entity, JujutsucraftModMobEffects.SIMPLE_DOMAIN.get(), false);
        clearHollowWickerBasket(entity);
    }

    private static void clearHollowWickerBasket(LivingEntity entity) {
        if (entity.m_21023_(JujutsucraftsModMobEffects.HOLLOW_WICKER_BASKET.get())) {
            entity.m_21195_(JujutsucraftsModMobEffects.HOLLOW_WICKER_BASKET.get());
        }
        AttributeInstance render = entity.m_21051_(JujutsucraftsModAttributes.RENDER_HOLLOW_WICKER_BASKET.get());
        // Writes the base value only when it is not already zero.
        if (render != null && render.m_22115_() != 0.0D) {
            render.m_22100_(0.0D);
        }
    }

    private static void maintainAntiDomainEffect(LivingEntity entity, MobEffect effect, boolean applyIfMissing) {
        MobEffectInstance instance = entity.m_21124_(effect);
        if (instance == null) {
            if (applyIfMissing) {
                entity.m_147215_(new MobEffectInstance(effect, SIMPLE_DOMAIN_REFRESH_TICKS, 0, false, false, true), null);
            }
            return;
        }
        // Infinite instances are left alone so they are not cut down to 200 ticks.
        if (instance.m_267577_()) return;

        // Reapplied with the same amplifier and display flags; only the duration is reset.
        entity.m_147215_(new MobEffectInstance(effect, SIMPLE_DOMAIN_REFRESH_TICKS, instance.m_19564_(), instance.m_19571_(), instance.m_19572_(), instance.m_19575_()), null);
    }

    private static void forceFullCharge(LivingEntity entity) {
        CompoundTag d = entity.getPersistentData();
        double skill = d.m_128459_("skill");
        // A skill value of 0 is skipped and cnt6 is left unchanged.
        if (skill == 0.0D) return;
        double full = 5.0D;
        // Skills 215, 206 and 207 fill to 6 and any other non-zero skill to 5; a cnt6 already at
        // or above that value is kept.
        if (skill == 215.0D || skill == 206.0D || skill == 207.0D) {
            full = 6.0D;
        }
        if (d.m_128459_("cnt6") < full) {
            d.m_128347_("cnt6", full);
        }
    }

    private static boolean isPhaseTwoFushiguroSukuna(LivingEntity entity) {
        if (entity instanceof SukunaFushiguroEntity sf) {
            // A Ten Shadows Toji never counts as phase two, even when transformed, so it keeps
            // FLAWLESS while armored.
            if (TenShadowsTojiHandler.isTenShadowsToji(entity)) return false;
            return SukunaFushiguroTransformHandler.isTransformed(sf);
        }
        return false;
    }
}
