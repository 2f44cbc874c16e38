/*
 * Targets Projectile but declares no members or injections, so it changes nothing.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.mixin;

import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Projectile.class)
public class MixinProjectileCannotHit {
}
