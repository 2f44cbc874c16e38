/*
 * Carries three booleans from the server to the client, written and read in the fixed order
 * reverse, extension, counter. Reordering them on one side alone would swap flags on the screen.
 * On arrival the client queues opening the automation screen with the decoded packet, whose values
 * the senders take from AutomationHandler.isEnabled.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.network;

import cn.lanvovik.realistic_jujutsu_kaisen.client.AdvancedAutomationScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> Client: the current states of the Advanced Automation flags, sent in
 * response to {@link AutomationRequestPacket} and {@link AutomationTogglePacket};
 * opens {@link AdvancedAutomationScreen} with live toggles.
 */
public class AutomationStatePacket {

    /**
     * These final fields are fixed at construction, and the screen receives the whole packet
     * rather than separate values.
     */
    public final boolean autoReverse;
    public final boolean autoExtension;
    public final boolean autoCounter;

    public AutomationStatePacket(boolean autoReverse, boolean autoExtension, boolean autoCounter) {
        this.autoReverse = autoReverse;
        this.autoExtension = autoExtension;
        this.autoCounter = autoCounter;
    }

    public static void encode(AutomationStatePacket msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.autoReverse);
        buf.writeBoolean(msg.autoExtension);
        buf.writeBoolean(msg.autoCounter);
    }

    public static AutomationStatePacket decode(FriendlyByteBuf buf) {
        return new AutomationStatePacket(buf.readBoolean(), buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(AutomationStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The supplier-of-runnable shape means AdvancedAutomationScreen is reached only on the
        // client dist, which keeps that client class from loading on a dedicated server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> AdvancedAutomationScreen.open(msg)));
        ctx.get().setPacketHandled(true);
    }
}
