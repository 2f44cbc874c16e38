// Stand-in for Forge 1.20.1's net.minecraftforge.eventbus.api.EventPriority: only the members this mod calls.
package net.minecraftforge.eventbus.api;

/** Listener order: HIGHEST runs first, LOWEST last. */
public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
