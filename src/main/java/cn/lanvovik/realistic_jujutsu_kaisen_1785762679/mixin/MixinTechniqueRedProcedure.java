package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event.GojoExpansionHandler;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event.TechniqueExpansionHandler;

import net.mcreator.jujutsucraft.entity.BlueEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.TechniqueRedProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gojo merges Red into a lingering Blue: when {@link TechniqueRedProcedure} runs for a Gojo player with the
 * expansion enabled, a lingering Blue exists, the player looks at it (within ~18°) and is within 60 blocks,
 * the merge Red is spawned via {@link GojoExpansionHandler#spawnMergeRed} instead of the normal Red cast.
 * The merge resets {@code skill} to 0 and removes the cursed-technique effect; otherwise the regular path runs.
 */
@Mixin(value = TechniqueRedProcedure.class, remap = false)
public class MixinTechniqueRedProcedure {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$mergeBlueIntoPurple(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Client-side calls and non-player casters fall through to the normal Red.
        if (!(entity instanceof ServerPlayer player) || world.m_5776_()) return;
        if (!GojoExpansionHandler.isGojo(player) || !TechniqueExpansionHandler.isEnabled(player)) return;
        BlueEntity blue = GojoExpansionHandler.getLingeringBlue(player);
        if (blue == null) return;
        // Red must have charged to at least cnt6 = 5.
        if (player.getPersistentData().m_128459_("cnt6") < 5) return;
        // Only merge when aiming at the sphere and close enough; otherwise it's a normal Red cast.
        Vec3 look = player.m_20154_();
        // Direction from the eye position to the Blue, normalised so the dot product with the look
        // vector is the cosine of the angle between them.
        Vec3 toBlue = blue.m_20182_().m_82546_(player.m_146892_()).m_82541_();
        // A cosine of 0.95 is about 18 degrees; a wider angle or a distance over 60 blocks keeps
        // the normal Red.
        if (look.m_82526_(toBlue) < 0.95 || player.m_20270_(blue) > 60.0)
            return;
        if (world instanceof ServerLevel serverLevel)
            GojoExpansionHandler.spawnMergeRed(serverLevel, player, blue);
        // Skill reset and effect removal happen even if the level is not a ServerLevel, and the
        // original is then skipped.
        player.getPersistentData().m_128347_("skill", 0);
        player.m_21195_((MobEffect) JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        ci.cancel();
    }
}
