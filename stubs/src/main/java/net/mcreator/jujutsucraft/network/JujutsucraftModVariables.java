// Stand-in for the base mod's net.mcreator.jujutsucraft.network.JujutsucraftModVariables: only the members this mod calls.
package net.mcreator.jujutsucraft.network;

import net.mcreator.jujutsucraft.JujutsucraftMod;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import java.util.Map;
import java.util.WeakHashMap;

/** The base mod's per-player and per-world variables. */
public class JujutsucraftModVariables {
    public static final Capability<PlayerVariables> PLAYER_VARIABLES_CAPABILITY = CapabilityManager.get(new CapabilityToken<PlayerVariables>() {
    });

    /** Attaches a fresh PlayerVariables to every player (this class is registered on the Forge bus by JujutsucraftMod). */
    @SubscribeEvent
    public static void attachPlayerVariables(AttachCapabilitiesEvent<Entity> event) {
        if (event.getObject() instanceof Player)
            event.addCapability(new ResourceLocation(JujutsucraftMod.MODID, "player_variables"), new PlayerVariablesProvider());
    }

    /** A respawned (or returning) player keeps the old player object's variables. */
    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        Player original = event.getOriginal();
        original.reviveCaps();
        PlayerVariables from = original.getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(new PlayerVariables());
        PlayerVariables to = event.getEntity().getCapability(PLAYER_VARIABLES_CAPABILITY, null).orElse(new PlayerVariables());
        PlayerVariablesSyncMessage.copy(from, to);
    }

    /** The client copy is brought up to date when the player logs in, respawns or changes dimension. */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        syncOf(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerRespawned(PlayerEvent.PlayerRespawnEvent event) {
        syncOf(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        syncOf(event.getEntity());
    }

    private static void syncOf(Player player) {
        player.getCapability(PLAYER_VARIABLES_CAPABILITY, null).ifPresent(v -> v.syncPlayerVariables(player));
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

    /** The variables the mod reads and writes; defaults are the plain zero values. */
    public static class PlayerVariables {
        public double PlayerCursePower = 0;
        public double PlayerCursePowerChange = 0;
        public double PlayerCursePowerFormer = 0;
        public double PlayerCursePowerMAX = 0;
        public double PlayerCurseTechnique = 0;
        public double PlayerCurseTechnique2 = 0;
        public double PlayerLevel = 0;
        public double PlayerSelectCurseTechnique = 0;
        public double PlayerSelectCurseTechniqueCost = 0;
        public double PlayerSelectCurseTechniqueCostOrgin = 0;
        public String PlayerSelectCurseTechniqueName = "";
        public boolean PhysicalAttack = false;
        public boolean SecondTechnique = false;
        public boolean noChangeTechnique = false;

        /** Sends these values to the client copy of the player. */
        public void syncPlayerVariables(Entity entity) {
            PlayerVariablesSyncMessage.send(entity, this);
        }
    }

    /** World-wide variables: one set per server (and one client copy). */
    public static class MapVariables {
        private static final Map<Object, MapVariables> BY_SERVER = new WeakHashMap<>();
        private static final MapVariables CLIENT = new MapVariables();

        public double DomainExpansionRadius = 0;

        /**
         * In this stub the values live only in memory, one set per running server, and are lost
         * when it stops, unlike the base mod, whose map variables are saved with the world.
         */
        public static MapVariables get(LevelAccessor world) {
            if (world instanceof net.minecraft.server.level.ServerLevel level && level.m_7654_() != null) {
                synchronized (BY_SERVER) {
                    return BY_SERVER.computeIfAbsent(level.m_7654_(), k -> new MapVariables());
                }
            }
            return CLIENT;
        }

        /** Sends the world variables to the clients: the client copy takes the server's values. */
        public void syncData(LevelAccessor world) {
            // Sending here only copies the radius into the shared client object; no packet is
            // sent.
            if (world instanceof net.minecraft.server.level.ServerLevel && this != CLIENT)
                CLIENT.DomainExpansionRadius = this.DomainExpansionRadius;
        }
    }
}
