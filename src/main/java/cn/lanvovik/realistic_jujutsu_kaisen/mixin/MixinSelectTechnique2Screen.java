/*
 * Appends three buttons to SelectTechnique2Screen after its m_7856_ method finishes. When pressed,
 * each button sends a SelectTechnique2ButtonMessage with its own id (5, 6 or 7) and the screen's
 * x, y and z to the server through PACKET_HANDLER. It then also calls handleButtonAction directly
 * with the local player. The buttons share one column and are registered both in f_169369_ and in
 * the list from m_6702_.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.mixin;

import java.util.HashMap;
import java.util.List;

import net.mcreator.jujutsucraft.JujutsucraftMod;
import net.mcreator.jujutsucraft.client.gui.SelectTechnique2Screen;
import net.mcreator.jujutsucraft.network.SelectTechnique2ButtonMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 添加新页面的按钮
 */
@Mixin(value = SelectTechnique2Screen.class, remap = false)
public abstract class MixinSelectTechnique2Screen {

    /**
     * Shadowed from the target screen so the injected code can read its stored x, y and z values.
     */
    @Shadow @Final private int x;
    @Shadow @Final private int y;
    @Shadow @Final private int z;

    @Inject(method = "m_7856_", at = @At("TAIL"), remap = false)
    private void rjjk$addWushenButton(CallbackInfo ci) {
        // Copied into locals so each button lambda captures the values as they were when the
        // buttons were built.
        int posX = this.x, posY = this.y, posZ = this.z;
        // The double cast lets the mixin class, which does not extend Screen, reach the target's
        // Screen fields and methods.
        Screen screen = (Screen) (Object) this;

        //与原版保持一致
        int leftPos = (screen.f_96543_ - 419) / 2;
        // Both offsets use integer division; with a width of 1000, leftPos is (1000 - 419) / 2 =
        // 290.
        int topPos = (screen.f_96544_ - 246) / 2;

        //添加新页面三个按钮
        Button button = Button.m_253074_(Component.m_237115_("gui.jujutsucraft.select_technique_2.button_wushen"), b -> {
            HashMap<String, String> textstate = new HashMap<>();
            JujutsucraftMod.PACKET_HANDLER.sendToServer(new SelectTechnique2ButtonMessage(5, posX, posY, posZ, textstate));
            // Besides sending the packet, handleButtonAction is also called on this side with the
            // same id and values.
            SelectTechnique2ButtonMessage.handleButtonAction(Minecraft.m_91087_().f_91074_, 5, posX, posY, posZ, textstate);
        }).m_252987_(leftPos + 250, topPos + 44, 77, 20).m_253136_();
        // The button goes into both f_169369_ and the m_6702_ list; the next two buttons repeat
        // this same pairing.
        screen.f_169369_.add(button);
        List<GuiEventListener> childList = screen.m_6702_();
        childList.add(button);

        Button lingwan = Button.m_253074_(Component.m_237115_("gui.jujutsucraft.select_technique_2.button_lingwan"), b -> {
            HashMap<String, String> textstate = new HashMap<>();
            JujutsucraftMod.PACKET_HANDLER.sendToServer(new SelectTechnique2ButtonMessage(6, posX, posY, posZ, textstate));
            SelectTechnique2ButtonMessage.handleButtonAction(Minecraft.m_91087_().f_91074_, 6, posX, posY, posZ, textstate);
        }).m_252987_(leftPos + 250, topPos + 68, 77, 20).m_253136_();
        screen.f_169369_.add(lingwan);
        List<GuiEventListener> childList2 = screen.m_6702_();
        childList2.add(lingwan);

        Button flash = Button.m_253074_(Component.m_237115_("gui.jujutsucraft.select_technique_2.button_flash"), b -> {
            HashMap<String, String> textstate = new HashMap<>();
            JujutsucraftMod.PACKET_HANDLER.sendToServer(new SelectTechnique2ButtonMessage(7, posX, posY, posZ, textstate));
            SelectTechnique2ButtonMessage.handleButtonAction(Minecraft.m_91087_().f_91074_, 7, posX, posY, posZ, textstate);
        }).m_252987_(leftPos + 250, topPos + 92, 77, 20).m_253136_();
        screen.f_169369_.add(flash);
        List<GuiEventListener> childList3 = screen.m_6702_();
        childList3.add(flash);
    }
}
