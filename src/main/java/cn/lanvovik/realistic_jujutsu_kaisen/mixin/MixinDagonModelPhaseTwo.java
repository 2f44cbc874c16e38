/*
 * Injects at the head of DagonModel.getTextureResource with a cancellable callback, so setting the
 * return value skips the model's own lookup. The phase-two location is built once as a static
 * constant and reused on every call.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.ChicxulubDagonEntity;

import net.mcreator.jujutsucraft.entity.DagonEntity;
import net.mcreator.jujutsucraft.entity.model.DagonModel;
import net.mcreator.jujutsucraft.procedures.SizeByNBTProcedure;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives Chicxulub Dagon its phase-two texture once its NBT size is strictly above 1.5; otherwise
 * the model's own texture is kept.
 */
@Mixin(value = DagonModel.class, remap = false)
public class MixinDagonModelPhaseTwo {

    /**
     * Resolves under the jujutsucraft namespace, so the image must exist at that path in that
     * namespace's assets.
     */
    private static final ResourceLocation PHASE_TWO_TEXTURE = new ResourceLocation(
            "jujutsucraft", "textures/entities/chicxulub_dagon_phase2.png");

    @Inject(method = "getTextureResource(Lnet/mcreator/jujutsucraft/entity/DagonEntity;)Lnet/minecraft/resources/ResourceLocation;",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void rjjk$chicxulubPhaseTwoTexture(DagonEntity entity, CallbackInfoReturnable<ResourceLocation> cir) {
        // The instanceof test runs first, so SizeByNBTProcedure is called only for Chicxulub. A
        // size of exactly 1.5 keeps the original texture, while 1.6 switches.
        if (entity instanceof ChicxulubDagonEntity && SizeByNBTProcedure.execute(entity) > 1.5) {
            cir.setReturnValue(PHASE_TWO_TEXTURE);
        }
    }
}
