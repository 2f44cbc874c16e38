/*
 * Defines the client key mapping that BindingKeyHandler polls to open the binding wheel, and
 * registers it on the mod event bus.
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
public class BindingKeybinds {
    /**
     * Built lazily on the first get(), which happens at registration; it applies only in game and
     * defaults to key code 77, a code BindingWheelScreen also checks directly rather than through
     * this mapping.
     */
    public static final Lazy<KeyMapping> BINDING = Lazy.of(() ->
            new KeyMapping(
                    "key.realistic_jujutsu_kaisen.binding",
                    KeyConflictContext.IN_GAME,
                    InputConstants.Type.KEYSYM,
                    77, // M
                    "key.categories.realistic_jujutsu_kaisen.chaos_harmony"
            )
    );

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(BINDING.get());
    }
}
