/*
 * Defines the client-to-server message holding a menu container id and a villager entity id,
 * identified on the wire by the villagertradecycler:reroll_trades type.
 */
package dev.tallenor.villagertradecycler.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record RerollTradesPayload(int containerId, int villagerEntityId) implements CustomPacketPayload {
    public static final Type<RerollTradesPayload> TYPE = new Type<>(
        Identifier.fromNamespaceAndPath("villagertradecycler", "reroll_trades")
    );

    /**
     * Fields are written and read in this order: containerId with the container-id codec, then
     * villagerEntityId as a VarInt; sender and receiver must share this codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RerollTradesPayload> CODEC = StreamCodec.composite(
        ByteBufCodecs.CONTAINER_ID,
        RerollTradesPayload::containerId,
        ByteBufCodecs.VAR_INT,
        RerollTradesPayload::villagerEntityId,
        RerollTradesPayload::new
    );

    @Override
    public Type<RerollTradesPayload> type() {
        return TYPE;
    }
}
