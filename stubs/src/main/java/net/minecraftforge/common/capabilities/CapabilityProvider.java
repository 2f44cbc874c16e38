// Stand-in for Forge 1.20.1's net.minecraftforge.common.capabilities.CapabilityProvider: base for objects with capabilities.
package net.minecraftforge.common.capabilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

/**
 * Gathers providers by posting {@link AttachCapabilitiesEvent} on the FORGE bus ({@link #gatherCapabilities()})
 * and answers {@link #getCapability} from them, in attach order.
 */
public class CapabilityProvider<B extends ICapabilityProvider> implements ICapabilityProvider {
    private final Class<B> baseClass;
    private final Map<ResourceLocation, ICapabilityProvider> providers = new LinkedHashMap<>();
    private final List<Runnable> invalidationListeners = new ArrayList<>();
    private boolean valid = true;

    protected CapabilityProvider(Class<B> baseClass) {
        this.baseClass = baseClass;
    }

    @SuppressWarnings("unchecked")
    protected final void gatherCapabilities() {
        AttachCapabilitiesEvent<B> event = new AttachCapabilitiesEvent<>(baseClass, (B) this);
        MinecraftForge.EVENT_BUS.post(event);
        providers.putAll(event.getCapabilities());
        invalidationListeners.addAll(event.getListeners());
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (!valid) return LazyOptional.empty();
        for (ICapabilityProvider p : providers.values()) {
            LazyOptional<T> ret = p.getCapability(cap, side);
            if (ret != null && ret.isPresent()) return ret;
        }
        return LazyOptional.empty();
    }

    public void invalidateCaps() {
        valid = false;
        // AttachCapabilitiesEvent here has no addListener, so this list stays empty and nothing
        // runs; in Forge, listeners added while attaching run on invalidation.
        invalidationListeners.forEach(Runnable::run);
    }

    public void reviveCaps() {
        valid = true;
    }
}
