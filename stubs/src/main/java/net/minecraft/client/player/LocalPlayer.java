// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.LocalPlayer: only the members this mod calls.
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

/** The client's own player, with its movement input. */
public class LocalPlayer extends AbstractClientPlayer {
    /** input */
    public Input f_108618_ = new Input();

    public LocalPlayer(ClientLevel level, String name, UUID id) {
        super(level, name, id);
    }

    /** displayClientMessage: kept as the player's messages; an action-bar one also goes to the HUD, as in the game. */
    @Override
    public void m_5661_(Component message, boolean actionBar) {
        super.m_5661_(message, actionBar);
        if (actionBar) Minecraft.m_91087_().f_91065_.setOverlayMessage(message, false);
    }
}
