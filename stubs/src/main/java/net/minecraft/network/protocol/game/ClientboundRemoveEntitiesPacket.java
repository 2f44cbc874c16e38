// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket: only the members this mod calls.
package net.minecraft.network.protocol.game;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import net.minecraft.network.protocol.Packet;

public class ClientboundRemoveEntitiesPacket implements Packet<ClientGamePacketListener> {
    private final List<Integer> entityIds;

    public ClientboundRemoveEntitiesPacket(int... ids) {
        this.entityIds = Arrays.stream(ids).boxed().collect(Collectors.toUnmodifiableList());
    }

}
