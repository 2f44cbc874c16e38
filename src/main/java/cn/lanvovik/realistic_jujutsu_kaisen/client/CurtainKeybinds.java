/*
 * Declares the O and minus key mappings for the curtain toggle and curtain settings and registers
 * them on the mod event bus. Lazy builds each KeyMapping on its first get(). registerKeyMappings
 * and CurtainKeyHandler then both call get(), so they use the same instance.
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
public class CurtainKeybinds {

    /**
     * Defaults to the O key, in the same category as the cursed-output keys, and is active only
     * in-game.
     */
    public static final Lazy<KeyMapping> TOGGLE = Lazy.of(() -> new KeyMapping(
            "key.realistic_jujutsu_kaisen.curtain_toggle",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_O,
            "key.categories.realistic_jujutsu_kaisen.chaos_harmony"));

    /**
     * Defaults to the minus key, which matches the key named in CurtainSettingsScreen's class
     * comment.
     */
    public static final Lazy<KeyMapping> SETTINGS = Lazy.of(() -> new KeyMapping(
            "key.realistic_jujutsu_kaisen.curtain_settings",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_MINUS,
            "key.categories.realistic_jujutsu_kaisen.chaos_harmony"));

    /**
     * Registers the same instances that CurtainKeyHandler later polls, so a changed binding
     * applies to both.
     */
    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(TOGGLE.get());
        event.register(SETTINGS.get());
    }
}
