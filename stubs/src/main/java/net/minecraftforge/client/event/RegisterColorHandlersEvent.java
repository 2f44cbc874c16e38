// Stand-in for Forge 1.20.1's net.minecraftforge.client.event.RegisterColorHandlersEvent: only the members this mod calls.
package net.minecraftforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.color.block.BlockColor;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    /** Mod-bus client event: the mod gives the tint function of its blocks. */
    public static class Block extends RegisterColorHandlersEvent {
        private final Map<net.minecraft.world.level.block.Block, BlockColor> colors = new LinkedHashMap<>();

        public void register(BlockColor color, net.minecraft.world.level.block.Block... blocks) {
            // Only recorded; Forge passes the tint to the game's BlockColors.
            for (net.minecraft.world.level.block.Block b : blocks) colors.put(b, color);
        }

        /** Tint functions registered so far, by block. */
        public Map<net.minecraft.world.level.block.Block, BlockColor> getColors() {
            return Collections.unmodifiableMap(colors);
        }
    }
}
