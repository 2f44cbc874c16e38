/*
 * Runs after the targeted procedure on the server and, for a ZeninNaobitoEntity only, swaps any
 * nonzero "skill" value for a random entry from a fixed list, once per skill use. A
 * persistent-data flag marks that the roll happened. The flag is cleared when skill returns to 0
 * or when the CURSED_TECHNIQUE effect ends, so the next use rolls again.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import net.mcreator.jujutsucraft.entity.ZeninNaobitoEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.AIZeninNaoyaProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Naobito Projection Sorcery Mixin
 * <p>
 * 在原 AI 执行之后，若禅院直毘人正在使用技能（skill != 0），
 * 每轮技能随机改写一次 skill，使其为 1905、1907、1910、1915、1916、1930 之一。
 */
@Mixin(value = AIZeninNaoyaProcedure.class, remap = false)
public abstract class MixinAIZeninNaoyaProcedure {

    private static final double[] NAOBITO_PROJECTION_SORCERY_SKILLS = {
            1905.0, 1907.0, 1910.0, 1915.0, 1916.0, 1930.0
    };

    private static final String ROLLED_FLAG = "rjjk_naobito_projection_rolled";


    /**
     * Injecting at TAIL means the original procedure has already written skill this tick, so the
     * roll overwrites its choice rather than being overwritten by it.
     */
    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void rjjk$expandNaobitoProjectionSorcery(
            LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {

        if (entity == null || entity.m_9236_().f_46443_) {
            return;
        }

        if (!(entity instanceof ZeninNaobitoEntity naobito)) {
            return;
        }

        double skill = naobito.getPersistentData().m_128459_("skill");

        // 技能结束后重置标记，以便下一次技能可以重新 roll。
        if (skill == 0.0) {
            naobito.getPersistentData().m_128379_(ROLLED_FLAG, false);
            return;
        }

        // Once rolled, the skill is held until the cursed-technique effect is gone; then both
        // skill and flag are cleared, so the rolled value does not linger.
        if (naobito.getPersistentData().m_128471_(ROLLED_FLAG)) {
            if (!naobito.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) {
                naobito.getPersistentData().m_128347_("skill", 0.0);
                naobito.getPersistentData().m_128379_(ROLLED_FLAG, false);
            }
            return;
        }

        // The entity's random source picks an index below the array length, here 0 to 5, so each
        // of the six listed skills is equally likely.
        double rolled = NAOBITO_PROJECTION_SORCERY_SKILLS[
                naobito.m_217043_().m_188503_(NAOBITO_PROJECTION_SORCERY_SKILLS.length)
                ];

        naobito.getPersistentData().m_128347_("skill", rolled);
        naobito.getPersistentData().m_128379_(ROLLED_FLAG, true);
    }
}
