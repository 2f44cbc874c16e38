/*
 * While CursedSpeechInumakiHandler.ENHANCED_GO_FIRE is true, this mixin changes
 * SkillBlueFire2Procedure.execute in three ways. Any double stored under "Damage" in a CompoundTag
 * is doubled, each ParticleGeneratorPProcedure call is made twice, and int constants of 30 become
 * 45. The flag is read at each call, so its value while execute runs decides the effect. With the
 * flag false, every redirect passes its call through unchanged.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.CursedSpeechInumakiHandler;

import net.mcreator.jujutsucrafts.procedures.ParticleGeneratorPProcedure;
import net.mcreator.jujutsucrafts.procedures.SkillBlueFire2Procedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * 咒言强化火焰时：伤害翻倍、粒子加倍、火线延长
 */
@Mixin(value = SkillBlueFire2Procedure.class, remap = false)
public class MixinSkillBlueFire2Procedure {

    /**
     * Redirects the putDouble call; require = 0 lets this injector match nothing without failing,
     * and the one below covers the same call under the name m_128347_.
     */
    @Redirect(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/nbt/CompoundTag;putDouble(Ljava/lang/String;D)V", remap = false), require = 0, remap = false)
    private static void rjjk$damageDouble(CompoundTag tag, String key, double value) {
        // Only the "Damage" key is doubled, e.g. 12.0 is stored as 24.0; other keys keep their
        // value.
        if (CursedSpeechInumakiHandler.ENHANCED_GO_FIRE && "Damage".equals(key)) tag.m_128347_(key, value * 2.0);
        else tag.m_128347_(key, value);
    }

    @Redirect(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/nbt/CompoundTag;m_128347_(Ljava/lang/String;D)V", remap = false), require = 0, remap = false)
    private static void rjjk$damageDoubleSrg(CompoundTag tag, String key, double value) {
        rjjk$damageDouble(tag, key, value);
    }

    /**
     * Runs the original particle call, then a second identical one when the flag is set, doubling
     * the particles generated.
     */
    @Redirect(method = "execute", at = @At(value = "INVOKE", target = "Lnet/mcreator/jujutsucrafts/procedures/ParticleGeneratorPProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;DDDDDDDDDDLjava/lang/String;)V", remap = false), require = 0, remap = false)
    private static void rjjk$particlesDouble(LevelAccessor world, double x, double y, double z, Entity entity, double value0, double value1, double value2, double value3, double value4, double value5, double value6, double value7, double value8, double value9, String particle) {
        ParticleGeneratorPProcedure.execute(world, x, y, z, entity, value0, value1, value2, value3, value4, value5, value6, value7, value8, value9, particle);
        if (CursedSpeechInumakiHandler.ENHANCED_GO_FIRE) {
            ParticleGeneratorPProcedure.execute(world, x, y, z, entity, value0, value1, value2, value3, value4, value5, value6, value7, value8, value9, particle);
        }
    }

    /**
     * Matches every int constant 30 in execute, not a single occurrence, and raises it to 45, one
     * and a half times as long.
     */
    @ModifyConstant(method = "execute", constant = @Constant(intValue = 30), require = 0, remap = false)
    private static int rjjk$extendFireLine(int constant) {
        return CursedSpeechInumakiHandler.ENHANCED_GO_FIRE ? 45 : constant;
    }
}
