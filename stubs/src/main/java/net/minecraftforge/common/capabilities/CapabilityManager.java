// Stand-in for Forge 1.20.1's net.minecraftforge.common.capabilities.CapabilityManager: capabilities by type name.
package net.minecraftforge.common.capabilities;

import java.util.HashMap;
import java.util.Map;

public final class CapabilityManager {
    private static final Map<String, Capability<?>> PROVIDERS = new HashMap<>();

    /** The one capability for the token's type (created on first ask, registered or not). */
    @SuppressWarnings("unchecked")
    public static <T> Capability<T> get(CapabilityToken<T> type) {
        return get(type.getType(), false);
    }

    @SuppressWarnings("unchecked")
    static synchronized <T> Capability<T> get(String realName, boolean registering) {
        Capability<T> cap = (Capability<T>) PROVIDERS.computeIfAbsent(realName.intern(), Capability::new);
        // Registering twice passes here; Forge throws IllegalArgumentException.
        if (registering) cap.markRegistered();
        return cap;
    }
}
