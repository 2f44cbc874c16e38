/*
 * Declares the technique-expansion toggle key, default U, in the same category as the possession
 * key. It is registered on the mod bus during RegisterKeyMappingsEvent.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.common.util.Lazy;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen_1785762679", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class TechniqueExpansionKeybinds {

	/**
	 * Lazy defers construction to the first get, so registration and TechniqueExpansionKeyHandler
	 * use the same instance.
	 */
	public static final Lazy<KeyMapping> TOGGLE = Lazy.of(() -> new KeyMapping(
			"key.realistic_jujutsu_kaisen_1785762679.technique_expansion",
			KeyConflictContext.IN_GAME,
			InputConstants.Type.KEYSYM,
			GLFW.GLFW_KEY_U, // 0x55: key.keyboard.u
			"key.categories.realistic_jujutsu_kaisen_1785762679.chaos_harmony"
	));

	@SubscribeEvent
	public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
		event.register(TOGGLE.get());
	}
}
