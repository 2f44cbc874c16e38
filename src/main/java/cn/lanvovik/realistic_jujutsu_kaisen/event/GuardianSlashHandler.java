/*
 * Clears the rjjk_guardian_slash flag in the persistent data of each server-side, non-player
 * living entity on every tick it is action-locked. The public isActionLocked test decides the
 * lock, so other code can apply the same check.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import com.google.common.collect.Multimap;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Guardian slash state: clears the {@code rjjk_guardian_slash} flag on non-player entities while they are
 * action-locked (cursed technique cancelled, stunned or held by extreme slowness).
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class GuardianSlashHandler {

    /**
     * The forge:curse damage-type tag; not read by this class's methods.
     */
    private static final TagKey<DamageType> CURSE_DAMAGE_TAG =
            TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("forge", "curse"));

    /**
     * Runs for every living entity on each tick; client-side worlds and players are skipped before
     * any effect is checked.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity living = event.getEntity();
        if (living instanceof Player) return;

        if (isActionLocked(living)) {
            // Only clears the flag; nothing in this class sets it to true.
            living.getPersistentData().m_128379_("rjjk_guardian_slash", false);
        }
    }

    /**
     * Any one condition is enough: the cancel-cursed-technique effect, the stun effect, or
     * slowness at amplifier 99 or above; a weaker slowness, such as the amplifier 3 the green
     * cursed fire beam applies, does not lock.
     */
    public static boolean isActionLocked(LivingEntity entity) {
        if (entity.m_21023_(JujutsucraftModMobEffects.CANCEL_CURSED_TECHNIQUE.get())) return true;
        if (entity.m_21023_(JujutsucraftModMobEffects.STUN.get())) return true;
        MobEffectInstance slow = entity.m_21124_(MobEffects.f_19597_);
        return slow != null && slow.m_19564_() >= 99;
    }

    private static boolean hasInfinity(LivingEntity target) {
        return target.getPersistentData().m_128471_("infinity") || target.m_21023_(JujutsucraftModMobEffects.INFINITY_EFFECT.get());
    }

    private static float getWeaponDamage(ItemStack stack) {
        if (stack.m_41619_()) return 0;
        Multimap<Attribute, AttributeModifier> modifiers = stack.m_41638_(EquipmentSlot.MAINHAND);
        double total = 0;
        for (AttributeModifier modifier : modifiers.get(Attributes.f_22281_)) {
            total += modifier.m_22218_();
        }
        return (float) total;
    }
}
