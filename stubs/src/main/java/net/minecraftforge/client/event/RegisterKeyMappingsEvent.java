// Stand-in for Forge 1.20.1's net.minecraftforge.client.event.RegisterKeyMappingsEvent: only the members this mod calls.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Mod-bus client event: the mod registers its key mappings; the host adds them to the options. */
public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping key) {
        // Only listed; Forge adds it to the game options.
        mappings.add(key);
    }

    /** The mappings registered so far, in order. */
    public List<KeyMapping> getMappings() {
        return Collections.unmodifiableList(mappings);
    }
}
