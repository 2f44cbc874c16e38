// Stand-in for Forge 1.20.1's net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent: mod-bus capability registration.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    public <T> void register(Class<T> type) {
        CapabilityManager.get(type.getName().replace('.', '/'), true);
    }
}
