/*
 * Client-side registration for the mod: it pairs each entity type held in ModEntities with a
 * renderer constructor, most of them taken from the jujutsucraft library, and binds the Kashimo
 * Shojo menu type to its status screen. Forge calls both static handlers on the mod event bus, and
 * neither keeps any state. Each handler reads its registry objects through get(), so the entity
 * and menu registries must already be filled when these events fire.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.event;

import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.client.KashimoShojoRenderer;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.client.KashimoShojoStatusScreen;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.client.PlagueGodRenderer;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen_1785762679.init.ModMenus;

import net.mcreator.jujutsucraft.client.renderer.ChosoRenderer;
import net.mcreator.jujutsucraft.client.renderer.DagonRenderer;
import net.mcreator.jujutsucraft.client.renderer.GojoSatoruRenderer;
import net.mcreator.jujutsucraft.client.renderer.HanamiRenderer;
import net.mcreator.jujutsucraft.client.renderer.IshigoriRyuRenderer;
import net.mcreator.jujutsucraft.client.renderer.ItadoriYujiShinjukuRenderer;
import net.mcreator.jujutsucraft.client.renderer.JogoRenderer;
import net.mcreator.jujutsucraft.client.renderer.JujutsuSorcererRenderer;
import net.mcreator.jujutsucraft.client.renderer.NanamiKentoRenderer;
import net.mcreator.jujutsucraft.client.renderer.NishimiyaMomoRenderer;
import net.mcreator.jujutsucraft.client.renderer.OkkotsuYutaCullingGameRenderer;
import net.mcreator.jujutsucraft.client.renderer.SukunaFushiguroRenderer;
import net.mcreator.jujutsucraft.client.renderer.SukunaPerfectRenderer;
import net.mcreator.jujutsucraft.client.renderer.SukunaRenderer;
import net.mcreator.jujutsucraft.client.renderer.ZeninMakiCullingGameRenderer;
import net.mcreator.jujutsucrafts.client.renderer.ItadoriYujiModuloRenderer;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Restricting the subscriber to Dist.CLIENT keeps the renderer and screen classes from being
 * loaded on a dedicated server.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen_1785762679", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ModClientBusEvents {
    /**
     * Each call maps one entity type to a renderer factory, and Forge later calls the method
     * reference with the renderer context to build the renderer. Several types share one renderer
     * class, so they are drawn by the same renderer as a library character.
     */
    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.CHOSO_SHINJUKU.get(), ChosoRenderer::new);
        // SukunaPerfectRenderer serves four types in this method: this one, SUKUNA_GOJO and both
        // SUKUNA_PERFECT nerf variants. Changing it affects all four.
        event.registerEntityRenderer(ModEntities.SUKUNA_YUTA_UNSTABLE.get(), SukunaPerfectRenderer::new);
        event.registerEntityRenderer(ModEntities.DARK_JOGO.get(), JogoRenderer::new);
        event.registerEntityRenderer(ModEntities.CARBON_HANAMI.get(), HanamiRenderer::new);
        event.registerEntityRenderer(ModEntities.CHICXULUB_DAGON.get(), DagonRenderer::new);
        event.registerEntityRenderer(ModEntities.PLAGUE_GOD.get(), PlagueGodRenderer::new);
        event.registerEntityRenderer(ModEntities.WIND_WITCH_NISHIMIYA.get(), NishimiyaMomoRenderer::new);
        event.registerEntityRenderer(ModEntities.TEN_SHADOWS_TOJI.get(), SukunaFushiguroRenderer::new);
        event.registerEntityRenderer(ModEntities.SUKUNA_GOJO.get(), SukunaPerfectRenderer::new);
        // Both Yuji variants share ItadoriYujiModuloRenderer, which comes from the separate
        // jujutsucrafts package rather than jujutsucraft.
        event.registerEntityRenderer(ModEntities.YUJI_DABURA.get(), ItadoriYujiModuloRenderer::new);
        event.registerEntityRenderer(ModEntities.YUJI_GOJO_WILL.get(), ItadoriYujiModuloRenderer::new);
        event.registerEntityRenderer(ModEntities.STRONGEST_OUTPUT_RYU.get(), IshigoriRyuRenderer::new);
        event.registerEntityRenderer(ModEntities.NANAMI_FAREWELL.get(), NanamiKentoRenderer::new);
        // GojoSatoruRenderer is reused by all four Gojo-based types registered in this method.
        event.registerEntityRenderer(ModEntities.GOJO_CURSED_SPIRIT.get(), GojoSatoruRenderer::new);
        event.registerEntityRenderer(ModEntities.GOJO_CURSED_SPIRIT_PERFECT.get(), GojoSatoruRenderer::new);
        event.registerEntityRenderer(ModEntities.SUKUNA_PERFECT_THIRD_NERF.get(), SukunaPerfectRenderer::new);
        event.registerEntityRenderer(ModEntities.GOJO_SATORU_MOVIE_ZERO.get(), GojoSatoruRenderer::new);
        event.registerEntityRenderer(ModEntities.PSYCHIC_KEVIN.get(), JujutsuSorcererRenderer::new);
        event.registerEntityRenderer(ModEntities.ITADORI_YUJI_ENDING.get(), ItadoriYujiShinjukuRenderer::new);
        event.registerEntityRenderer(ModEntities.OKKOTSU_YUTA_SHINJUKU.get(), OkkotsuYutaCullingGameRenderer::new);
        event.registerEntityRenderer(ModEntities.GOJO_SATORU_UNSEALED.get(), GojoSatoruRenderer::new);
        event.registerEntityRenderer(ModEntities.SUKUNA_FUSHIGURO_CULLING_GAME.get(), SukunaFushiguroRenderer::new);
        event.registerEntityRenderer(ModEntities.SUKUNA_JUVENILE.get(), SukunaRenderer::new);
        event.registerEntityRenderer(ModEntities.ZENIN_MAKI_DAIGAN.get(), ZeninMakiCullingGameRenderer::new);
        event.registerEntityRenderer(ModEntities.SUKUNA_PERFECT_FIFTH_NERF.get(), SukunaPerfectRenderer::new);
        // KASHIMO_SHOJO and PLAGUE_GOD are the only two types here whose renderers are the mod's
        // own client classes.
        event.registerEntityRenderer(ModEntities.KASHIMO_SHOJO.get(), KashimoShojoRenderer::new);
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // The screen binding is queued with enqueueWork so it runs on the main thread after the
        // parallel setup phase, not on a setup worker thread. The lambda receives the menu, the
        // player inventory and the title, and builds a KashimoShojoStatusScreen whenever that menu
        // is opened on the client.
        event.enqueueWork(() ->
                MenuScreens.m_96206_(
                        ModMenus.KASHIMO_SHOJO.get(),
                        (menu, inventory, title) -> new KashimoShojoStatusScreen(menu, inventory, title)
                )
        );
    }
}
