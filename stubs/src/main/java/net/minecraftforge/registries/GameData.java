// Stand-in for Forge 1.20.1's net.minecraftforge.registries.GameData: the host's part of firing registry events.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.IEventBus;

public class GameData {
    /** Posts one {@link RegisterEvent} per registry on the given (mod) bus, in the game's registry order. */
    public static void postRegisterEvents(IEventBus modBus) {
        for (IForgeRegistry<?> registry : ForgeRegistries.all()) {
            modBus.post(new RegisterEvent(registry));
        }
    }
}
