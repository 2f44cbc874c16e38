/*
 * Declares the up-arrow and down-arrow key mappings for cursed output and registers them on the
 * mod event bus. Lazy builds each KeyMapping on its first get(). registerKeyMappings and
 * CursedOutputKeyHandler then both call get(), so they use the same instance.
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
public class CursedOutputKeybinds {

    /**
     * The IN_GAME context limits this binding to in-game play. Both keys here share a category
     * with the curtain keys, so all four are grouped together in the controls list.
     */
    public static final Lazy<KeyMapping> INCREASE = Lazy.of(() -> new KeyMapping(
            "key.realistic_jujutsu_kaisen.cursed_output_up",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_UP,
            "key.categories.realistic_jujutsu_kaisen.chaos_harmony"));

    public static final Lazy<KeyMapping> DECREASE = Lazy.of(() -> new KeyMapping(
            "key.realistic_jujutsu_kaisen.cursed_output_down",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_DOWN,
            "key.categories.realistic_jujutsu_kaisen.chaos_harmony"));

    /**
     * Registers the exact instances that get() returns, so any rebinding applies to the same
     * objects the key handler polls.
     */
    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(INCREASE.get());
        event.register(DECREASE.get());
    }
}
