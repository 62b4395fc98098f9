// Stand-in for Minecraft's AbstractContainerMenu: a menu with the id that client and server share.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
    public final int containerId;

    public AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    /**
     * Empty here; Minecraft's menu sends changed slots to the client.
     */
    public void broadcastChanges() {
    }
}
