/*
 * A beneficial mob effect, colour 0x1E90FF, inheriting all behaviour unchanged from MobEffect.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class BondRegretEffect extends MobEffect {
    public BondRegretEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x1E90FF);
    }
}
