// Stand-in for Forge 1.20.1's net.minecraftforge.fml.event.IModBusEvent: marks events fired on the mod bus.
package net.minecraftforge.fml.event;

public interface IModBusEvent {
}
