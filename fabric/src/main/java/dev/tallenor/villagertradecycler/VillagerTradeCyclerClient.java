/*
 * Tracks, on the client, the entity id of the villager the local player last clicked with the main
 * hand. The id is held in a volatile static, exposed through getLastInteractedVillagerId, and
 * reset to -1 when the connection drops.
 */
package dev.tallenor.villagertradecycler;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.npc.villager.Villager;

public final class VillagerTradeCyclerClient implements ClientModInitializer {
	private static final int UNKNOWN_VILLAGER_ID = -1;
	/**
	 * Volatile because it is written by event callbacks and read by a static getter with no other
	 * synchronization.
	 */
	private static volatile int lastInteractedVillagerId = UNKNOWN_VILLAGER_ID;

	@Override
	public void onInitializeClient() {
		UseEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
			if (level.isClientSide() && hand == InteractionHand.MAIN_HAND && entity instanceof Villager villager) {
				lastInteractedVillagerId = villager.getId();
			}
			return InteractionResult.PASS;
		});
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> lastInteractedVillagerId = UNKNOWN_VILLAGER_ID);
	}

	public static int getLastInteractedVillagerId() {
		return lastInteractedVillagerId;
	}
}
