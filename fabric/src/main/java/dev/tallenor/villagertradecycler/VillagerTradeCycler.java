/*
 * Handles a client request to replace the trades of a villager whose trading screen is open, on
 * the server. Initialization loads the config and registers the serverbound reroll payload. It
 * records the villager each player last clicked with the main hand, by entity id, and on
 * disconnect drops that record and the player's rate-limiter state. A request must pass several
 * guards: a matching open merchant menu, the rate limit, a tracked villager that matches the
 * payload, is still trading with the player and is in range, and the lock check. Offers are then
 * generated on throwaway villagers, the real villager is reset to level 1 with zero xp, and both
 * the open menu and the client are resynced.
 */
package dev.tallenor.villagertradecycler;

import dev.tallenor.villagertradecycler.network.RerollTradesPayload;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffers;

public final class VillagerTradeCycler implements ModInitializer {
	/**
	 * Upper bound on throwaway villagers built per request while searching for offers that differ
	 * from the current ones.
	 */
	private static final int MAX_REROLL_ATTEMPTS = 8;
	/**
	 * Player UUID to villager entity id, one entry per player, so a later click overwrites the
	 * earlier one; filled by the use-entity callback, read by resolveTrackedVillager and cleared
	 * on disconnect.
	 */
	private static final Map<UUID, Integer> LAST_INTERACTED_VILLAGER = new ConcurrentHashMap<>();
	private static final RerollRateLimiter REROLL_RATE_LIMITER = new RerollRateLimiter();
	/**
	 * Null until onInitialize or getConfig loads it; canBypassLock and getRequestCooldownTicks
	 * treat null as bypass off and the default cooldown.
	 */
	private static VillagerTradeCyclerConfig CONFIG;

	@Override
	public void onInitialize() {
		CONFIG = VillagerTradeCyclerConfig.load();

		PayloadTypeRegistry.serverboundPlay().register(RerollTradesPayload.TYPE, RerollTradesPayload.CODEC);
		ServerPlayNetworking.registerGlobalReceiver(RerollTradesPayload.TYPE, (payload, context) -> {
			var player = context.player();
			// The packet handler only queues the work with server.execute, so entity and menu
			// changes run on the server thread.
			context.server().execute(() -> rerollActiveVillagerTrades(player, payload));
		});
		UseEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
			// Only server-side main-hand clicks are recorded, and returning PASS leaves the normal
			// interaction, such as opening the trade screen, untouched.
			if (!level.isClientSide() && hand == InteractionHand.MAIN_HAND && entity instanceof Villager villager) {
				LAST_INTERACTED_VILLAGER.put(player.getUUID(), villager.getId());
			}
			return InteractionResult.PASS;
		});
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			var playerUuid = handler.player.getUUID();
			LAST_INTERACTED_VILLAGER.remove(playerUuid);
			REROLL_RATE_LIMITER.clear(playerUuid);
		});
	}

	private static void rerollActiveVillagerTrades(ServerPlayer player, RerollTradesPayload payload) {
		if (!(player.containerMenu instanceof MerchantMenu merchantMenu)) {
			return;
		}

		// The payload must name the menu that is open right now and a non-negative entity id;
		// anything else is dropped silently.
		if (payload.containerId() != merchantMenu.containerId || payload.villagerEntityId() < 0) {
			return;
		}
		// The rate limit is checked before any entity lookup, using the game time in ticks and the
		// cooldown from config, or the default when config is absent.
		if (!REROLL_RATE_LIMITER.tryAcquire(player.getUUID(), player.level().getGameTime(), getRequestCooldownTicks())) {
			return;
		}

		var villager = resolveTrackedVillager(player);
		// The villager must match both the server's own record and the id the client sent, so a
		// client cannot name an arbitrary entity.
		if (villager == null || villager.getId() != payload.villagerEntityId()) {
			return;
		}
		if (!(player.level() instanceof ServerLevel serverLevel)) {
			return;
		}

		// Rerolling a locked villager needs an operator with opBypass enabled; everyone else gets
		// the message as an action-bar overlay.
		if (isTradeLocked(villager) && !canBypassLock(player)) {
			player.sendSystemMessage(Component.translatable("text.villagertradecycler.locked"), true);
			return;
		}

		// Keeps profession and type but forces level 1, so a level 3 villager gets novice-tier
		// trades.
		var rerollData = villager.getVillagerData().withLevel(1);
		// Copied before setOffers replaces the list, so the signature comparison sees the trades
		// as they were.
		var oldOffers = villager.getOffers().copy();
		var rerolledOffers = generateRerolledOffers(serverLevel, villager, rerollData, oldOffers);

		villager.setVillagerData(rerollData);
		villager.setVillagerXp(0);
		villager.setOffers(rerolledOffers);
		// Runs after the data and xp change, so the brain is rebuilt for the villager's new state.
		villager.refreshBrain(serverLevel);

		merchantMenu.setOffers(villager.getOffers());
		merchantMenu.setMerchantLevel(villager.getVillagerData().level());
		merchantMenu.setXp(villager.getVillagerXp());
		merchantMenu.setShowProgressBar(villager.showProgressBar());
		merchantMenu.setCanRestock(villager.canRestock());
		// The new list can be shorter than the old one, so the selection goes back to index 0
		// before the slots are refilled.
		merchantMenu.setSelectionHint(0);
		merchantMenu.tryMoveItems(0);
		merchantMenu.broadcastChanges();

		// The offers packet is sent explicitly so the client's open screen replaces its list,
		// level and xp display.
		player.sendMerchantOffers(
			merchantMenu.containerId,
			villager.getOffers(),
			merchantMenu.getTraderLevel(),
			merchantMenu.getTraderXp(),
			merchantMenu.showProgressBar(),
			merchantMenu.canRestock()
		);
	}

	/**
	 * Builds up to MAX_REROLL_ATTEMPTS throwaway villagers and returns the first offer list whose
	 * signature differs from the old one. For example, if attempt 0 repeats the old trades and
	 * attempt 1 does not, attempt 1 is returned. If all eight repeat, the first list is returned.
	 * If no villager can be created, an empty list is returned.
	 */
	private static MerchantOffers generateRerolledOffers(
		ServerLevel serverLevel,
		Villager sourceVillager,
		VillagerData rerollData,
		MerchantOffers oldOffers
	) {
		var oldSignature = offerSignature(oldOffers);
		MerchantOffers firstGenerated = null;

		for (var attempt = 0; attempt < MAX_REROLL_ATTEMPTS; attempt++) {
			var temporaryVillager = createTemporaryVillager(serverLevel, sourceVillager, rerollData);
			if (temporaryVillager == null) {
				break;
			}
			temporaryVillager.setVillagerData(rerollData);
			temporaryVillager.setVillagerXp(0);

			// Reading offers from the fresh villager makes it generate trades for rerollData; the
			// copy keeps them independent of that villager.
			var generatedOffers = temporaryVillager.getOffers().copy();
			if (firstGenerated == null) {
				firstGenerated = generatedOffers;
			}

			if (!offerSignature(generatedOffers).equals(oldSignature)) {
				return generatedOffers;
			}
		}

		return firstGenerated != null ? firstGenerated : new MerchantOffers();
	}

	/**
	 * The villager is built from the source's entity type with the LOAD spawn reason and
	 * positioned like the source. It is only used to generate offers and is not added to the level
	 * here.
	 */
	private static Villager createTemporaryVillager(ServerLevel serverLevel, Villager sourceVillager, VillagerData rerollData) {
		var created = sourceVillager.getType().create(serverLevel, EntitySpawnReason.LOAD);
		Villager temporaryVillager;
		if (created instanceof Villager sourceTypeVillager) {
			temporaryVillager = sourceTypeVillager;
		} else {
			// Fall back to a plain villager when the source type does not produce a Villager.
			temporaryVillager = new Villager(EntityType.VILLAGER, serverLevel, rerollData.type());
		}

		// Place the temporary villager at the source villager's position and rotation.
		temporaryVillager.snapTo(
			sourceVillager.getX(),
			sourceVillager.getY(),
			sourceVillager.getZ(),
			sourceVillager.getYRot(),
			sourceVillager.getXRot()
		);
		return temporaryVillager;
	}

	/**
	 * Two lists count as equal only if every offer's toString output matches in the same order,
	 * with '|' separating offers.
	 */
	private static String offerSignature(MerchantOffers offers) {
		var signature = new StringBuilder();
		for (var i = 0; i < offers.size(); i++) {
			signature.append(offers.get(i)).append('|');
		}
		return signature.toString();
	}

	/**
	 * Returns null unless the recorded id resolves in the player's level to a villager that is
	 * trading with this player and within range.
	 */
	private static Villager resolveTrackedVillager(ServerPlayer player) {
		var villagerEntityId = LAST_INTERACTED_VILLAGER.get(player.getUUID());
		if (villagerEntityId == null) {
			return null;
		}
		if (!(player.level() instanceof ServerLevel serverLevel)) {
			return null;
		}
		var entity = serverLevel.getEntity(villagerEntityId);
		if (!(entity instanceof Villager villager)) {
			return null;
		}
		if (villager.getTradingPlayer() != player) {
			return null;
		}
		// The limit is on squared distance, so 64.0 means 8 blocks.
		if (villager.distanceToSqr(player) > 64.0D) {
			return null;
		}
		return villager;
	}

	/**
	 * A villager counts as locked once it has any xp or any of its offers has been used at least
	 * once.
	 */
	private static boolean isTradeLocked(Villager villager) {
		if (villager.getVillagerXp() > 0) {
			return true;
		}
		var offers = villager.getOffers();
		for (var i = 0; i < offers.size(); i++) {
			if (offers.get(i).getUses() > 0) {
				return true;
			}
		}
		return false;
	}

	private static boolean canBypassLock(ServerPlayer player) {
		// All three conditions must hold; a missing config means no bypass.
		return CONFIG != null && CONFIG.opBypass && player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
	}

	private static int getRequestCooldownTicks() {
		if (CONFIG == null) {
			return VillagerTradeCyclerConfig.DEFAULT_REQUEST_COOLDOWN_TICKS;
		}

		return CONFIG.requestCooldownTicks;
	}

	/**
	 * Loads lazily so callers such as the config screen work even if onInitialize has not run yet.
	 */
	public static VillagerTradeCyclerConfig getConfig() {
		if (CONFIG == null) {
			CONFIG = VillagerTradeCyclerConfig.load();
		}
		return CONFIG;
	}

	/**
	 * Changes the shared config instance in place before saving it, so the next request already
	 * uses the new cooldown and bypass setting.
	 */
	public static void saveConfig(boolean opBypass, int requestCooldownTicks) {
		var config = getConfig();
		config.opBypass = opBypass;
		config.requestCooldownTicks = requestCooldownTicks;
		config.save();
	}
}
