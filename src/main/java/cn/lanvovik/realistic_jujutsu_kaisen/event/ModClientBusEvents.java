/*
 * Sets up this mod's client-side rendering on the mod event bus, and the class is loaded only on
 * the client distribution. Each new entity type gets a renderer. Most types reuse jujutsucraft
 * renderer classes, so several variants draw with an existing character's renderer, while a few
 * use renderers from this mod's own client package. Client setup then, inside queued work,
 * attaches a screen factory to the Kashimo menu type and assigns render layers to three blocks. A
 * separate handler tints the life-praise grass from its position.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.event;

import cn.lanvovik.realistic_jujutsu_kaisen.client.KashimoShojoRenderer;
import cn.lanvovik.realistic_jujutsu_kaisen.client.KashimoShojoStatusScreen;
import cn.lanvovik.realistic_jujutsu_kaisen.client.PlagueGodRenderer;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModBlocks;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMenus;
import cn.lanvovik.realistic_jujutsu_kaisen.menu.KashimoShojoMenu;

import net.mcreator.jujutsucraft.client.renderer.ChosoRenderer;
import net.mcreator.jujutsucraft.client.renderer.DagonRenderer;
import net.mcreator.jujutsucraft.client.renderer.GojoSatoruRenderer;
import net.mcreator.jujutsucraft.client.renderer.HanamiRenderer;
import net.mcreator.jujutsucraft.client.renderer.InumakiTogeRenderer;
import net.mcreator.jujutsucraft.client.renderer.IshigoriRyuRenderer;
import net.mcreator.jujutsucraft.client.renderer.ItadoriYujiShinjukuRenderer;
import net.mcreator.jujutsucraft.client.renderer.JogoRenderer;
import net.mcreator.jujutsucraft.client.renderer.JujutsuSorcererRenderer;
import net.mcreator.jujutsucraft.client.renderer.KashimoHajimeRenderer;
import net.mcreator.jujutsucraft.client.renderer.NanamiKentoRenderer;
import net.mcreator.jujutsucraft.client.renderer.NishimiyaMomoRenderer;
import net.mcreator.jujutsucraft.client.renderer.OkkotsuYutaCullingGameRenderer;
import net.mcreator.jujutsucraft.client.renderer.SukunaFushiguroRenderer;
import net.mcreator.jujutsucraft.client.renderer.SukunaPerfectRenderer;
import net.mcreator.jujutsucraft.client.renderer.SukunaRenderer;
import net.mcreator.jujutsucraft.client.renderer.TodoAoiRenderer;
import net.mcreator.jujutsucraft.client.renderer.TsukumoYukiRenderer;
import net.mcreator.jujutsucraft.client.renderer.UraumeRenderer;
import net.mcreator.jujutsucraft.client.renderer.UroTakakoRenderer;
import net.mcreator.jujutsucraft.client.renderer.ZeninMakiCullingGameRenderer;
import net.mcreator.jujutsucrafts.client.renderer.ItadoriYujiModuloRenderer;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ModClientBusEvents {
    /**
     * Each call pairs one entity type with a renderer constructor reference. The raw EntityType
     * cast sidesteps generic checking, so a mismatch between an entity's class and what its
     * renderer expects is not caught at compile time.
     */
    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // CHOSO_SHINJUKU draws with the jujutsucraft Choso renderer, which matches the spawn egg
        // that the tab code places after the choso egg.
        event.registerEntityRenderer((EntityType) ModEntities.CHOSO_SHINJUKU.get(), ChosoRenderer::new);
        // SukunaPerfectRenderer is shared by six types: YUTA_UNSTABLE, SUKUNA_GOJO, THIRD_NERF,
        // FIFTH_NERF, HEIAN and DOKUSON. Any change to that renderer affects all six.
        event.registerEntityRenderer((EntityType) ModEntities.SUKUNA_YUTA_UNSTABLE.get(), SukunaPerfectRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.DARK_JOGO.get(), JogoRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.CARBON_HANAMI.get(), HanamiRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.CHICXULUB_DAGON.get(), DagonRenderer::new);
        // PLAGUE_GOD uses this mod's own PlagueGodRenderer rather than a jujutsucraft class.
        event.registerEntityRenderer((EntityType) ModEntities.PLAGUE_GOD.get(), PlagueGodRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.WIND_WITCH_NISHIMIYA.get(), NishimiyaMomoRenderer::new);
        // TEN_SHADOWS_TOJI draws with the same SukunaFushiguroRenderer as
        // SUKUNA_FUSHIGURO_CULLING_GAME further down.
        event.registerEntityRenderer((EntityType) ModEntities.TEN_SHADOWS_TOJI.get(), SukunaFushiguroRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.SUKUNA_GOJO.get(), SukunaPerfectRenderer::new);
        // ItadoriYujiModuloRenderer comes from the separate net.mcreator.jujutsucrafts package,
        // not jujutsucraft, and both Yuji variants share it.
        event.registerEntityRenderer((EntityType) ModEntities.YUJI_DABURA.get(), ItadoriYujiModuloRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.YUJI_GOJO_WILL.get(), ItadoriYujiModuloRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.STRONGEST_OUTPUT_RYU.get(), IshigoriRyuRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.NANAMI_FAREWELL.get(), NanamiKentoRenderer::new);
        // GojoSatoruRenderer serves five types: both cursed-spirit Gojo types, MOVIE_ZERO,
        // UNSEALED and DOKUSON.
        event.registerEntityRenderer((EntityType) ModEntities.GOJO_CURSED_SPIRIT.get(), GojoSatoruRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.GOJO_CURSED_SPIRIT_PERFECT.get(), GojoSatoruRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.SUKUNA_PERFECT_THIRD_NERF.get(), SukunaPerfectRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.GOJO_SATORU_MOVIE_ZERO.get(), GojoSatoruRenderer::new);
        // JujutsuSorcererRenderer is the shared fallback for seven types: PSYCHIC_KEVIN, HAIFU,
        // YUSUKE, BAISHA_TANG, BAKA_CIRNO, BAISHA_CIRNO and BARRY_ALLEN.
        event.registerEntityRenderer((EntityType) ModEntities.PSYCHIC_KEVIN.get(), JujutsuSorcererRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.ITADORI_YUJI_ENDING.get(), ItadoriYujiShinjukuRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.OKKOTSU_YUTA_SHINJUKU.get(), OkkotsuYutaCullingGameRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.GOJO_SATORU_UNSEALED.get(), GojoSatoruRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.SUKUNA_FUSHIGURO_CULLING_GAME.get(), SukunaFushiguroRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.SUKUNA_JUVENILE.get(), SukunaRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.ZENIN_MAKI_DAIGAN.get(), ZeninMakiCullingGameRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.SUKUNA_PERFECT_FIFTH_NERF.get(), SukunaPerfectRenderer::new);
        // KASHIMO_SHOJO uses this mod's KashimoShojoRenderer. It is one of only two types here
        // drawn by a class from this mod's client package.
        event.registerEntityRenderer((EntityType) ModEntities.KASHIMO_SHOJO.get(), KashimoShojoRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.TODO_AOI_SHINJUKU.get(), TodoAoiRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.HAIFU.get(), JujutsuSorcererRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.YUSUKE.get(), JujutsuSorcererRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.SUKUNA_PERFECT_HEIAN.get(), SukunaPerfectRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.GOJO_SATORU_DOKUSON.get(), GojoSatoruRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.SUKUNA_DOKUSON.get(), SukunaPerfectRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.URO_TAKAKO_KING.get(), UroTakakoRenderer::new);
        // IMMORTAL_THUNDER_KASHIMO borrows the jujutsucraft KashimoHajimeRenderer, separate from
        // the KASHIMO_SHOJO renderer above.
        event.registerEntityRenderer((EntityType) ModEntities.IMMORTAL_THUNDER_KASHIMO.get(),
                KashimoHajimeRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.FUYU_URAUME.get(), UraumeRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.CURSED_SPEECH_INUMAKI.get(), InumakiTogeRenderer::new);

        // These three types have no dedicated look and fall back to JujutsuSorcererRenderer.
        event.registerEntityRenderer((EntityType) ModEntities.BAISHA_TANG.get(), JujutsuSorcererRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.BAKA_CIRNO.get(), JujutsuSorcererRenderer::new);
        event.registerEntityRenderer((EntityType) ModEntities.BAISHA_CIRNO.get(), JujutsuSorcererRenderer::new);
        // 无渲染
        event.registerEntityRenderer((EntityType) ModEntities.CURTAIN_VEIL.get(), NoopRenderer::new);
        // HEAVENLY_TSUKUMO is given the jujutsucraft TsukumoYukiRenderer.
        event.registerEntityRenderer((EntityType) ModEntities.HEAVENLY_TSUKUMO.get(), TsukumoYukiRenderer::new);
        // BARRY_ALLEN is the last of the types that draw with JujutsuSorcererRenderer.
        event.registerEntityRenderer((EntityType) ModEntities.BARRY_ALLEN.get(), JujutsuSorcererRenderer::new);
    }

    /**
     * Mod-bus setup handlers can run off the main thread, so the work is queued through
     * enqueueWork and runs after the event rather than inside this method.
     */
    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            // The screen factory casts the generic menu to KashimoShojoMenu.
            // ModMenus.KASHIMO_SHOJO must therefore build that class, or opening the screen throws
            // ClassCastException.
            MenuScreens.m_96206_((MenuType) ModMenus.KASHIMO_SHOJO.get(), (menu, inventory,
                                                                            title) -> new KashimoShojoStatusScreen((KashimoShojoMenu) menu, inventory, title));
            // The grass and the flower share the RenderType.m_110463_ layer, while the curtain
            // barrier gets RenderType.m_110466_.
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.LIFE_PRAISE_GRASS.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.LIFE_PRAISE_FLOWER.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.CURTAIN_BARRIER.get(), RenderType.m_110466_());
        });
    }

    /**
     * This color handler is registered only for LIFE_PRAISE_GRASS. The flower shares the grass's
     * render layer but gets no tint here.
     */
    @SubscribeEvent
    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
        // The lambda ignores state and tintIndex, so every tinted face of the grass gets the same
        // color. BiomeColors.m_108793_ is called only when both level and pos are non-null; if
        // either is null, the handler returns the fixed 9551193 without any lookup.
        event.register((state, level, pos,
                        tintIndex) -> level != null && pos != null ? BiomeColors.m_108793_(level, pos) : 9551193,
                new Block[]{ModBlocks.LIFE_PRAISE_GRASS.get()});
    }
}
