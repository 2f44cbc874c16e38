// Stand-in for the base mod's net.mcreator.jujutsucrafts.JujutsucraftsMod (the second base-mod jar, modid "jujutsucrafts"): its registers and listeners.
package net.mcreator.jujutsucrafts;

import net.mcreator.jujutsucrafts.init.JujutsucraftsModAttributes;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModBlocks;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModEntities;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModItems;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModMobEffects;
import net.mcreator.jujutsucrafts.init.JujutsucraftsModParticleTypes;
import net.mcreator.jujutsucrafts.network.JujutsucraftsModVariables;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;

public class JujutsucraftsMod {
    public static final String MODID = "jujutsucrafts";

    /** Constructed by the loader with the mod bus, as Forge constructs a mod: attaches the registers and listeners. */
    public JujutsucraftsMod(IEventBus modBus) {
        JujutsucraftsModBlocks.REGISTRY.register(modBus);
        JujutsucraftsModItems.REGISTRY.register(modBus);
        JujutsucraftsModEntities.REGISTRY.register(modBus);
        JujutsucraftsModMobEffects.REGISTRY.register(modBus);
        JujutsucraftsModParticleTypes.REGISTRY.register(modBus);
        JujutsucraftsModAttributes.REGISTRY.register(modBus);
        modBus.register(JujutsucraftsModEntities.class);
        MinecraftForge.EVENT_BUS.register(JujutsucraftsModVariables.class);
    }
}
