// Stand-in for Forge 1.20.1's net.minecraftforge.network.simple.SimpleChannel: only the members this mod calls.
package net.minecraftforge.network.simple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketQueue;
import net.minecraftforge.network.PacketDistributor;

/**
 * Keeps each message's codec under its index. Client and integrated server share this JVM: a send writes the
 * index and the message into a real {@link FriendlyByteBuf} at once; the receiving side reads both back and runs
 * the handler with a {@link NetworkEvent.Context}. The server handles a client's packet at once, with the local
 * player as sender; the client handles a server packet (when the target reaches the local player) when it next
 * handles packets, at the start of its tick ({@link PacketQueue}), as in the game where the reply comes later.
 */
public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleChannel.class);

    /** Host: the server-side player of this JVM's client (sender of client packets; receiver of server ones). */
    private static Supplier<ServerPlayer> localPlayer = () -> null;

    private final ResourceLocation name;
    private final Map<Class<?>, Codec<?>> byClass = new HashMap<>();
    private final Map<Integer, Codec<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name, String version) {
        this.name = name;
    }

    public static void setLocalPlayer(Supplier<ServerPlayer> player) {
        localPlayer = player == null ? () -> null : player;
    }

    /** The server-side player of this JVM's client, or null when the host has not said. */
    public static ServerPlayer getLocalPlayer() {
        return localPlayer.get();
    }

    private record Codec<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        registerMessage(index, messageType, encoder, decoder, messageConsumer, Optional.empty());
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer,
            Optional<NetworkDirection> networkDirection) {
        if (index < 0 || index > 255) throw new IllegalArgumentException("Discriminator out of range: " + index);
        Codec<M> codec = new Codec<>(index, messageType, encoder, decoder, messageConsumer, networkDirection);
        if (byIndex.containsKey(index)) throw new IllegalArgumentException("Duplicate discriminator " + index + " on " + name);
        if (byClass.containsKey(messageType)) throw new IllegalArgumentException("Duplicate message type " + messageType.getName());
        byIndex.put(index, codec);
        byClass.put(messageType, codec);
    }

    /** Client to server: handled by the server at once, with the local player as sender. */
    public <M> void sendToServer(M message) {
        deliver(message, NetworkDirection.PLAY_TO_SERVER, localPlayer.get());
    }

    /** Server to client(s): handled by the client when it next handles packets, if the target reaches it. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        if (target.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            sendToServer(message);
        } else if (reachesLocalClient(target)) {
            deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
        } else {
            // Targets beyond the local client are only encoded and then dropped; Forge sends these
            // to their players.
            encode(message); // still checks the message is registered and encodes
        }
    }

    private static boolean reachesLocalClient(PacketDistributor.PacketTarget target) {
        ServerPlayer local = localPlayer.get();
        if (local == null) return true; // no host player known: the one client gets it
        PacketDistributor<?> d = target.getDistributor();
        Object arg = target.getArgument();
        if (d == PacketDistributor.PLAYER) return arg == local;
        if (d == PacketDistributor.DIMENSION) return local.m_9236_().m_46472_().equals(arg);
        // Being in the same level counts as tracking here; Forge sends only to players whose
        // clients track the entity.
        if (d == PacketDistributor.TRACKING_ENTITY) return arg != local && ((Entity) arg).m_9236_() == local.m_9236_();
        if (d == PacketDistributor.TRACKING_ENTITY_AND_SELF) return ((Entity) arg).m_9236_() == local.m_9236_();
        return true;
    }

    @SuppressWarnings("unchecked")
    private <M> FriendlyByteBuf encode(M message) {
        Codec<M> codec = (Codec<M>) byClass.get(message.getClass());
        if (codec == null) throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.writeByte(codec.index());
        codec.encoder().accept(message, buf);
        return buf;
    }

    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        byte[] bytes = encode(message).array();
        Runnable delivery = () -> receive(new FriendlyByteBuf(bytes), direction, sender);
        // The server handles a client packet synchronously, on the sender's thread, before the
        // send returns; in the game it arrives later on the server thread.
        if (direction == NetworkDirection.PLAY_TO_SERVER) delivery.run();
        else PacketQueue.enqueue(direction.getReceptionSide(), delivery);
    }

    @SuppressWarnings("unchecked")
    private void receive(FriendlyByteBuf buf, NetworkDirection direction, ServerPlayer sender) {
        Codec<Object> codec = (Codec<Object>) byIndex.get((int) buf.readUnsignedByte());
        if (codec.direction().isPresent() && codec.direction().get() != direction) {
            LOGGER.warn("Dropped {} sent {}: registered for {}", codec.type().getName(), direction, codec.direction().get());
            return;
        }
        Object decoded = codec.decoder().apply(buf);
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        codec.handler().accept(decoded, () -> context);
    }

    /** The registered message classes, by index order. */
    public List<Class<?>> getMessageTypes() {
        List<Integer> indices = new ArrayList<>(byIndex.keySet());
        Collections.sort(indices);
        List<Class<?>> out = new ArrayList<>();
        for (int i : indices) out.add(byIndex.get(i).type());
        return out;
    }
}
