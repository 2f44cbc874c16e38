/*
 * Server-side Forge event handlers for the Mahoraga entity. On each tick the Mahoraga's SIZE
 * attribute is raised from a remembered base by 0.1 every 1200 ticks until 2.0 has been added,
 * with the base, growth and next-step tick kept in the entity's persistent data. On damage, hits
 * traced back to a Mahoraga against entities in the forge:group_1 tag become either a huge fixed
 * hit or a bonus scaled by the victim's m_21233_ value, chosen by the victim's f_19600_ effect
 * level. The two handlers share no state.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.GojoCursedSpiritEntity;

import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen")
public class MahoragaCombatHandler {

    /**
     * Victims whose strength level from getStrengthLevel is at most this are one-shot, including
     * those without the effect, which count as level 0.
     */
    private static final int ONE_SHOT_MAX_LEVEL = 48;
    private static final double MAX_HP_PERCENT_DAMAGE = 0.1;
    private static final double ONE_SHOT_HP_MULTIPLIER = 1000.0;
    /**
     * Entity type tag a victim must belong to before either damage rule applies.
     */
    private static final TagKey<EntityType<?>> CURSED_SPIRIT_GROUP =
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge:group_1"));

    private static final String SIZE_BASE_KEY = "rjjk_mahoraga_size_base";
    private static final String SIZE_GROWTH_KEY = "rjjk_mahoraga_size_growth";
    private static final String SIZE_NEXT_KEY = "rjjk_mahoraga_size_next";
    /**
     * 60 seconds at 20 ticks per second, so one growth step per 1200 game ticks.
     */
    private static final int SIZE_GROWTH_INTERVAL = 60 * 20;
    private static final double SIZE_GROWTH_STEP = 0.1;
    private static final double SIZE_GROWTH_MAX = 2.0;

    @SubscribeEvent
    public static void onMahoragaTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        if (!(event.getEntity() instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity)) {
            return;
        }
        var entity = event.getEntity();
        var sizeAttr = entity.m_21051_(JujutsucraftModAttributes.SIZE.get());
        if (sizeAttr == null) {
            return;
        }
        var data = entity.getPersistentData();
        long now = entity.m_9236_().m_46467_();

        // On the first tick handled, the current attribute value is stored once as the fixed base,
        // so later targets are base plus growth rather than compounding on an already grown value.
        if (!data.m_128441_(SIZE_BASE_KEY)) {
            double base = sizeAttr.m_22115_();
            data.m_128347_(SIZE_BASE_KEY, base);
            data.m_128347_(SIZE_GROWTH_KEY, 0.0);
            data.m_128356_(SIZE_NEXT_KEY, now + SIZE_GROWTH_INTERVAL);
        }

        double growth = data.m_128459_(SIZE_GROWTH_KEY);
        // Math.min stops repeated 0.1 additions from overshooting 2.0, and once growth reaches the
        // cap no further steps or timer updates happen. Example: base 1.0 gives target 1.1 after
        // the first 1200 ticks.
        if (growth < SIZE_GROWTH_MAX && now >= data.m_128454_(SIZE_NEXT_KEY)) {
            growth = Math.min(growth + SIZE_GROWTH_STEP, SIZE_GROWTH_MAX);
            data.m_128347_(SIZE_GROWTH_KEY, growth);
            data.m_128356_(SIZE_NEXT_KEY, now + SIZE_GROWTH_INTERVAL);
        }

        double target = data.m_128459_(SIZE_BASE_KEY) + growth;
        // Writes only when the value differs beyond the tolerance, so an unchanged attribute is
        // not set again every tick.
        if (Math.abs(sizeAttr.m_22115_() - target) > 0.0001) {
            sizeAttr.m_22100_(target);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMahoragaDamage(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity victim = event.getEntity();
        if (victim instanceof GojoCursedSpiritEntity) {
            return; // 五条咒灵完全豁免
        }
        // The Gojo spirit check above comes first, so that entity is exempt even if it carries
        // this tag.
        if (!victim.m_6095_().m_204039_(CURSED_SPIRIT_GROUP)) {
            return;
        }
        if (!isMahoragaAttacker(event.getSource().m_7639_())) {
            return;
        }

        // Example: a victim with no effect (level 0) and m_21233_ of 20 takes 20000; one at level
        // 49 with m_21233_ of 200 takes its original amount plus 20.
        int powerLevel = getStrengthLevel(victim);
        if (powerLevel <= ONE_SHOT_MAX_LEVEL) {
            event.setAmount((float) (victim.m_21233_() * ONE_SHOT_HP_MULTIPLIER));
        } else {
            event.setAmount(event.getAmount() + (float) (victim.m_21233_() * MAX_HP_PERCENT_DAMAGE));
        }
    }

    /**
     * Follows the source's m_7639_ entity to a projectile's living m_19749_ entity, then up to
     * four OWNER_UUID links, returning true as soon as a Mahoraga is reached; it stops on an empty
     * id, a non-living or unresolved owner, or an owner pointing to itself.
     */
    private static boolean isMahoragaAttacker(Entity attacker) {
        if (attacker == null) {
            return false;
        }
        Entity current = attacker;
        // 投射物先溯源到施法者
        if (current instanceof Projectile proj && proj.m_19749_() instanceof LivingEntity) {
            current = proj.m_19749_();
        }
        // 沿 OWNER_UUID 链向上追溯至多 4 层
        for (int i = 0; i < 4; i++) {
            if (current instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity) {
                return true;
            }
            String ownerUuid = current.getPersistentData().m_128461_("OWNER_UUID");
            if (ownerUuid.isEmpty()) break;
            Entity owner = GetEntityFromUUIDProcedure.execute(current.m_9236_(), ownerUuid);
            if (!(owner instanceof LivingEntity) || owner == current) break;
            current = owner;
        }
        // Checked again after the loop because the entity reached on the fourth hop is never
        // tested inside it.
        return current instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
    }

    /**
     * Amplifier plus one, so the first effect level counts as 1 and no effect counts as 0.
     */
    private static int getStrengthLevel(LivingEntity entity) {
        var strength = entity.m_21124_(MobEffects.f_19600_);
        return strength != null ? strength.m_19564_() + 1 : 0;
    }
}
