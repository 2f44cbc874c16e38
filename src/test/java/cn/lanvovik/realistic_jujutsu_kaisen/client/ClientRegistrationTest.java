/*
 * Starts a singleplayer game per test and reads back what the client registration events left in
 * the game. One test builds each mod particle through the particle engine and checks its class and
 * the world barrier share; the other checks entity renderers, the menu screen, block render layers
 * and the block colour handler.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.IntStream;

import cn.lanvovik.realistic_jujutsu_kaisen.entity.KashimoShojoEntity;
import cn.lanvovik.realistic_jujutsu_kaisen.entity.ModEntities;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModBlocks;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMenus;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModMobEffects;
import cn.lanvovik.realistic_jujutsu_kaisen.init.ModParticles;
import cn.lanvovik.realistic_jujutsu_kaisen.menu.KashimoShojoMenu;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.fml.loading.StandInModLoader;
import net.minecraftforge.registries.RegistryObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What the client registration events give the game, read back from where the game keeps it. */
class ClientRegistrationTest {
    StandInModLoader.Singleplayer game;
    Minecraft client;
    ClientLevel level;

    @BeforeEach
    void start() {
        game = StandInModLoader.startSingleplayer("ClientRegistrationTest");
        client = game.client();
        level = client.f_91073_;
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    /**
     * SimpleParticleType serves both as the type and as its own options, so the same object is
     * passed twice; the particle spawns at (0, 65, 0) with no velocity.
     */
    private Particle create(RegistryObject<ParticleType<?>> type) {
        SimpleParticleType t = (SimpleParticleType) type.get();
        return client.f_91061_.createParticle(t, t, level, 0.0D, 65.0D, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    @Test
    void particleProvidersCreateEachParticle() {
        // A LinkedHashMap keeps the listed order, so providers are checked in that order.
        Map<RegistryObject<ParticleType<?>>, Class<?>> expected = new LinkedHashMap<>();
        expected.put(ModParticles.BLUE_SMOKE, BlueSmokeParticle.class);
        for (RegistryObject<ParticleType<?>> t : List.of(ModParticles.VOID_PORTAL, ModParticles.VOID_DIAMOND,
                ModParticles.VOID_TRIANGLE, ModParticles.VOID_SQUARE, ModParticles.VOID_SMOKE,
                ModParticles.WORLD_BARRIER_VOID, ModParticles.WORLD_BARRIER_WHITE)) {
            expected.put(t, VoidPortalParticle.class);
        }
        expected.put(ModParticles.SPEED_FORCE_LIGHTNING, SpeedForceLightningParticle.class);
        ParticleEngine engine = client.f_91061_;
        expected.forEach((type, cls) -> {
            // Both a registered provider and a particle of the expected class are required; the
            // message names the type.
            assertTrue(engine.getProviders().containsKey(type.get()), type.getId().toString());
            assertInstanceOf(cls, create(type), type.getId().toString());
        });

        // In first person with its own world barrier, the player sees about half of the barrier particles only.
        client.f_91074_.m_147215_(new MobEffectInstance(ModMobEffects.WORLD_BARRIER.get(), 600, 0), null);
        long made = IntStream.range(0, 64).mapToObj(i -> create(ModParticles.WORLD_BARRIER_WHITE)).filter(Objects::nonNull).count();
        // The strict bounds ask for some but not all of the 64; if each were kept with probability
        // one half, all or none would come up with a chance of 2 in 2^64.
        assertTrue(made > 0 && made < 64, made + " of 64");
        // VOID_PORTAL is not filtered under the same effect: all 64 attempts must give a particle.
        assertTrue(IntStream.range(0, 64).allMatch(i -> create(ModParticles.VOID_PORTAL) != null));
    }

    @Test
    void entityRenderersMenuScreenLayersAndColoursAreSet() {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(client.m_91290_(), client.f_91062_);
        // Every entity type in the register needs a provider, and that provider must build a
        // non-null renderer.
        ModEntities.ENTITY_TYPES.getEntries().forEach(e -> {
            EntityRendererProvider<?> provider = EntityRenderers.providers().get(e.get());
            assertNotNull(provider, e.getId() + " has no renderer");
            assertNotNull(provider.m_174009_(context), e.getId().toString());
        });
        assertInstanceOf(KashimoShojoRenderer.class, EntityRenderers.providers().get(ModEntities.KASHIMO_SHOJO.get()).m_174009_(context));
        assertInstanceOf(PlagueGodRenderer.class, EntityRenderers.providers().get(ModEntities.PLAGUE_GOD.get()).m_174009_(context));
        // CURTAIN_VEIL gets a NoopRenderer instead of a visible model.
        assertInstanceOf(NoopRenderer.class, EntityRenderers.providers().get(ModEntities.CURTAIN_VEIL.get()).m_174009_(context));

        Inventory inventory = client.f_91074_.m_150109_();
        KashimoShojoEntity shojo = ModEntities.KASHIMO_SHOJO.get().m_20615_(level);
        // Menu id 1 and a fresh shojo are enough for the screen factory registered for
        // KASHIMO_SHOJO to build its status screen.
        KashimoShojoMenu menu = new KashimoShojoMenu(1, inventory, shojo);
        assertInstanceOf(KashimoShojoStatusScreen.class,
                MenuScreens.createScreen(ModMenus.KASHIMO_SHOJO.get(), menu, inventory, Component.m_237113_("Shojo")));

        // The two plant blocks share one render layer, and the barrier uses another.
        assertSame(RenderType.m_110463_(), ItemBlockRenderTypes.getRenderLayer(ModBlocks.LIFE_PRAISE_GRASS.get()));
        assertSame(RenderType.m_110463_(), ItemBlockRenderTypes.getRenderLayer(ModBlocks.LIFE_PRAISE_FLOWER.get()));
        assertSame(RenderType.m_110466_(), ItemBlockRenderTypes.getRenderLayer(ModBlocks.CURTAIN_BARRIER.get()));

        RegisterColorHandlersEvent.Block colours = new RegisterColorHandlersEvent.Block();
        // Posting a new event on the mod bus lets the mod's handlers fill it, so its map holds
        // exactly what they registered.
        StandInModLoader.load().modBus.post(colours);
        Block grass = ModBlocks.LIFE_PRAISE_GRASS.get();
        // Only the grass block gets a colour handler; the flower does not.
        assertEquals(Set.of(grass), colours.getColors().keySet());
        BlockColor tint = colours.getColors().get(grass);
        BlockPos pos = new BlockPos(0, 64, 0);
        // With a null level and position, the tint falls back to the fixed value 9551193.
        assertEquals(9551193, tint.m_92566_(grass.m_49966_(), null, null, 0));
        // With a real level and position, it follows the colour that BiomeColors.m_108793_ gives
        // at that spot.
        assertEquals(BiomeColors.m_108793_(level, pos), tint.m_92566_(grass.m_49966_(), level, pos, 0));
    }
}
