/*
 * Builds the mod's binding key mapping and registers it with the client, after which
 * BindingKeyHandler polls that same mapping each tick.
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

/**
 * RegisterKeyMappingsEvent is posted on the MOD bus, and Dist.CLIENT limits this subscription to
 * the client side.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen_1785762679",
        bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public class BindingKeybinds {
    // Default key: M
    public static final Lazy<KeyMapping> BINDING = Lazy.of(() -> new KeyMapping(
            "key.realistic_jujutsu_kaisen_1785762679.binding",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            77,
            "key.categories.realistic_jujutsu_kaisen_1785762679.chaos_harmony"
    ));

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        // Lazy builds the KeyMapping on the first get() and returns that instance afterwards, so
        // the object registered here is the one BindingKeyHandler polls.
        event.register(BINDING.get());
    }
}
