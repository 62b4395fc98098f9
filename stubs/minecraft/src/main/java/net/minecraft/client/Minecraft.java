// Stand-in for Minecraft's client: its player, level and connection, the open screen and the last overlay message.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Minecraft {
    /**
     * Minecraft takes the GUI size from the window and GUI scale; here every screen gets a fixed
     * 427 by 240.
     */
    private static final int GUI_WIDTH = 427;
    private static final int GUI_HEIGHT = 240;
    private static Minecraft instance;
    public final Font font = new Font();
    public final Level level = new Level(true);
    public final Player player;
    public Screen screen;
    public Component overlayMessage;
    private final ClientPacketListener connection;

    public Minecraft(ServerPlayer serverPlayer) {
        instance = this;
        player = new Player(level, serverPlayer.getScoreboardName());
        connection = new ClientPacketListener(serverPlayer.connection);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }
}
