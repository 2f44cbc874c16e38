// Stand-in for the base mod's net.mcreator.jujutsucraft.JujutsucraftMod: only the members this mod calls.
package net.mcreator.jujutsucraft;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModBlocks;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.init.JujutsucraftModSounds;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.network.PlayerVariablesSyncMessage;
import net.mcreator.jujutsucraft.network.SelectTechnique2ButtonMessage;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/** The base mod (modid "jujutsucraft"): its registers and its packet channel. */
public class JujutsucraftMod {
    public static final String MODID = "jujutsucraft";
    private static final String PROTOCOL_VERSION = "1";
    public static final SimpleChannel PACKET_HANDLER = NetworkRegistry.newSimpleChannel(new ResourceLocation(MODID, MODID),
            () -> PROTOCOL_VERSION, PROTOCOL_VERSION::equals, PROTOCOL_VERSION::equals);
    private static int messageID = 0;

    /** Constructed by the loader with the mod bus, as Forge constructs a mod: attaches the registers and listeners. */
    public JujutsucraftMod(IEventBus modBus) {
        JujutsucraftModSounds.REGISTRY.register(modBus);
        JujutsucraftModBlocks.REGISTRY.register(modBus);
        JujutsucraftModItems.REGISTRY.register(modBus);
        JujutsucraftModEntities.REGISTRY.register(modBus);
        JujutsucraftModMobEffects.REGISTRY.register(modBus);
        JujutsucraftModParticleTypes.REGISTRY.register(modBus);
        JujutsucraftModAttributes.REGISTRY.register(modBus);
        modBus.register(JujutsucraftModEntities.class);
        MinecraftForge.EVENT_BUS.register(JujutsucraftModVariables.class);
        // The base mod's data-driven damage type that the mod looks up by id.
        ResourceLocation damageCurse = new ResourceLocation(MODID, "damage_curse");
        if (!BuiltInRegistries.DAMAGE_TYPE.containsKey(damageCurse))
            BuiltInRegistries.DAMAGE_TYPE.register(damageCurse, new DamageType("damage_curse", 0.0f));
        // The base mod's data-pack dimension that the mod travels to.
        MinecraftServer.registerDimension(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(MODID, "cursed_spirit_manipulation_dimension")));
        if (messageID == 0) { // the channel is static: its messages are registered once per JVM
            PACKET_HANDLER.registerMessage(messageID++, PlayerVariablesSyncMessage.class, PlayerVariablesSyncMessage::buffer,
                    PlayerVariablesSyncMessage::new, PlayerVariablesSyncMessage::handler);
            PACKET_HANDLER.registerMessage(messageID++, SelectTechnique2ButtonMessage.class, SelectTechnique2ButtonMessage::buffer,
                    SelectTechnique2ButtonMessage::new, SelectTechnique2ButtonMessage::handler);
        }
    }
}
