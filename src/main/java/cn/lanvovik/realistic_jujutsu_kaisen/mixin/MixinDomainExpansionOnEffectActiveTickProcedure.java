/*
 * While the domain effect ticks, replaces the range local with twice the world's
 * DomainExpansionRadius for casters flagged rjjk_gojo_third_domain_active. The stored range is
 * kept as is when it is 0 or below, on the client, for a null entity or without the flag. A radius
 * of 22 gives 44.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.DomainExpansionOnEffectActiveTickProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = DomainExpansionOnEffectActiveTickProcedure.class, remap = false)
public class MixinDomainExpansionOnEffectActiveTickProcedure {
    /**
     * Private constructor: the class is never instantiated and only holds a static hook.
     */
    private MixinDomainExpansionOnEffectActiveTickProcedure() {}

    private static final String GOJO_THIRD_DOMAIN_KEY = "rjjk_gojo_third_domain_active";

    @ModifyVariable(method = "execute", at = @At("STORE"), name = "range", require = 0, remap = false)
    private static double rjjk$overrideGojoThirdDomainRange(double range, LevelAccessor world, double x, double y, double z, Entity entity) {
        // The result replaces the value; it does not double the procedure's own range.
        if (range <= 0 || world.m_5776_() || entity == null) return range;
        if (!entity.getPersistentData().m_128471_(GOJO_THIRD_DOMAIN_KEY)) return range;
        return JujutsucraftModVariables.MapVariables.get(world).DomainExpansionRadius * 2D;
    }
}
