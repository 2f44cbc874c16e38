// Stand-in host part of Forge 1.20.1's network: server-to-client packets in flight, handled when the client next ticks.
package net.minecraftforge.network;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.LogicalSide;

/**
 * A packet the server sends reaches the client later, as in the game: the send encodes at once and queues the
 * delivery here, and the queue is handled where the game runs its queued tasks, at the start of the client tick
 * (on {@code TickEvent.ClientTickEvent} START, before other listeners of that priority registered later). Tests may
 * call {@link #processPending(LogicalSide)} to flush. (Packets to the server are handled at once.)
 */
public final class PacketQueue {
    private static final Map<LogicalSide, Deque<Runnable>> PENDING = new EnumMap<>(LogicalSide.class);

    static {
        for (LogicalSide side : LogicalSide.values()) PENDING.put(side, new ArrayDeque<>());
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true, TickEvent.ClientTickEvent.class, e -> {
            if (e.phase == TickEvent.Phase.START) processPending(LogicalSide.CLIENT);
        });
    }

    private PacketQueue() {
    }

    /** Queues a delivery for the side that receives it. */
    public static synchronized void enqueue(LogicalSide receivingSide, Runnable delivery) {
        PENDING.get(receivingSide).add(delivery);
    }

    /** Handles the packets that were waiting for this side (those queued meanwhile wait for the next call). */
    public static void processPending(LogicalSide side) {
        int n;
        synchronized (PacketQueue.class) {
            n = PENDING.get(side).size();
        }
        for (int i = 0; i < n; i++) {
            Runnable next;
            synchronized (PacketQueue.class) {
                next = PENDING.get(side).poll();
            }
            if (next == null) return;
            next.run();
        }
    }

    /** Drops the packets in flight (the connection closed, e.g. when a singleplayer game stops). */
    public static synchronized void clear() {
        PENDING.values().forEach(Deque::clear);
    }

}
