// Stand-in for Forge 1.20.1's net.minecraftforge.network.NetworkHooks: only the members this mod calls.
package net.minecraftforge.network;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkHooks {
    private static int containerCounter;
    private static AbstractContainerMenu lastServerMenu;

    /**
     * Opens a menu for a player. Server side: the menu is made from the provider now. Client side (same JVM, when
     * the player is the local one), when the client next handles packets ({@link PacketQueue}): the extra data the
     * writer put into a real buffer is read back by the menu type's factory, and the screen registered for the type
     * in MenuScreens becomes the client's screen.
     */
    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier,
            Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.m_9236_().f_46443_) return;
        // One counter is shared by all players, unlike the game's per-player counter; ids run 1 to
        // 100, then wrap to 1.
        int windowId = containerCounter = containerCounter % 100 + 1;
        FriendlyByteBuf extraData = new FriendlyByteBuf();
        extraDataWriter.accept(extraData);
        AbstractContainerMenu serverMenu = containerSupplier.m_7208_(windowId, player.m_150109_(), player);
        if (serverMenu == null) return;
        // Unlike Forge, this does not set the menu as the player's open menu.
        lastServerMenu = serverMenu;
        ServerPlayer local = SimpleChannel.getLocalPlayer();
        if (FMLEnvironment.dist == Dist.CLIENT && (local == null || local == player)) {
            MenuType<?> type = serverMenu.m_6772_();
            byte[] sent = extraData.array();
            PacketQueue.enqueue(LogicalSide.CLIENT, () -> openOnClient(type, windowId, containerSupplier, sent));
        }
    }

    private static void openOnClient(MenuType<?> type, int windowId, MenuProvider provider, byte[] sent) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer clientPlayer = mc == null ? null : mc.f_91074_;
        if (clientPlayer == null || type == null) return;
        AbstractContainerMenu clientMenu = type.create(windowId, clientPlayer.m_150109_(), new FriendlyByteBuf(sent));
        Screen screen = MenuScreens.createScreen(type, clientMenu, clientPlayer.m_150109_(), provider.m_5446_());
        if (screen != null) mc.m_91152_(screen);
    }

    /** The server-side menu made by the last {@link #openScreen} call, or null. */
    public static AbstractContainerMenu getLastServerMenu() {
        return lastServerMenu;
    }
}
