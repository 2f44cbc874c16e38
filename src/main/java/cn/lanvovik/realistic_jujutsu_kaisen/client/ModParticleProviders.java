/*
 * Maps each mod particle type to a client-side provider while particle providers are registered on
 * the mod bus. Five void types use a provider from VoidPortalParticle.provider with the same
 * End-portal texture. The world-barrier void type uses the inverted variant, and the white barrier
 * uses a provider built on the mod's own texture. Blue smoke and speed-force lightning use their
 * own Provider classes.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.init.ModParticles;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ModParticleProviders {

    @SubscribeEvent
    public static void registerProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(ModParticles.BLUE_SMOKE.get(), BlueSmokeParticle.Provider::new);
        // These five calls differ only in particle type; each passes the same texture constant to
        // provider.
        event.registerSpriteSet(ModParticles.VOID_PORTAL.get(), VoidPortalParticle.provider(VoidPortalParticle.END_PORTAL));
        event.registerSpriteSet(ModParticles.VOID_DIAMOND.get(), VoidPortalParticle.provider(VoidPortalParticle.END_PORTAL));
        event.registerSpriteSet(ModParticles.VOID_TRIANGLE.get(), VoidPortalParticle.provider(VoidPortalParticle.END_PORTAL));
        event.registerSpriteSet(ModParticles.VOID_SQUARE.get(), VoidPortalParticle.provider(VoidPortalParticle.END_PORTAL));
        event.registerSpriteSet(ModParticles.VOID_SMOKE.get(), VoidPortalParticle.provider(VoidPortalParticle.END_PORTAL));
        // 虚空屏障粒子（反色贴图）
        event.registerSpriteSet(ModParticles.WORLD_BARRIER_VOID.get(), VoidPortalParticle.invertedProvider(VoidPortalParticle.END_PORTAL));
        // 白色屏障粒子
        event.registerSpriteSet(ModParticles.WORLD_BARRIER_WHITE.get(), VoidPortalParticle.whiteProvider(
                new ResourceLocation("realistic_jujutsu_kaisen", "textures/particle/world_barrier_white.png")));
        // 雷电粒子
        event.registerSpriteSet(ModParticles.SPEED_FORCE_LIGHTNING.get(), SpeedForceLightningParticle.Provider::new);
    }
}
