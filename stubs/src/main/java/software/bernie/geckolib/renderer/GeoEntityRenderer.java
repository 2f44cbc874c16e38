// Stand-in for GeckoLib 4's software.bernie.geckolib.renderer.GeoEntityRenderer: only the members this mod calls.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.event.GeoRenderEvent;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** GeckoLib entity renderer: keeps its model and layers, posts GeckoLib's render events; drawing does nothing. */
public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> implements GeoRenderer<T> {
    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected T animatable;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    public T getAnimatable() {
        return animatable;
    }

    public GeoEntityRenderer<T> addRenderLayer(GeoRenderLayer<T> layer) {
        renderLayers.add(layer);
        return this;
    }

    /** getTextureLocation (mixin target): the model's texture. */
    @Override
    public ResourceLocation getTextureLocation(T animatable) {
        return GeoRenderer.super.getTextureLocation(animatable);
    }

    /** The game's getTextureLocation by its SRG name delegates to GeckoLib's. */
    @Override
    public ResourceLocation m_5478_(T entity) {
        return getTextureLocation(entity);
    }

    /**
     * render: as GeckoLib, posts GeoRenderEvent.Entity.Pre (cancel skips it), applies the rotations to the pose,
     * then posts GeoRenderEvent.Entity.Post; nothing is drawn.
     */
    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer,
            int packedLight) {
        this.animatable = entity;
        // A fresh empty model each call; GeckoLib passes the model baked from the geometry.
        BakedGeoModel baked = new BakedGeoModel();
        if (MinecraftForge.EVENT_BUS.post(new GeoRenderEvent.Entity.Pre(this, poseStack, baked, buffer, partialTick, packedLight))) return;
        poseStack.m_85836_();
        applyRotations(entity, poseStack, entity.f_19797_ + partialTick, entityYaw, partialTick);
        poseStack.m_85849_();
        MinecraftForge.EVENT_BUS.post(new GeoRenderEvent.Entity.Post(this, poseStack, baked, buffer, partialTick, packedLight));
    }

    /** getDeathMaxRotation: GeckoLib's default of 90 degrees. */
    protected float getDeathMaxRotation(T animatable) {
        return 90.0F;
    }

    /** applyRotations (mixin target): turns the pose by the body yaw, as GeckoLib does. */
    protected void applyRotations(T animatable, PoseStack poseStack, float ageInTicks, float rotationYaw,
            float partialTick) {
        // Yaw only; GeckoLib also tilts dying entities and handles sleeping and spin-attack poses.
        poseStack.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(180.0F - rotationYaw));
    }
}
