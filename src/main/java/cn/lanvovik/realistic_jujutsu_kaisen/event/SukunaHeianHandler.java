package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.SukunaPerfectHeianEntity;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * SukunaPerfectHeian character behavior:
 * <ul>
 *   <li>SukunaEffect removed</li>
 *   <li>Sukuna Cape enforced in the chest slot</li>
 *   <li>Domain Expansion set to level 2</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class SukunaHeianHandler {

    private static final int DOMAIN_EXPANSION_LEVEL = 2;

    private SukunaHeianHandler() {}

    /** Per-tick enforcement: keep SukunaPerfectHeian in its defined state. */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Server-side only; the client copy is left alone.
        if (event.getEntity().m_9236_().f_46443_) return;

        if (event.getEntity() instanceof SukunaPerfectHeianEntity heian) {
            // Remove SukunaEffect if it exists
            if (heian.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) {
                heian.m_21195_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
            }

            // Sukuna Cape must be equipped (reset if missing)
            Item cape = ForgeRegistries.ITEMS.getValue(
                    new ResourceLocation("jujutsucrafts", "cape_sukuna_chestplate"));
            ItemStack chest = heian.m_6844_(EquipmentSlot.CHEST);
            if (cape != null && chest.m_41720_() != cape) {
                heian.equipCape();
            }

            // Domain Expansion strength = 2
            MobEffectInstance domain = heian.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
            // Only corrects a Domain Expansion that is already active, keeping its remaining
            // duration; it never adds one.
            if (domain != null && domain.m_19564_() != DOMAIN_EXPANSION_LEVEL - 1) {
                // amplifier = level - 1 => level 2 → amplifier 1
                heian.m_147215_(new MobEffectInstance(
                        JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(),
                        domain.m_19557_(), DOMAIN_EXPANSION_LEVEL - 1, false, false), null);
            }
        }
    }
}
