/*
 * Hooks the return of PurpleEntity.createAttributes and hands back the same builder with the SIZE
 * attribute added.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import net.mcreator.jujutsucraft.entity.PurpleEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Ensures {@link PurpleEntity} exposes {@link JujutsucraftModAttributes#SIZE} (default 1.0).
 */
@Mixin(value = PurpleEntity.class, remap = false)
public class MixinPurpleEntityAttributes {

    /**
     * Injecting at RETURN lets the original builder be assembled first. setReturnValue then
     * replaces it with the result of m_22268_ on that builder.
     */
    @Inject(method = "createAttributes", at = @At("RETURN"), cancellable = true, remap = false)
    private static void rjjk$addSizeAttribute(CallbackInfoReturnable<AttributeSupplier.Builder> cir) {
        AttributeSupplier.Builder builder = cir.getReturnValue();
        // A null builder is left alone, so the caller receives null unchanged.
        if (builder != null) {
            cir.setReturnValue(builder.m_22268_(JujutsucraftModAttributes.SIZE.get(), 1.0D));
        }
    }
}
