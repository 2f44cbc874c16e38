/*
 * Sukuna-related skill checks. isSukunaTechnique accepts technique numbers 1 and 21, or any living
 * entity that has SUKUNA_EFFECT. tryInjectGuardianSlash returns false for every input.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.util;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class GuardianSlashSkillHelper {

    private GuardianSlashSkillHelper() {
    }

    public static boolean isSukunaTechnique(Entity entity, double techniqueNumber) {
        if (techniqueNumber == 1D || techniqueNumber == 21D) {
            return true;
        }

        return entity instanceof LivingEntity living
                && living.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
    }

    public static boolean tryInjectGuardianSlash(Entity entity, JujutsucraftModVariables.PlayerVariables vars) {
        return false;
    }
}
