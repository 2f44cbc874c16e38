/*
 * Beneficial mob effect coloured 0xFF8C00; the class defines only its category and colour.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class BondCursedTechAndBodyEffect extends MobEffect {
    public BondCursedTechAndBodyEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xFF8C00);
    }
}
