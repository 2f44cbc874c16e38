package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/** Beneficial bond effect with a caller-supplied colour. */
public class BondBuffEffect extends MobEffect {

    /**
     * The colour only affects particles and icon tint; the category is always beneficial.
     */
    public BondBuffEffect(int color) {
        super(MobEffectCategory.BENEFICIAL, color);
    }
}
