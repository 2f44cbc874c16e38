/*
 * Cursed speech calls are sent to CursedSpeechInumakiHandler before the original procedure runs.
 * Every living caster is reported to the handler with its current skill value. The original is
 * cancelled only for the never-hurt skill when the caster is a self-healer, and for the go-fire
 * and go-water skills; any other skill continues into the original.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.CursedSpeechInumakiHandler;

import net.mcreator.jujutsucraft.procedures.CursedTechniqueCursedSpeechProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 技能 306（自愈施术者）以及 310 / 311 交由
 * {@link cn.lanvovik.realistic_jujutsu_kaisen.event.CursedSpeechInumakiHandler} 处理并取消原逻辑。
 */
@Mixin(value = CursedTechniqueCursedSpeechProcedure.class, remap = false)
public class MixinCursedTechniqueCursedSpeechProcedure {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$goFireWater(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Entities that are not living skip all handling and run the original unchanged.
        if (!(entity instanceof LivingEntity le)) return;
        double skill = le.getPersistentData().m_128459_("skill");
        // The dispatch hook sees every skill value, including ones this mixin does not take over.
        cn.lanvovik.realistic_jujutsu_kaisen.event.CursedSpeechInumakiHandler.onCursedSpeechDispatch(le, skill);

        // Both tests must hold: a never-hurt cast by a caster that fails isNeverHurtSelfHealer
        // still goes to the original procedure.
        if (skill == CursedSpeechInumakiHandler.SKILL_NEVER_HURT
                && cn.lanvovik.realistic_jujutsu_kaisen.event.CursedSpeechInumakiHandler.isNeverHurtSelfHealer(le)) {
            cn.lanvovik.realistic_jujutsu_kaisen.event.CursedSpeechInumakiHandler.tickNeverHurtCast(le);
            ci.cancel();
            return;
        }

        // Only the two go skills reach the handler's dispatch; everything else returns here with
        // the original still to run.
        if (skill != CursedSpeechInumakiHandler.SKILL_GO_FIRE && skill != CursedSpeechInumakiHandler.SKILL_GO_WATER) return;
        cn.lanvovik.realistic_jujutsu_kaisen.event.CursedSpeechInumakiHandler.dispatchGoSkill(world, x, y, z, le, skill);
        ci.cancel();
    }
}
