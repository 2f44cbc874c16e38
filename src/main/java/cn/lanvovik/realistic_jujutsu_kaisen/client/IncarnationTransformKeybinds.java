/*
 * Declares the INCARNATE key mapping, which defaults to V, is limited to the in-game conflict
 * context and sits under the chaos_harmony category. It is registered on the mod event bus when
 * key mappings are registered.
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
public class IncarnationTransformKeybinds {
    /**
     * Lazy builds the mapping only on the first get(), which registerKeyMappings triggers; other
     * code reading INCARNATE then gets that same instance.
     */
    public static final Lazy<KeyMapping> INCARNATE = Lazy.of(() -> new KeyMapping("key.realistic_jujutsu_kaisen.incarnate", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, "key.categories.realistic_jujutsu_kaisen.chaos_harmony"));

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(INCARNATE.get());
    }
}
