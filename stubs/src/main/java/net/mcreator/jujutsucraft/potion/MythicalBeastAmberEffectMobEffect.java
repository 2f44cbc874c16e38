// Stand-in for the base mod's net.mcreator.jujutsucraft.potion.MythicalBeastAmberEffectMobEffect: only the members this mod calls.
package net.mcreator.jujutsucraft.potion;

import net.mcreator.jujutsucraft.procedures.MythicalBeastAmberEffectEffectExpiresProcedure;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

public class MythicalBeastAmberEffectMobEffect extends MobEffect {
    public MythicalBeastAmberEffectMobEffect() {
        super(MobEffectCategory.NEUTRAL, 0);
    }

    /** removeAttributeModifiers: the effect's end runs the base mod's expiry procedure (a mixin redirects that call). */
    @Override
    public void m_6386_(LivingEntity entity, AttributeMap attributeMap, int amplifier) {
        super.m_6386_(entity, attributeMap, amplifier);
        MythicalBeastAmberEffectEffectExpiresProcedure.execute(entity.m_9236_(), entity, amplifier);
    }
}
