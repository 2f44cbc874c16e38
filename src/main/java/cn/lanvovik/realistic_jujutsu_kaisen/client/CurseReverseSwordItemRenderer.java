/*
 * Draws CurseReverseSwordItem through GeckoLib, taking its assets from CurseReverseSwordItemModel.
 * It overrides the render type so the texture is drawn with the RenderType that m_110452_ builds.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.item.CurseReverseSwordItem;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * GeckoLib item renderer for the curse reverse sword.
 */
public class CurseReverseSwordItemRenderer extends GeoItemRenderer<CurseReverseSwordItem> {

    public CurseReverseSwordItemRenderer() {
        super(new CurseReverseSwordItemModel());
    }

    @Override
    public RenderType getRenderType(CurseReverseSwordItem animatable, ResourceLocation texture,
                                    MultiBufferSource bufferSource, float partialTick) {
        // Only the texture argument matters; the animatable, the buffer source and the partial
        // tick are ignored.
        return RenderType.m_110452_(texture);
    }
}
