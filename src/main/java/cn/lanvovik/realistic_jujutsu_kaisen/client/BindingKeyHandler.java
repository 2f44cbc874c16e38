/*
 * Opens the binding wheel when the binding key is pressed, checking once per client tick in the
 * END phase.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", value = Dist.CLIENT)
public class BindingKeyHandler {
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (BindingKeybinds.BINDING.get().m_90859_()) {
            Minecraft mc = Minecraft.m_91087_();
            // Skipping while a BindingWheelScreen is already shown stops a further press from
            // replacing the open wheel with a new instance.
            if (!(mc.f_91080_ instanceof BindingWheelScreen)) {
                mc.m_91152_(new BindingWheelScreen());
            }
        }
    }
}
