/*
 * Defines a harmful effect, colour 0x3AA6C8, whose constructor registers through m_19472_ an
 * ADDITION modifier of -1024 on Attributes.f_22284_, keyed by the fixed ARMOR_UUID string.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class ArmorShatterEffect extends MobEffect {
    private static final String ARMOR_UUID = "f3a5c1d2-6b7e-4c8f-9a10-2d3e4f5a6b7c";
    public ArmorShatterEffect() {
        super(MobEffectCategory.HARMFUL, 0x3AA6C8);
        m_19472_(Attributes.f_22284_, ARMOR_UUID, -1024D, AttributeModifier.Operation.ADDITION);
    }
}
