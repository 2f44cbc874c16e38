/*
 * A beneficial mob effect with colour 0xB8860B and nothing beyond category and colour.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class ChaosDivinityEffect extends MobEffect {
    public ChaosDivinityEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xB8860B);
    }
}
