/*
 * Beneficial mob effect, colour 0xFF6600, with no custom methods or attribute modifiers.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mobeffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class GuardianSlashEffect extends MobEffect {
    public GuardianSlashEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xFF6600);
    }
}
