/*
 * Sends one mode number from the client to the server and passes it unchanged, with the sending
 * player, to TechniqueAccessHandler.handle. The MODE_ constants name the values 0 to 3, but
 * neither decode nor handle checks the range, so any int that arrives reaches the handler.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.event.TechniqueAccessHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C→S: dispatches one of the technique access modes to the server handler. */
public class TechniqueAccessPacket {

    /**
     * Mode codes exactly as they travel over the network; a peer built with different numbers
     * would read the same packet as a different mode.
     */
    public static final int MODE_PASSIVE = 0;
    public static final int MODE_DOMAIN = 1;
    public static final int MODE_PASSIVE_HOLD = 2;
    public static final int MODE_DOMAIN_CANCEL = 3;

    private final int mode;

    public TechniqueAccessPacket(int mode) {
        this.mode = mode;
    }

    public static void encode(TechniqueAccessPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.mode);
    }

    public static TechniqueAccessPacket decode(FriendlyByteBuf buf) {
        // Read back with the call paired to encode's write, so the value round-trips unchanged.
        return new TechniqueAccessPacket(buf.m_130242_());
    }

    public static void handle(TechniqueAccessPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The handler runs on the server main thread and skips packets whose sender is null.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                TechniqueAccessHandler.handle(player, msg.mode);
            }
        });
        context.setPacketHandled(true);
    }
}
