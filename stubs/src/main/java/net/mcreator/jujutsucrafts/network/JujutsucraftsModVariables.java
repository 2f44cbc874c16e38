// Stand-in for the base mod's net.mcreator.jujutsucrafts.network.JujutsucraftsModVariables: only the members this mod calls.
package net.mcreator.jujutsucrafts.network;

import net.mcreator.jujutsucrafts.JujutsucraftsMod;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** The second base mod's per-player variables. */
public class JujutsucraftsModVariables {
    public static final Capability<PlayerVariables> PLAYER_VARIABLES_CAPABILITY = CapabilityManager.get(new CapabilityToken<PlayerVariables>() {
    });

    /** Attaches a fresh PlayerVariables to every player (this class is registered on the Forge bus by JujutsucraftsMod). */
    @SubscribeEvent
    public static void attachPlayerVariables(AttachCapabilitiesEvent<Entity> event) {
        if (event.getObject() instanceof Player)
            event.addCapability(new ResourceLocation(JujutsucraftsMod.MODID, "player_variables"), new PlayerVariablesProvider());
    }

    /** A respawned (or returning) player keeps the old player object's variables. */
    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        Player original = event.getOriginal();
        original.reviveCaps();
        PlayerVariables from = original.getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(new PlayerVariables());
        event.getEntity().getCapability(PLAYER_VARIABLES_CAPABILITY, null).ifPresent(to -> to.CursedTechniqueKenjaku = from.CursedTechniqueKenjaku);
    }

    /** Holds one player's variables and answers the capability with them. */
    public static class PlayerVariablesProvider implements ICapabilityProvider {
        private final PlayerVariables playerVariables = new PlayerVariables();
        private final LazyOptional<PlayerVariables> instance = LazyOptional.of(() -> playerVariables);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            return cap == PLAYER_VARIABLES_CAPABILITY ? instance.cast() : LazyOptional.empty();
        }
    }

    public static class PlayerVariables {
        public String CursedTechniqueKenjaku = "";
    }
}
