package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.GojoSatoruDokusonEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.event.GojoExpansionHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.TechniqueExpansionHandler;

import net.mcreator.jujutsucraft.entity.BlueEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.TechniqueRedProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps Dokuson at Deep Concentration when casting Red, and lets a Gojo player with the
 * technique expansion enabled merge Red into a lingering, charged Blue they are looking at
 * instead of casting Red normally.
 */
@Mixin(value = TechniqueRedProcedure.class, remap = false)
public class MixinTechniqueRedProcedure {

    /**
     * HEAD plus cancellable lets a successful merge skip vanilla Red entirely.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$mergeBlueIntoPurple(LevelAccessor world, double x, double y, double z,
                                                 Entity entity, CallbackInfo ci) {
        // Dokuson gets Deep Concentration at amplifier 9 or higher before vanilla Red runs.
        if (entity instanceof GojoSatoruDokusonEntity dokuson) {
            MobEffectInstance current = dokuson.m_21124_(
                    JujutsucraftModMobEffects.DEEP_CONCENTRATION.get());
            // Refreshes the effect only when it is missing or weaker than amplifier 9, so a
            // stronger one is kept.
            if (current == null || current.m_19564_() < 9) {
                dokuson.m_147215_(new MobEffectInstance(
                        JujutsucraftModMobEffects.DEEP_CONCENTRATION.get(),
                        200, 9, false, true), null);
            }
            // Dokuson never takes the merge path; vanilla Red always runs for it.
            return;
        }
        if (!(entity instanceof ServerPlayer player) || world.m_5776_()) return;
        if (!GojoExpansionHandler.isGojo(player) ||
                !TechniqueExpansionHandler.isEnabled(player)) return;

        BlueEntity blue = GojoExpansionHandler.getLingeringBlue(player);
        // Without a lingering Blue, vanilla Red runs as usual.
        if (blue == null) return;
        // Blue must be charged (cnt6 >= 5), within the player's view and no further than 60 blocks.
        if (player.getPersistentData().m_128459_("cnt6") < 5) return;
        Vec3 look = player.m_20154_();
        Vec3 toBlue = blue.m_20182_().m_82546_(player.m_146892_()).m_82541_();
        // A dot product of 0.95 between unit vectors is an angle of about 18 degrees off the line
        // of sight.
        if (look.m_82526_(toBlue) < 0.95 || player.m_20270_(blue) > 60.0) return;

        if (world instanceof ServerLevel serverLevel) {
            GojoExpansionHandler.spawnMergeRed(serverLevel, player, blue);
        }
        // The skill is cleared and the Cursed Technique effect removed by hand because cancelling
        // skips vanilla's own cleanup.
        player.getPersistentData().m_128347_("skill", 0.0);
        player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        ci.cancel();
    }
}
