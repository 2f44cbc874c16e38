package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.BossStoneHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.FuyuUraumeHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.LifePraiseHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.LingwanTechniqueHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.MicroSlashHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.PlagueGodHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.SkillUnlockHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.TidePrayerHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.UroTakakoKingHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.VoidDimensionalSlashHandler;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueOnPotionActiveTickProcedure;
import net.minecraft.server.level.ServerPlayer;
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

    /**
     * Likewise for the skills the mod adds to base techniques: Uraume 2425/2426, Uro 3805/3811/3812, micro slash 104, and
     * a player's void dimensional slash 116, tide prayer 816, life praise 1416 and curse burst 2507.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$addedSkillsDispatch(LevelAccessor world, double x, double y, double z,
                                                 Entity entity, CallbackInfo ci) {
        if (FuyuUraumeHandler.dispatch(world, x, y, z, entity) || UroTakakoKingHandler.dispatch(world, x, y, z, entity)
                || MicroSlashHandler.dispatch(entity) || rjjk$wheelSkillCast(world, x, y, z, entity))
            ci.cancel();
    }

    /**
     * A player's cast of a skill that a handler's wheel selects, behind the unlock that wheel requires. As above, a locked
     * skill is cleared unused and a one-shot cast is cleared after it runs; the curse burst channels and clears itself.
     */
    private static boolean rjjk$wheelSkillCast(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof ServerPlayer sp)) return false;
        double skill = sp.getPersistentData().m_128459_("skill");
        if (skill == PlagueGodHandler.SKILL_CURSE_BURST && "voodoo".equals(BossStoneHandler.activeStoneKey(sp))) {
            PlagueGodHandler.dispatchCurseBurst(world, x, y, z, sp);
            return true;
        }
        if (skill == VoidDimensionalSlashHandler.SKILL) {
            if (VoidDimensionalSlashHandler.hasUnlocked(sp)) VoidDimensionalSlashHandler.cast(sp);
        } else if (skill == TidePrayerHandler.SKILL) {
            if (SkillUnlockHandler.isOceanMightUnlocked(sp)) TidePrayerHandler.cast(sp);
        } else if (skill == LifePraiseHandler.SKILL) {
            if (SkillUnlockHandler.isNaturalEchoUnlocked(sp)) LifePraiseHandler.cast(sp);
        } else if (skill != PlagueGodHandler.SKILL_CURSE_BURST) {
            return false;
        }
        sp.getPersistentData().m_128347_("skill", 0);
        sp.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        return true;
    }
}
