/*
 * Each server tick, forces the faction tags of a Gojo cursed spirit to mark it as a cursed spirit
 * only. It also keeps the amplifier of its domain expansion effect at 1 for the perfect variant
 * and 0 otherwise. Entities of other types and client ticks are ignored.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.GojoCursedSpiritEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.GojoCursedSpiritPerfectEntity;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class GojoCursedSpiritHandler {

    private static final int DOMAIN_EXPANSION_AMPLIFIER = 0;
    private static final int PERFECT_DOMAIN_EXPANSION_AMPLIFIER = 1;

    private GojoCursedSpiritHandler() {}

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof GojoCursedSpiritEntity entity)) return;

        if (entity.m_9236_().f_46443_) return;

        CompoundTag tag = entity.getPersistentData();
        // Writes happen only when a value differs, so steady ticks leave the tags untouched.
        if (!tag.m_128471_("CursedSpirit")) {
            tag.m_128379_("CursedSpirit", true);
        }
        if (tag.m_128471_("JujutsuSorcerer")) {
            tag.m_128379_("JujutsuSorcerer", false);
        }
        if (tag.m_128471_("CurseUser")) {
            tag.m_128379_("CurseUser", false);
        }

        // Keep the domain expansion amplifier matched to the spirit variant
        int targetAmp = (entity instanceof GojoCursedSpiritPerfectEntity)
                ? PERFECT_DOMAIN_EXPANSION_AMPLIFIER
                : DOMAIN_EXPANSION_AMPLIFIER;
        MobEffectInstance domain = entity.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        // Without a domain effect nothing is added; a mismatched one is replaced, keeping its
        // remaining duration and both flags and changing only the amplifier.
        if (domain == null || domain.m_19564_() == targetAmp) {
            return;
        }
        entity.m_147215_(new MobEffectInstance(
                JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(),
                domain.m_19557_(),
                targetAmp,
                domain.m_19571_(),
                domain.m_19572_()
        ), null);
    }
}
