/*
 * Four TAIL injections post-process the technique-selection procedure for server players by
 * editing the player's capability variables and syncing them. One scales the selected technique
 * cost by the mastery multiplier. The other three replace the selected technique's display name
 * with a translated custom name for specific technique and slot pairs. Those pairs do not overlap
 * between the three name hooks, so at most one renames a given selection. Every hook returns early
 * for non-server players or a missing capability.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.event.CursedEnergyMasteryHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.DimensionalDistortionHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.SkillUnlockHandler;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 在 {@link TechniqueDecideProcedure#execute} 结束时：按咒力熟练度折算所选技能的费用，
 * 并把自定义技能的显示名改写为对应的翻译串。
 */
@Mixin(value = TechniqueDecideProcedure.class, remap = false)
public class MixinTechniqueDecideProcedure {

    /**
     * 将所选技能费用乘以熟练度倍率（倍率为 1.0 时不改动）。
     */
    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void rjjk$applyMasteryCostReduction(Entity entity, boolean passive, boolean physical,
            double cost, double playerCT, double playerSelect, String name, CallbackInfo ci) {
        if (!(entity instanceof ServerPlayer sp)) return;

        double mult = CursedEnergyMasteryHandler.getCostMultiplier(sp);
        // An exact multiplier of 1.0 changes nothing, so the capability lookup and sync are
        // skipped.
        if (mult == 1.0) return;

        JujutsucraftModVariables.PlayerVariables pVars = sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (pVars == null) return;

        // Scales the cost the original procedure just stored. Example: a cost of 300 with
        // multiplier 0.8 becomes 240.
        pVars.PlayerSelectCurseTechniqueCost *= mult;
        pVars.syncPlayerVariables(sp);
    }

    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void rjjk$renameDistortionSkill(Entity entity, boolean passive, boolean physical,
            double cost, double playerCT, double playerSelect, String name, CallbackInfo ci) {
        if (!(entity instanceof ServerPlayer sp)) return;
        // Only technique 2 with slot 5 qualifies. Exact double comparison works because these
        // values are whole numbers.
        if (playerCT != 2.0D || playerSelect != 5.0D) return;
        if (!DimensionalDistortionHandler.hasInfinitePossibility(sp)) return;

        JujutsucraftModVariables.PlayerVariables pVars = sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (pVars == null) return;
        // Unlike the other name hooks, this one writes and syncs every time its conditions hold,
        // even when the name already matches.
        pVars.PlayerSelectCurseTechniqueName = Component.m_237115_("jujutsu.technique.rjjk_dimensional_distortion").getString();
        pVars.syncPlayerVariables(sp);
    }

    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void rjjk$reassertCustomSkillName(Entity entity, boolean passive, boolean physical,
            double cost, double playerCT, double playerSelect, String name, CallbackInfo ci) {
        if (!(entity instanceof ServerPlayer sp)) return;

        String key;
        // Each listed technique and slot pair maps to one key. Any other pair returns before the
        // capability is looked up.
        if (playerCT == 1.0D && playerSelect == 16.0D) {
            key = "jujutsu.technique.rjjk_dimension_slash";
        } else if (playerCT == 14.0D && playerSelect == 16.0D) {
            key = "jujutsu.technique.rjjk_life_praise";
        } else if (playerCT == 38.0D && playerSelect == 5.0D) {
            key = "jujutsu.technique.rjjk_sky_boundary";
        } else if (playerCT == 38.0D && playerSelect == 11.0D) {
            key = "jujutsu.technique.rjjk_space_leap";
        } else if (playerCT == 38.0D && playerSelect == 12.0D) {
            key = "jujutsu.technique.rjjk_sky_shatter";
        } else if (playerCT == 9.0D && playerSelect == 14.0D) {
            key = "jujutsu.technique.rjjk_super_gravity_smash";
        } else if (playerCT == 9.0D && playerSelect == 16.0D) {
            key = "jujutsu.technique.rjjk_great_earthquake";
        } else if (playerCT == 9.0D && playerSelect == 17.0D) {
            key = "jujutsu.technique.rjjk_black_hole_shot";
        } else {
            return;
        }

        JujutsucraftModVariables.PlayerVariables pVars = sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (pVars == null) return;
        String correct = Component.m_237115_(key).getString();
        // Writing and syncing happen only when the resolved name differs, so a selection that is
        // already correct causes no sync.
        if (!correct.equals(pVars.PlayerSelectCurseTechniqueName)) {
            pVars.PlayerSelectCurseTechniqueName = correct;
            pVars.syncPlayerVariables(sp);
        }
    }

    /**
     * 咒言（术式 3.0）解锁后，把第 5~9 号技能的显示名改写为自定义咒言名。
     */
    @Inject(method = "execute", at = @At("TAIL"), remap = false)
    private static void rjjk$renameCursedSpeechSkill(Entity entity, boolean passive, boolean physical,
            double cost, double playerCT, double playerSelect, String name, CallbackInfo ci) {
        // Only technique 3 is handled. A player without the cursed-speech unlock keeps the
        // original names for slots 5 to 9.
        if (playerCT != 3.0D) return;
        if (!(entity instanceof ServerPlayer sp)) return;
        if (!SkillUnlockHandler.isCursedSpeechUserUnlocked(sp)) return;

        String key;
        // Slots outside 5 to 9 return without touching the capability.
        if (playerSelect == 5.0D) {
            key = "jujutsu.technique.rjjk_cs_death_word";
        } else if (playerSelect == 6.0D) {
            key = "jujutsu.technique.rjjk_cs_never_hurt";
        } else if (playerSelect == 7.0D) {
            key = "jujutsu.technique.rjjk_cs_paper";
        } else if (playerSelect == 8.0D) {
            key = "jujutsu.technique.rjjk_cs_fall";
        } else if (playerSelect == 9.0D) {
            key = "jujutsu.technique.rjjk_cs_far_away";
        } else {
            return;
        }

        JujutsucraftModVariables.PlayerVariables pVars = sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (pVars == null) return;
        // As in the hook above, the resolved text is compared with the stored name first, and the
        // write and sync happen only on a mismatch.
        String correct = Component.m_237115_(key).getString();
        if (!correct.equals(pVars.PlayerSelectCurseTechniqueName)) {
            pVars.PlayerSelectCurseTechniqueName = correct;
            pVars.syncPlayerVariables(sp);
        }
    }
}
