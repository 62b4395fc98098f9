// Stand-in for Minecraft's ClientPacketListener: the client's end of its in-memory connection to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ClientPacketListener {
    public final ServerGamePacketListenerImpl remote;

    public ClientPacketListener(ServerGamePacketListenerImpl remote) {
        this.remote = remote;
    }
}
