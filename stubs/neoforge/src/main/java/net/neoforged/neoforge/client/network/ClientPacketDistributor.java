// Stand-in for NeoForge's ClientPacketDistributor: sends a payload from the client to the server it is connected to.
package net.neoforged.neoforge.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload) {
        NetworkRegistry.handleModdedPayload(Minecraft.getInstance().getConnection().remote.player, payload);
    }
}
