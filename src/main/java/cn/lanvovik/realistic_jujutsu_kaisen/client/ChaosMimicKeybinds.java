/*
 * Declares one key mapping for the mimic action and registers it on the client mod event bus. Lazy
 * caches the KeyMapping, so registration and any later MIMIC.get() share the same instance.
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

/** Client keybinds for Chaos's mimic — defaults to {@code =} (61). Fully rebindable. */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ChaosMimicKeybinds {

    public static final Lazy<KeyMapping> MIMIC = Lazy.of(() -> new KeyMapping(
        "key.realistic_jujutsu_kaisen.chaos_mimic",
        KeyConflictContext.IN_GAME,
        InputConstants.Type.KEYSYM,
        61,                                                  // '='
        "key.categories.realistic_jujutsu_kaisen.chaos_harmony"));

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        // get() builds the mapping on first use, and the cached object is the one handed to the
        // event.
        event.register(MIMIC.get());
    }
}
