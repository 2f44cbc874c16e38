/*
 * Plain beneficial effect coloured 0xB01010 that inherits all behaviour from MobEffect unchanged.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class HellBurningWorldEffect extends MobEffect {
    public HellBurningWorldEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xB01010);
    }
}
