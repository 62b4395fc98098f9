/*
 * Declares a field-less network payload keyed by the villagertradecycler:reroll_trades identifier,
 * with a unit codec that writes no bytes and decodes to a fresh instance.
 */
package dev.tallenor.villagertradecycler.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RerollTradesPayload() implements CustomPacketPayload {
    /**
     * One static Type shared by every instance, so all of them report the same identifier.
     */
    public static final Type<RerollTradesPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath(
                    "villagertradecycler", "reroll_trades"));

    // Пустой payload — просто пакет-триггер
    public static final StreamCodec<RegistryFriendlyByteBuf, RerollTradesPayload> CODEC =
            StreamCodec.unit(new RerollTradesPayload());

    @Override
    public Type<RerollTradesPayload> type() {
        // Returns the shared constant rather than building a new Type per call.
        return TYPE;
    }
}
