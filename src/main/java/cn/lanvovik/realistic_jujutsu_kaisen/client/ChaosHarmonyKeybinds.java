/*
 * Defines the three client-only Chaos Harmony key mappings, bound by default to H, J and K, and
 * registers them on the mod event bus. Each mapping is wrapped in a Lazy, so its KeyMapping is
 * built on the first get() and every later get() returns that same object. The tick handler polls
 * those same objects, so the instance registered here is the one whose presses are read.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.common.util.Lazy;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ChaosHarmonyKeybinds {
    /**
     * IN_GAME limits the binding to in-game input. The first string is the translation key for the
     * mapping's name, and the shared last string puts all three mappings under one category.
     */
    public static final Lazy<KeyMapping> TOGGLE_PSEUDO_CREATIVE = Lazy.of(() -> new KeyMapping(
            "key.realistic_jujutsu_kaisen.chaos_harmony.toggle",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_H,
            "key.categories.realistic_jujutsu_kaisen.chaos_harmony"));

    public static final Lazy<KeyMapping> TELEPORT = Lazy.of(() -> new KeyMapping(
            "key.realistic_jujutsu_kaisen.chaos_harmony.teleport",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_J,
            "key.categories.realistic_jujutsu_kaisen.chaos_harmony"));

    public static final Lazy<KeyMapping> ERASE_IN_SIGHT = Lazy.of(() -> new KeyMapping(
            "key.realistic_jujutsu_kaisen.chaos_harmony.erase",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_K,
            "key.categories.realistic_jujutsu_kaisen.chaos_harmony"));

    /**
     * Forge calls this during client setup; a mapping left out here never shows in the controls
     * list and never reports presses.
     */
    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(TOGGLE_PSEUDO_CREATIVE.get());
        event.register(TELEPORT.get());
        event.register(ERASE_IN_SIGHT.get());
    }
}
