package cn.lanvovik.realistic_jujutsu_kaisen.client;

import cn.lanvovik.realistic_jujutsu_kaisen.network.NetworkHandler;
import cn.lanvovik.realistic_jujutsu_kaisen.network.SukunaPossessionPacket;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side key input and movement lock for Sukuna possession.
 * Sends the possession packet when the key is pressed, and while possessed
 * clears the player's movement input every tick.
 */
@Mod.EventBusSubscriber(modid = "realistic_jujutsu_kaisen", value = Dist.CLIENT)
public class SukunaPossessionKeyHandler {

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // The lock runs in both START and END phases, so input is cleared around the tick's input
        // handling.
        if (SukunaPossessionClientState.possessed) {
            lockInput(mc);
        }
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Draining every queued click sends one packet per press, including several presses within
        // one tick.
        while (SukunaPossessionKeybinds.POSSESS.get().m_90859_()) {
            NetworkHandler.CHANNEL.sendToServer(new SukunaPossessionPacket());
        }
    }

    /**
     * Drains queued clicks of two key bindings and clears movement, jump and
     * sneak input for the local player.
     */
    private static void lockInput(Minecraft mc) {
        LocalPlayer player = mc.f_91074_;
        if (player == null) {
            return;
        }
        Options opt = mc.f_91066_;
        // Consume any queued clicks so they are not acted on
        if (opt.f_92096_ != null) {
            // Calling the click accessor consumes one queued click per call, so at most one click
            // per binding is discarded each call.
            opt.f_92096_.m_90859_();
        }
        if (opt.f_92095_ != null) {
            opt.f_92095_.m_90859_();
        }
        // The movement keys are released too, or the player tick rebuilds the input below from
        // the keys still held.
        for (KeyMapping key : new KeyMapping[] {opt.f_92085_, opt.f_92086_, opt.f_92087_, opt.f_92088_,
                opt.f_92089_, opt.f_92090_, opt.f_92091_}) {
            key.m_7249_(false);
        }
        if (player.f_108618_ != null) {
            player.f_108618_.f_108568_ = false;
            player.f_108618_.f_108569_ = false;
            player.f_108618_.f_108570_ = false;
            player.f_108618_.f_108571_ = false;
            player.f_108618_.f_108572_ = false;
            player.f_108618_.f_108573_ = false;
        }
        // The player's movement input values are also zeroed, so motion already computed for this
        // tick is cancelled.
        player.f_20900_ = 0.0F;
        player.f_20901_ = 0.0F;
        player.f_20902_ = 0.0F;
    }
}
