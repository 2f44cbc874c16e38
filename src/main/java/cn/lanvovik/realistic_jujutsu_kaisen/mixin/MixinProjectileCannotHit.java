/*
 * Applies an empty mixin to Projectile that adds no members or injections.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Projectile.class)
public class MixinProjectileCannotHit {
}
