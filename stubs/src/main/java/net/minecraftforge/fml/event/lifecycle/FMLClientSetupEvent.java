// Stand-in for Forge 1.20.1's net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent: only the members this mod calls.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
