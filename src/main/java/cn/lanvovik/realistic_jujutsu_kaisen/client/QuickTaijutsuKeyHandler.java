/*
 * On each client tick, encodes the left and right mouse buttons as bits 1 and 2. It sends a
 * QuickTaijutsuPacket whenever that mask changes to a non-zero value. Right presses are left out
 * when isRightClickInteraction holds. With no player or with a screen open, the mask resets to 0,
 * so the next press counts as a change.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.network.QuickTaijutsuPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", value = Dist.CLIENT)
public final class QuickTaijutsuKeyHandler {

    /**
     * Mask from the previous tick; a release updates it without sending anything.
     */
    private static int lastButtons = 0;

    private QuickTaijutsuKeyHandler() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) {
            lastButtons = 0;
            return;
        }

        long window = mc.m_91268_().m_85439_();
        int buttons = 0;
        if (GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS) {
            buttons |= 1;
        }
        if (GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS) {
            if (!isRightClickInteraction(mc)) {
                buttons |= 2;
            }
        }

        // Example: left held (1), then right added (3), sends 1 and then 3. Releasing both to 0
        // sends nothing, and pressing left again sends 1.
        if (buttons != lastButtons) {
            lastButtons = buttons;
            if (buttons != 0) {
                NetworkHandler.CHANNEL.sendToServer(new QuickTaijutsuPacket(buttons));
            }
        }
    }

    private static boolean isRightClickInteraction(Minecraft mc) {
        // True when mc.f_91077_ is non-null and its type is anything but MISS.
        if (mc.f_91077_ != null && mc.f_91077_.m_6662_() != HitResult.Type.MISS) {
            return true;
        }
        ItemStack stack = mc.f_91074_.m_21205_();
        // Otherwise true when the held item's use animation is anything but NONE.
        return stack.m_41780_() != UseAnim.NONE;
    }
}
