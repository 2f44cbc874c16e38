/*
 * Runs before the base flower-offering procedure for a CarbonHanamiEntity or for any entity that
 * SkillUnlockHandler reports as having natural echo unlocked. It presets the persistent counters
 * cnt10, cnt1 and cnt2 to 2, 40 and 1. The preset applies only while cnt10 reads 0, so later calls
 * find cnt10 = 2 and leave the counters alone.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.CarbonHanamiEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.event.SkillUnlockHandler;

import net.mcreator.jujutsucraft.procedures.HanamiFlowerOfferingProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = HanamiFlowerOfferingProcedure.class, remap = false)
public class MixinHanamiFlowerOfferingProcedure {

    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void rjjk$carbonHanamiFlowerOffering(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Skipping needs both tests to fail; a carbon Hanami without the unlock still qualifies.
        if (!(entity instanceof CarbonHanamiEntity) && !SkillUnlockHandler.isNaturalEchoUnlocked(entity)) {
            return;
        }
        // Already started: leave the counters alone
        if (entity.getPersistentData().m_128459_("cnt10") != 0) {
            return;
        }
        // Preset the skill counters
        entity.getPersistentData().m_128347_("cnt10", 2);
        entity.getPersistentData().m_128347_("cnt1", 40);
        entity.getPersistentData().m_128347_("cnt2", 1);
    }
}
