// Stand-in for NeoForge's NetworkRegistry: the payloads the server registered, sent over the in-memory connection and
// handled on the server thread at its next tick.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class NetworkRegistry {
    private static final Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ?>> CODECS = new ConcurrentHashMap<>();
    private static final Map<Identifier, BiConsumer<?, IPayloadContext>> HANDLERS = new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    public static void setup(IEventBus... modBuses) {
        CODECS.clear();
        HANDLERS.clear();
        for (IEventBus modBus : modBuses) {
            modBus.post(new RegisterPayloadHandlersEvent());
        }
    }

    static void register(Identifier id, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, BiConsumer<?, IPayloadContext> handler) {
        CODECS.put(id, codec);
        HANDLERS.put(id, handler);
    }

    /**
     * The connection is ignored: any registered id counts as a channel, with no per-connection
     * negotiation.
     */
    public static boolean hasChannel(ClientPacketListener connection, Identifier id) {
        return HANDLERS.containsKey(id);
    }

    @SuppressWarnings("unchecked")
    public static void handleModdedPayload(ServerPlayer player, CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) CODECS.get(id);
        BiConsumer<CustomPacketPayload, IPayloadContext> handler = (BiConsumer<CustomPacketPayload, IPayloadContext>) HANDLERS.get(id);
        // A payload whose id has no handler is dropped without error.
        if (handler == null) {
            return;
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        codec.encode(buffer, payload);
        CustomPacketPayload received = codec.decode(buffer);
        ServerLevel level = player.level();
        // The context gives only the sending player.
        level.getServer().execute(() -> handler.accept(received, () -> player));
    }
}
