// Stand-in for Forge 1.20.1's net.minecraftforge.network.NetworkRegistry: only the members this mod calls.
package net.minecraftforge.network;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

/** Makes and keeps the network channels by name. */
public class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new LinkedHashMap<>();

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        String version = networkProtocolVersion.get();
        // Unlike Forge, which checks protocol versions against the other side when connecting,
        // this stub refuses at creation a channel whose own predicates reject its own version.
        if (!clientAcceptedVersions.test(version) || !serverAcceptedVersions.test(version)) {
            throw new IllegalStateException("Channel " + name + " rejects its own protocol version " + version);
        }
        SimpleChannel channel = new SimpleChannel(name, version);
        synchronized (CHANNELS) {
            if (CHANNELS.putIfAbsent(name, channel) != null) throw new IllegalArgumentException("Network channel " + name + " already registered");
        }
        return channel;
    }

    /** The channels made so far, by name. */
    public static Map<ResourceLocation, SimpleChannel> getChannels() {
        synchronized (CHANNELS) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(CHANNELS));
        }
    }
}
