/*
 * Defines the technique expansion toggle as a lazily built keyboard mapping, limited to in-game
 * use and sharing the category of the access keys. The same instance is registered on the mod
 * event bus and read by the key handler.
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

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class TechniqueExpansionKeybinds {

    /**
     * KEYSYM code 85 is GLFW_KEY_U.
     */
    public static final Lazy<KeyMapping> TOGGLE = Lazy.of(() -> new KeyMapping(
            "key.realistic_jujutsu_kaisen.technique_expansion",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            85, // U 键
            "key.categories.realistic_jujutsu_kaisen.chaos_harmony"));

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(TOGGLE.get());
    }
}
