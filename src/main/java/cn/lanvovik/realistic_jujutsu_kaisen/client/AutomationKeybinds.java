/*
 * Declares a client key mapping with the automation id and registers it with Forge during
 * key-mapping registration on the mod event bus.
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
public class AutomationKeybinds {
    /**
     * Lazy defers building the KeyMapping until the first get(), which is the registration call
     * below; it works only in game, defaults to key code 89 and shares its category with the other
     * keybind classes.
     */
    public static final Lazy<KeyMapping> OPEN = Lazy.of(() ->
            new KeyMapping(
                    "key.realistic_jujutsu_kaisen.automation",
                    KeyConflictContext.IN_GAME,
                    InputConstants.Type.KEYSYM,
                    89, // Y
                    "key.categories.realistic_jujutsu_kaisen.chaos_harmony"
            )
    );

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPEN.get());
    }
}
