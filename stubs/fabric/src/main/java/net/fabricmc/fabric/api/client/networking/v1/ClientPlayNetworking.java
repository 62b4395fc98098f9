// Stand-in for Fabric API's ClientPlayNetworking: encodes a payload with its registered codec and hands it to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return ServerPlayNetworking.getGlobalReceivers().contains(type.id());
    }

    public static void send(CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        PayloadTypeRegistry.serverboundPlay().codec(payload.type().id()).encode(buffer, payload);
        // The payload is handed straight to the server receiver in this thread. Fabric API sends
        // it as a packet over the connection instead.
        ServerPlayNetworking.receive(Minecraft.getInstance().getConnection().remote.player, payload.type().id(), buffer);
    }
}
