// Stand-in for the base mod's net.mcreator.jujutsucraft.network.PlayerVariablesSyncMessage: the packet that carries a player's variables to the client copy.
package net.mcreator.jujutsucraft.network;

import net.mcreator.jujutsucraft.JujutsucraftMod;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import java.util.function.Supplier;

public class PlayerVariablesSyncMessage {
    private final PlayerVariables data;

    public PlayerVariablesSyncMessage(PlayerVariables data) {
        this.data = data;
    }

    public PlayerVariablesSyncMessage(FriendlyByteBuf buf) {
        this.data = new PlayerVariables();
        data.PlayerCursePower = buf.readDouble();
        data.PlayerCursePowerChange = buf.readDouble();
        data.PlayerCursePowerFormer = buf.readDouble();
        data.PlayerCursePowerMAX = buf.readDouble();
        data.PlayerCurseTechnique = buf.readDouble();
        data.PlayerCurseTechnique2 = buf.readDouble();
        data.PlayerLevel = buf.readDouble();
        data.PlayerSelectCurseTechnique = buf.readDouble();
        data.PlayerSelectCurseTechniqueCost = buf.readDouble();
        data.PlayerSelectCurseTechniqueCostOrgin = buf.readDouble();
        data.PlayerSelectCurseTechniqueName = buf.m_130277_();
        data.PhysicalAttack = buf.readBoolean();
        data.SecondTechnique = buf.readBoolean();
        data.noChangeTechnique = buf.readBoolean();
    }

    /**
     * This stub writes the fields one by one, in the same order its FriendlyByteBuf constructor
     * reads them back. The base mod's message instead writes the player variables as one NBT
     * compound tag, so the two byte layouts differ.
     */
    public static void buffer(PlayerVariablesSyncMessage message, FriendlyByteBuf buf) {
        PlayerVariables d = message.data;
        buf.writeDouble(d.PlayerCursePower);
        buf.writeDouble(d.PlayerCursePowerChange);
        buf.writeDouble(d.PlayerCursePowerFormer);
        buf.writeDouble(d.PlayerCursePowerMAX);
        buf.writeDouble(d.PlayerCurseTechnique);
        buf.writeDouble(d.PlayerCurseTechnique2);
        buf.writeDouble(d.PlayerLevel);
        buf.writeDouble(d.PlayerSelectCurseTechnique);
        buf.writeDouble(d.PlayerSelectCurseTechniqueCost);
        buf.writeDouble(d.PlayerSelectCurseTechniqueCostOrgin);
        buf.m_130070_(d.PlayerSelectCurseTechniqueName);
        buf.writeBoolean(d.PhysicalAttack);
        buf.writeBoolean(d.SecondTechnique);
        buf.writeBoolean(d.noChangeTechnique);
    }

    /** On the client: the local player's variables take the received values. */
    public static void handler(PlayerVariablesSyncMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The base mod's handler copies the values only when the packet arrives on the client
        // side. This stub does not check the context's direction before it copies them into the
        // local player's variables.
        context.enqueueWork(() -> {
            Entity player = Minecraft.m_91087_().f_91074_;
            if (player == null) return;
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(v -> copy(message.data, v));
        });
        context.setPacketHandled(true);
    }

    /** Copies every variable. */
    static void copy(PlayerVariables from, PlayerVariables to) {
        if (from == to) return;
        to.PlayerCursePower = from.PlayerCursePower;
        to.PlayerCursePowerChange = from.PlayerCursePowerChange;
        to.PlayerCursePowerFormer = from.PlayerCursePowerFormer;
        to.PlayerCursePowerMAX = from.PlayerCursePowerMAX;
        to.PlayerCurseTechnique = from.PlayerCurseTechnique;
        to.PlayerCurseTechnique2 = from.PlayerCurseTechnique2;
        to.PlayerLevel = from.PlayerLevel;
        to.PlayerSelectCurseTechnique = from.PlayerSelectCurseTechnique;
        to.PlayerSelectCurseTechniqueCost = from.PlayerSelectCurseTechniqueCost;
        to.PlayerSelectCurseTechniqueCostOrgin = from.PlayerSelectCurseTechniqueCostOrgin;
        to.PlayerSelectCurseTechniqueName = from.PlayerSelectCurseTechniqueName;
        to.PhysicalAttack = from.PhysicalAttack;
        to.SecondTechnique = from.SecondTechnique;
        to.noChangeTechnique = from.noChangeTechnique;
    }

    /** Server side: sends the variables to that player's client. */
    static void send(Entity entity, PlayerVariables vars) {
        if (entity instanceof ServerPlayer serverPlayer)
            JujutsucraftMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> serverPlayer), new PlayerVariablesSyncMessage(vars));
    }
}
