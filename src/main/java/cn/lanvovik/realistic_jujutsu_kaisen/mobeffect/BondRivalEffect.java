/*
 * Beneficial effect with colour 0x4B0082 and no methods or attribute modifiers of its own.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class BondRivalEffect extends MobEffect {
    public BondRivalEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x4B0082);
    }
}
