/*
 * Blazing Sun is taken over from the Jogo technique procedure for server players who have Molten
 * Spirit unlocked. Every other caster, including players without the unlock, runs the original
 * procedure. After the original returns, a Dark Jogo on a server level also emits a burst of dark
 * red dust.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.DarkJogoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.event.BlazingSunHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.event.SkillUnlockHandler;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueJogoProcedure;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CursedTechniqueJogoProcedure.class, remap = false)
public class MixinCursedTechniqueJogoProcedure {

    @Unique
    private static final Vector3f DARK_RED = new Vector3f(0.55f, 0.05f, 0.05f);

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void rjjk$blazingSun(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity == null) return;
        // The skill check comes before the player check, so only Blazing Sun casts are looked at
        // further.
        if (entity.getPersistentData().m_128459_("skill") != BlazingSunHandler.SKILL) return;
        if (!(entity instanceof ServerPlayer player)) return;
        if (!SkillUnlockHandler.isMoltenSpiritUnlocked(player)) return;
        BlazingSunHandler.cast(player);
        // The skill is reset to 0 and the cursed technique effect is removed here, since
        // cancelling skips the original procedure's own handling of this cast.
        entity.getPersistentData().m_128347_("skill", 0);
        player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        ci.cancel();
    }

    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void rjjk$darkJogoTechnique(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // The particle burst is added to every call from a Dark Jogo, whatever its skill.
        if (!(entity instanceof DarkJogoEntity)) return;
        if (!(world instanceof ServerLevel serverLevel)) return;
        double px = entity.m_20185_(), py = entity.m_20186_() + entity.m_20206_() * 0.5, pz = entity.m_20189_();
        DustParticleOptions dust = new DustParticleOptions(DARK_RED, 1.2F);
        // 24 dust particles of size 1.2 are spread up to 1.5 blocks on each axis around a point
        // above the entity, at speed 0.02.
        serverLevel.m_8767_(dust, px, py, pz, 24, 1.5, 1.5, 1.5, 0.02);
    }
}
