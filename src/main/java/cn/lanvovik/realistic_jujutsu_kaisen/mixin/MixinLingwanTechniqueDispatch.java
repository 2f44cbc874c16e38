package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.FuyuUraumeHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.LingwanTechniqueHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.MicroSlashHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.UroTakakoKingHandler;

import net.mcreator.jujutsucraft.procedures.CursedTechniqueOnPotionActiveTickProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Injects at HEAD of {@code CursedTechniqueOnPotionActiveTickProcedure.execute} for Lingwan techniques and the mod's added skills. */
@Mixin(value = CursedTechniqueOnPotionActiveTickProcedure.class, remap = false)
public class MixinLingwanTechniqueDispatch {
    @Inject(method = "execute",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$lingwanDispatch(LevelAccessor world, double x, double y, double z,
                                             Entity entity, CallbackInfo ci) {
        // The handler returning true means it took this tick, and the original technique tick is
        // skipped; false leaves it to run.
        if (LingwanTechniqueHandler.dispatch(world, x, y, z, entity))
            ci.cancel();
    }

    /** Likewise for the skills the mod adds to base techniques: Uraume 2425/2426, Uro 3805/3811/3812, micro slash 104. */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$addedSkillsDispatch(LevelAccessor world, double x, double y, double z,
                                                 Entity entity, CallbackInfo ci) {
        if (FuyuUraumeHandler.dispatch(world, x, y, z, entity) || UroTakakoKingHandler.dispatch(world, x, y, z, entity)
                || MicroSlashHandler.dispatch(entity))
            ci.cancel();
    }
}
