/*
 * Creates the repair key mapping lazily and registers it on the mod bus during key-mapping
 * registration. It defaults to key code 78 and applies only in game. MeltdownRepairKeyHandler
 * polls the same mapping through REPAIR.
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
public class MeltdownRepairKeybinds {

    public static final Lazy<KeyMapping> REPAIR = Lazy.of(() -> new KeyMapping(
            "key.realistic_jujutsu_kaisen.meltdown_repair",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            78, // GLFW key N
            "key.categories.realistic_jujutsu_kaisen.chaos_harmony"
    ));

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        // Lazy hands back one instance on every get, so the mapping registered here is the one the
        // tick handler reads.
        event.register(REPAIR.get());
    }
}
