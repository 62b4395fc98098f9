// Stand-in for Minecraft's ServerPlayer: the server's player, whose packets go to the one client of this stand-in.
package net.minecraft.server.level;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffers;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    public PermissionSet permissions = new PermissionSet(Set.of());
    private int containerCounter;

    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
    }

    public PermissionSet permissions() {
        return permissions;
    }

    /**
     * The overlay flag is ignored: the message always goes to the client's overlay field, whereas
     * Minecraft puts a non-overlay message in chat.
     */
    public void sendSystemMessage(Component message, boolean overlay) {
        Minecraft.getInstance().overlayMessage = message;
    }

    public int openMerchantMenu(Component title) {
        // The counter climbs without the wrap back to 1 after 100 that Minecraft's container ids
        // have.
        containerMenu = new MerchantMenu(++containerCounter);
        Player clientPlayer = Minecraft.getInstance().player;
        MerchantMenu clientMenu = new MerchantMenu(containerCounter);
        clientPlayer.containerMenu = clientMenu;
        Minecraft.getInstance().setScreen(MenuScreens.create(clientMenu, clientPlayer.getInventory(), title));
        return containerCounter;
    }

    public void sendMerchantOffers(int containerId, MerchantOffers offers, int level, int xp, boolean showProgressBar, boolean canRestock) {
        if (Minecraft.getInstance().player.containerMenu instanceof MerchantMenu menu && menu.containerId == containerId) {
            menu.setOffers(offers.copy());
            menu.setMerchantLevel(level);
            menu.setXp(xp);
            menu.setShowProgressBar(showProgressBar);
            menu.setCanRestock(canRestock);
        }
    }
}
