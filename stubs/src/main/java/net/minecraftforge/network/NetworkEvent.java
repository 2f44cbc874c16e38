// Stand-in for Forge 1.20.1's net.minecraftforge.network.NetworkEvent: only the members this mod calls.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    /** What a packet handler is told: direction, sender (the server player, for packets to the server), handled flag. */
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        /** The player who sent a packet to the server; null for packets to the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        /** Work for the receiving side's main thread; everything here is on one thread, so it runs now. */
        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            // Runs now on any thread, unlike Forge, which queues off-thread work for the main
            // thread.
            runnable.run();
            return CompletableFuture.completedFuture(null);
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }

    }
}
