/*
 * Declares the client key mapping for switching the bipolar technique and registers it with Forge
 * on the mod event bus during key-mapping registration.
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
public class BipolarTechniqueKeybinds {
    /**
     * Built lazily on the first get(), which is the registration below; it applies only in game,
     * defaults to key code 66 and shares the category used by the other keybind classes.
     */
    public static final Lazy<KeyMapping> SWITCH_TECHNIQUE = Lazy.of(() ->
            new KeyMapping(
                    "key.realistic_jujutsu_kaisen.bipolar_switch",
                    KeyConflictContext.IN_GAME,
                    InputConstants.Type.KEYSYM,
                    66, // B
                    "key.categories.realistic_jujutsu_kaisen.chaos_harmony"
            )
    );

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(SWITCH_TECHNIQUE.get());
    }
}
