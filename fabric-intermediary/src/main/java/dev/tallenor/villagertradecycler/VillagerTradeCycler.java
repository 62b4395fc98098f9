/*
 * Lets a player rebuild the offers of the villager whose merchant menu they have open, when the
 * client sends a RerollTradesPayload. A use-entity hook stores the entity id of the villager each
 * player last used. The payload handler looks up that id, checks the open menu, the rate limiter,
 * the tracked villager and the trade lock in that order, then builds new offers and pushes them
 * into the open menu. Per-player entries in the map and the rate limiter are dropped on
 * disconnect. The config is loaded at init, and the static accessors can load it lazily or save
 * it.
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
import net.minecraft.class_12099;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1728;
import net.minecraft.class_1916;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3850;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VillagerTradeCycler implements ModInitializer {
	private static final Logger LOGGER = LoggerFactory.getLogger(VillagerTradeCycler.class);

	/**
	 * Maps player UUID to villager entity id; a reroll only resolves after the player has used a
	 * villager during this connection.
	 */
	private static final Map<UUID, Integer> LAST_INTERACTED_VILLAGER = new ConcurrentHashMap<>();
	private static final RerollRateLimiter REROLL_RATE_LIMITER = new RerollRateLimiter();

	/**
	 * Stays null until onInitialize or getConfig sets it; getCooldownTicks and canBypassLock then
	 * fall back to the default cooldown and to no bypass.
	 */
	private static VillagerTradeCyclerConfig CONFIG;

	@Override
	public void onInitialize() {
		CONFIG = VillagerTradeCyclerConfig.load();

		PayloadTypeRegistry.playC2S().register(RerollTradesPayload.TYPE, RerollTradesPayload.CODEC);
		// The payload handler only schedules work on the server thread, so the entity and menu
		// changes run on the thread that ticks them.
		ServerPlayNetworking.registerGlobalReceiver(RerollTradesPayload.TYPE, (payload, context) ->
			context.server().execute(() -> {
				var player = context.player();

				try {
					rerollActiveVillagerTrades(player);
				} catch (Exception exception) {
					LOGGER.error("Trade reroll failed for player {}", player.method_5820(), exception);
					player.method_43502(class_2561.method_43471("text.villagertradecycler.failed"), true);
				}
			})
		);

		// Remembers which villager each player last opened, since the merchant menu doesn't expose it
		UseEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
			// Each matching interaction overwrites the player's entry, so only the most recent
			// villager counts; the same result value is returned in every case.
			if (!level.method_8608() && hand == class_1268.field_5808 && entity instanceof class_1646 villager) {
				LAST_INTERACTED_VILLAGER.put(player.method_5667(), villager.method_5628());
			}

			return class_1269.field_5811;
		});

		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			// Clears both per-player stores so entries don't outlive the connection.
			UUID playerUuid = handler.field_14140.method_5667();
			LAST_INTERACTED_VILLAGER.remove(playerUuid);
			REROLL_RATE_LIMITER.clear(playerUuid);
		});
	}

	private static void rerollActiveVillagerTrades(class_3222 player) {
		// The guards run in a fixed order: the open menu must be a merchant menu, then the rate
		// limiter must allow the request, then the tracked villager must resolve, then the lock
		// must not apply.
		if (!(player.field_7512 instanceof class_1728 merchantMenu)) {
			return;
		}

		if (!REROLL_RATE_LIMITER.tryAcquire(player.method_5667(), player.method_51469().method_75260(), getCooldownTicks())) {
			return;
		}

		class_1646 villager = resolveTrackedVillager(player);
		if (villager == null) {
			return;
		}

		// A locked villager is refused unless bypass is enabled in the config and the player holds
		// the permission.
		if (isTradeLocked(villager) && !canBypassLock(player)) {
			player.method_43502(class_2561.method_43471("text.villagertradecycler.locked"), true);
			return;
		}

		class_3218 serverLevel = player.method_51469();
		// The data derived with argument 1 serves twice: it generates the new offers and then
		// replaces the villager's own data.
		class_3850 rerollData = villager.method_7231().method_16920(1);
		class_1916 rerolledOffers = generateRerolledOffers(serverLevel, villager, rerollData, villager.method_8264().method_53882());

		villager.method_7195(rerollData);
		villager.method_19625(0);
		villager.method_16917(rerolledOffers);
		villager.method_19179(serverLevel);

		// Without this step the already open menu keeps showing its earlier offers and values.
		syncMerchantMenu(player, merchantMenu, villager);
	}

	// Builds offers on throwaway villagers until they differ from the old ones, falling back to the first attempt
	private static class_1916 generateRerolledOffers(
		class_3218 level,
		class_1646 source,
		class_3850 data,
		class_1916 oldOffers
	) {
		// Offers are compared by offerSignature strings, so lists whose offers print identically
		// count as unchanged. With MAX_REROLL_ATTEMPTS at 8, if all eight attempts match the old
		// signature, the first attempt's list is returned. The empty list is returned only if the
		// loop runs zero times.
		String oldSignature = offerSignature(oldOffers);
		class_1916 firstGenerated = null;

		for (int attempt = 0; attempt < MAX_REROLL_ATTEMPTS; attempt += 1) {
			// Each attempt uses a fresh villager at the source's position and rotation; this
			// method never adds it to the level.
			class_1646 temporary = new class_1646(class_1299.field_6077, level);
			temporary.method_5808(
				source.method_23317(),
				source.method_23318(),
				source.method_23321(),
				source.method_36454(),
				source.method_36455()
			);
			temporary.method_7195(data);
			temporary.method_19625(0);

			class_1916 generated = temporary.method_8264().method_53882();
			if (firstGenerated == null) {
				firstGenerated = generated;
			}

			if (!offerSignature(generated).equals(oldSignature)) {
				return generated;
			}
		}

		return firstGenerated != null ? firstGenerated : new class_1916();
	}

	private static void syncMerchantMenu(class_3222 player, class_1728 menu, class_1646 villager) {
		// The menu is given the villager's offers and the value from method_19269, two menu values
		// are reset to 0, and the container id and villager values are then sent to the player.
		menu.method_17437(villager.method_8264());
		menu.method_19255(villager.method_19269());
		menu.method_7650(0);
		menu.method_20215(0);
		menu.method_7623();

		player.method_17354(
			menu.field_7763,
			villager.method_8264(),
			villager.method_7231().comp_3522(),
			villager.method_19269(),
			villager.method_19270(),
			villager.method_20708()
		);
	}

	private static String offerSignature(class_1916 offers) {
		// Appends each offer's string form followed by '|', so two lists match only when every
		// offer prints the same, in the same order.
		StringBuilder signature = new StringBuilder();

		for (int i = 0; i < offers.size(); i += 1) {
			signature.append(offers.get(i)).append('|');
		}

		return signature.toString();
	}

	private static class_1646 resolveTrackedVillager(class_3222 player) {
		// Returns null when there is no entry, when the id no longer names a villager in the
		// player's level, when the villager's trading player is a different object from this
		// player, or when method_5858 gives more than 64.0.
		Integer entityId = LAST_INTERACTED_VILLAGER.get(player.method_5667());
		if (entityId == null || !(player.method_51469() instanceof class_3218 serverLevel)) {
			return null;
		}

		if (!(serverLevel.method_8469(entityId) instanceof class_1646 villager)) {
			return null;
		}

		class_1657 tradingPlayer = villager.method_8257();
		if (tradingPlayer != player || villager.method_5858(player) > 64.0) {
			return null;
		}

		return villager;
	}

	// A villager that has gained experience or had any offer used can no longer be rerolled
	private static boolean isTradeLocked(class_1646 villager) {
		// The value check runs first; after that, the first offer with a positive method_8249
		// count ends the scan.
		if (villager.method_19269() > 0) {
			return true;
		}

		class_1916 offers = villager.method_8264();
		for (int i = 0; i < offers.size(); i += 1) {
			if (offers.get(i).method_8249() > 0) {
				return true;
			}
		}

		return false;
	}

	private static boolean canBypassLock(class_3222 player) {
		// All three must hold: a config is loaded, opBypass is on, and the player has the
		// permission.
		return CONFIG != null && CONFIG.opBypass && player.method_75004().hasPermission(class_12099.field_63210);
	}

	private static int getCooldownTicks() {
		// Uses the default of 4 ticks until a config is loaded.
		return CONFIG == null ? VillagerTradeCyclerConfig.DEFAULT_REQUEST_COOLDOWN_TICKS : CONFIG.requestCooldownTicks;
	}

	public static VillagerTradeCyclerConfig getConfig() {
		// Loads from disk on the first call if onInitialize has not set CONFIG yet.
		if (CONFIG == null) {
			CONFIG = VillagerTradeCyclerConfig.load();
		}

		return CONFIG;
	}

	public static void saveConfig(boolean opBypass, int requestCooldownTicks) {
		// Changes the shared static instance that the server code reads, so the new values apply
		// from the next request; save clamps the cooldown first, so 500 is stored as 200.
		VillagerTradeCyclerConfig config = getConfig();
		config.opBypass = opBypass;
		config.requestCooldownTicks = requestCooldownTicks;
		config.save();
	}

	private static final int MAX_REROLL_ATTEMPTS = 8;
}
