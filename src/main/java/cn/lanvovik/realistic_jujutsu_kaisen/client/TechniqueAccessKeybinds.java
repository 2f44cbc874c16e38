/*
 * Defines two mouse-button key mappings, for the passive skill and for domain expansion, in one
 * category and limited to in-game use, and registers them on the mod event bus. Lazy builds each
 * mapping once, so the instance registered here is the same one the tick handlers read through
 * get().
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
public class TechniqueAccessKeybinds {

    public static final Lazy<KeyMapping> PASSIVE = Lazy.of(() -> new KeyMapping(
            "key.realistic_jujutsu_kaisen.passive_skill",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.MOUSE,
            4, // GLFW 4 = MOUSE_BUTTON_5
            "key.categories.realistic_jujutsu_kaisen.chaos_harmony"));

    /**
     * GLFW mouse button index 3 is MOUSE_BUTTON_4.
     */
    public static final Lazy<KeyMapping> DOMAIN = Lazy.of(() -> new KeyMapping(
            "key.realistic_jujutsu_kaisen.domain_expansion",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.MOUSE,
            3,  // GLFW 3
            "key.categories.realistic_jujutsu_kaisen.chaos_harmony"));

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(PASSIVE.get());
        event.register(DOMAIN.get());
    }
}
