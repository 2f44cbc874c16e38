/*
 * Scales Range and BlockRange writes inside OpenProcedure.execute when the caster's domain opening
 * is strengthened. The HEAD injection sets or removes the rjjk_strong_open flag in the entity's
 * persistent data. Every double write inside execute is then redirected through
 * scaleStrongOpenValues, which asks TechniqueExpansionHandler.isStrongOpenTag about the tag being
 * written. The TAIL injection then removes the flag. The order HEAD, writes, TAIL is what places
 * the flag around the body's writes.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.TechniqueExpansionHandler;

import net.mcreator.jujutsucraft.procedures.OpenProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 强化领域展开时 Range x5、BlockRange x15。
 */
@Mixin(value = OpenProcedure.class, remap = false)
public class MixinOpenProcedure {

    /**
     * With a strengthened opening, a Range of 4.0 is stored as 20.0.
     */
    private static final double STRONG_OPEN_RANGE_MULT = 5.0D;
    /**
     * With a strengthened opening, a BlockRange of 2.0 is stored as 30.0.
     */
    private static final double STRONG_OPEN_DESTROY_MULT = 15.0D;

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void rjjk$markStrongDomainOpen(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (entity instanceof LivingEntity living && TechniqueExpansionHandler.isStrengthenedDomainOpen(living)) {
            // The flag is written before any of the procedure body runs, so it is already in
            // persistent data when the redirected writes happen.
            entity.getPersistentData().m_128379_("rjjk_strong_open", true);
        } else if (entity != null) {
            // Removing it for non-strengthened or non-living entities keeps a flag left from an
            // earlier call from carrying into this one.
            entity.getPersistentData().m_128473_("rjjk_strong_open");
        }
    }

    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void rjjk$clearStrongDomainOpen(LevelAccessor world, Entity entity, CallbackInfo ci) {
        // The null guard matches HEAD. Both injections receive the same entity argument.
        if (entity != null) {
            entity.getPersistentData().m_128473_("rjjk_strong_open");
        }
    }

    /**
     * Two redirects cover two target spellings of the same CompoundTag double-write method. With
     * require = 0, whichever spelling does not match is skipped.
     */
    @Redirect(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/nbt/CompoundTag;putDouble(Ljava/lang/String;D)V"), require = 0, remap = false)
    private static void rjjk$scaleStrongOpenValues(CompoundTag instance, String key, double value) {
        scaleStrongOpenValues(instance, key, value);
    }

    @Redirect(method = "execute", at = @At(value = "INVOKE", target = "Lnet/minecraft/nbt/CompoundTag;m_128347_(Ljava/lang/String;D)V"), require = 0, remap = false)
    private static void rjjk$scaleStrongOpenValuesSrg(CompoundTag instance, String key, double value) {
        scaleStrongOpenValues(instance, key, value);
    }

    /**
     * Performs the write that the redirect replaced. Any other key, or any tag not recognized as a
     * strong-open tag, is written unchanged, so each redirected call still stores exactly one
     * value.
     */
    private static void scaleStrongOpenValues(CompoundTag instance, String key, double value) {
        if (TechniqueExpansionHandler.isStrongOpenTag(instance)) {
            if ("Range".equals(key)) {
                instance.m_128347_(key, value * STRONG_OPEN_RANGE_MULT);
                return;
            }
            if ("BlockRange".equals(key)) {
                instance.m_128347_(key, value * STRONG_OPEN_DESTROY_MULT);
                return;
            }
        }
        instance.m_128347_(key, value);
    }
}
