/*
 * Declares a beneficial effect whose only settings are its category and colour 0x8B0000.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class BondRealHumansEffect extends MobEffect {
    public BondRealHumansEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x8B0000); // Dark red
    }
}
