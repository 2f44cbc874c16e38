/*
 * Once per client tick, opens a new BindingWheelScreen when the BINDING mapping's m_90859_ returns
 * true and the current screen is not already one.
 */
package cn.lanvovik.realistic_jujutsu_kaisen_1785762679.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen_1785762679", value = Dist.CLIENT)
public class BindingKeyHandler {
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // ClientTickEvent fires in both START and END phases, so without this filter the check
        // would run twice per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        if (BindingKeybinds.BINDING.get().m_90859_()) {
            Minecraft mc = Minecraft.m_91087_();
            if (!(mc.f_91080_ instanceof BindingWheelScreen)) {
                mc.m_91152_(new BindingWheelScreen());
            }
        }
    }
}
