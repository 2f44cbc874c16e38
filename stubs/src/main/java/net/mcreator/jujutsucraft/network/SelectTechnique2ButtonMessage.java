// Stand-in for the base mod's net.mcreator.jujutsucraft.network.SelectTechnique2ButtonMessage: only the members this mod calls.
package net.mcreator.jujutsucraft.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** A button press on the base mod's technique-selection screen, sent to the server. */
public class SelectTechnique2ButtonMessage {
    private final int buttonID, x, y, z;
    private final HashMap<String, String> textstate;

    public SelectTechnique2ButtonMessage(int buttonID, int x, int y, int z, HashMap<String, String> textstate) {
        this.buttonID = buttonID;
        this.x = x;
        this.y = y;
        this.z = z;
        this.textstate = textstate;
    }

    public SelectTechnique2ButtonMessage(FriendlyByteBuf buffer) {
        this.buttonID = buffer.readInt();
        this.x = buffer.readInt();
        this.y = buffer.readInt();
        this.z = buffer.readInt();
        this.textstate = new HashMap<>();
        int n = buffer.readInt();
        for (int i = 0; i < n; i++)
            this.textstate.put(buffer.m_130277_(), buffer.m_130277_());
    }

    public static void buffer(SelectTechnique2ButtonMessage message, FriendlyByteBuf buffer) {
        buffer.writeInt(message.buttonID);
        buffer.writeInt(message.x);
        buffer.writeInt(message.y);
        buffer.writeInt(message.z);
        buffer.writeInt(message.textstate.size());
        for (Map.Entry<String, String> e : message.textstate.entrySet()) {
            buffer.m_130070_(e.getKey());
            buffer.m_130070_(e.getValue());
        }
    }

    public static void handler(SelectTechnique2ButtonMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleButtonAction(context.getSender(), message.buttonID, message.x, message.y, message.z, message.textstate));
        context.setPacketHandled(true);
    }

    /** Runs the base mod's action for the button (its own logic is not rebuilt here). */
    public static void handleButtonAction(Player entity, int buttonID, int x, int y, int z, HashMap<String, String> textstate) {
    }
}
