/*
 * Server side of a villager trade reroll. It records which villager each player last clicked with
 * the main hand, accepts the client's reroll payload, and replaces that villager's offers with
 * newly generated level-1 offers. A request takes effect only if the player has a merchant menu
 * open, the cooldown allows it, and the tracked villager is still trading with that player within
 * 8 blocks. The villager must also not be trade-locked, unless the op bypass applies. Logout
 * clears the player's tracking and cooldown entries, and the config is loaded once in the
 * constructor.
 */
package dev.tallenor.villagertradecycler;

import dev.tallenor.villagertradecycler.network.RerollTradesPayload;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffers;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(VillagerTradeCycler.MOD_ID)
public final class VillagerTradeCycler {
    public static final String MOD_ID = "villagertradecycler";
    private static final int MAX_REROLL_ATTEMPTS = 8;
    /**
     * Maps a player's UUID to the entity id of the villager they last clicked;
     * resolveTrackedVillager turns the id back into an entity and re-checks it.
     */
    private static final Map<UUID, Integer> LAST_INTERACTED_VILLAGER = new ConcurrentHashMap<>();
    private static final RerollRateLimiter REROLL_RATE_LIMITER = new RerollRateLimiter();
    private static final Logger LOGGER = LoggerFactory.getLogger(VillagerTradeCycler.class);
    /**
     * Set by the constructor; getCooldownTicks falls back to the default while it is null.
     */
    private static VillagerTradeCyclerConfig config;

    public VillagerTradeCycler(IEventBus modEventBus) {
        config = VillagerTradeCyclerConfig.load();
        modEventBus.addListener(VillagerTradeCycler::registerPayloadHandlers);
        NeoForge.EVENT_BUS.register(this);
    }

    private static void registerPayloadHandlers(RegisterPayloadHandlersEvent event) {
        // Channel version "1" marked optional, so a peer without this payload can still connect;
        // the client screen checks for the channel before it sends.
        event.registrar("1")
                .optional()
                .playToServer(
                        RerollTradesPayload.TYPE,
                        RerollTradesPayload.CODEC,
                        VillagerTradeCycler::handleRerollRequest);
    }

    private static void handleRerollRequest(RerollTradesPayload payload,
                                            IPayloadContext context) {
        // The whole reroll runs inside the try, so any exception is logged and the player gets an
        // action-bar failure message instead.
        if (context.player() instanceof ServerPlayer player) {
            try {
                rerollActiveVillagerTrades(player);
            } catch (Exception exception) {
                LOGGER.error("Trade reroll failed for player {}", player.getScoreboardName(), exception);
                player.sendSystemMessage(Component.translatable("text.villagertradecycler.failed"), true);
            }
        }
    }

    @SubscribeEvent
    public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Only server-side main-hand clicks are recorded, so one right-click stores one entry
        // rather than one per hand.
        if (!event.getLevel().isClientSide()
                && event.getHand() == InteractionHand.MAIN_HAND
                && event.getTarget() instanceof Villager villager) {
            LAST_INTERACTED_VILLAGER.put(event.getEntity().getUUID(), villager.getId());
        }
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID playerUuid = event.getEntity().getUUID();
        // Both stores are keyed by UUID, so without this removal they would keep an entry for
        // every player who ever logged in.
        LAST_INTERACTED_VILLAGER.remove(playerUuid);
        REROLL_RATE_LIMITER.clear(playerUuid);
    }

    private static void rerollActiveVillagerTrades(ServerPlayer player) {
        if (!(player.containerMenu instanceof MerchantMenu merchantMenu)) {
            return;
        }

        // The cooldown is spent before the villager and lock checks, so a request rejected by
        // those later checks still starts a new cooldown.
        if (!REROLL_RATE_LIMITER.tryAcquire(player.getUUID(), player.level().getGameTime(), getCooldownTicks())) {
            return;
        }

        Villager villager = resolveTrackedVillager(player);
        if (villager == null) {
            return;
        }

        // A locked villager is rerolled only when opBypass is on and the player has gamemaster
        // command permission.
        if (isTradeLocked(villager)
                && (!config.opBypass || !player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))) {
            player.sendSystemMessage(Component.translatable("text.villagertradecycler.locked"), true);
            return;
        }

        ServerLevel level = player.level();
        // Keeps the current type and profession but forces level 1; together with XP 0 below, this
        // puts the villager back to novice.
        VillagerData rerollData = villager.getVillagerData().withLevel(1);
        // Offers are generated before the villager is changed, so an exception during generation
        // leaves the villager as it was.
        MerchantOffers offers = generateRerolledOffers(level, villager, rerollData, villager.getOffers().copy());

        villager.setVillagerData(rerollData);
        villager.setVillagerXp(0);
        villager.setOffers(offers);
        villager.refreshBrain(level);
        // The open menu is updated last, so it reflects the new offers, level and XP.
        syncMerchantMenu(player, merchantMenu, villager);
    }

    private static MerchantOffers generateRerolledOffers(ServerLevel level,
                                                         Villager source,
                                                         VillagerData data,
                                                         MerchantOffers oldOffers) {
        String oldSignature = offerSignature(oldOffers);
        MerchantOffers firstGenerated = null;
        // Generate offers on throwaway villagers until they differ from the old ones
        for (int attempt = 0; attempt < MAX_REROLL_ATTEMPTS; attempt++) {
            // The entity is created with the source's type and is never added to the level; if the
            // result is not a Villager, a plain villager of the data's type is built instead.
            var entity = source.getType().create(level, EntitySpawnReason.LOAD);
            Villager temporary = entity instanceof Villager villager
                    ? villager
                    : new Villager(EntityType.VILLAGER, level, data.type());
            temporary.snapTo(source.getX(), source.getY(), source.getZ(), source.getYRot(), source.getXRot());
            temporary.setVillagerData(data);

            // The copy detaches the generated list from the throwaway villager.
            MerchantOffers generated = temporary.getOffers().copy();
            if (firstGenerated == null) {
                firstGenerated = generated;
            }
            // If all 8 attempts produce the old signature, the loop ends and the first generated
            // set is used anyway.
            if (!offerSignature(generated).equals(oldSignature)) {
                return generated;
            }
        }

        // firstGenerated is set on the first pass, so the empty fallback is reached only when
        // MAX_REROLL_ATTEMPTS is 0 or less.
        return firstGenerated != null ? firstGenerated : new MerchantOffers();
    }

    private static void syncMerchantMenu(ServerPlayer player,
                                         MerchantMenu menu,
                                         Villager villager) {
        // Copies the villager's new state into the server-side menu and resets the selected trade
        // to 0. It then moves items for that trade, broadcasts the slot changes and sends the
        // offers packet, so the client screen redraws with the new list.
        menu.setOffers(villager.getOffers());
        menu.setMerchantLevel(villager.getVillagerData().level());
        menu.setXp(villager.getVillagerXp());
        menu.setShowProgressBar(villager.showProgressBar());
        menu.setCanRestock(villager.canRestock());
        menu.setSelectionHint(0);
        menu.tryMoveItems(0);
        menu.broadcastChanges();
        player.sendMerchantOffers(
                menu.containerId,
                villager.getOffers(),
                menu.getTraderLevel(),
                menu.getTraderXp(),
                menu.showProgressBar(),
                menu.canRestock());
    }

    /**
     * Joins each offer's string form with a '|' after it; offers whose strings are A and B give
     * "A|B|". Two lists match only when they have the same size and the same strings in the same
     * order.
     */
    private static String offerSignature(MerchantOffers offers) {
        StringBuilder signature = new StringBuilder();
        for (int i = 0; i < offers.size(); i++) {
            signature.append(offers.get(i)).append('|');
        }
        return signature.toString();
    }

    private static Villager resolveTrackedVillager(ServerPlayer player) {
        Integer entityId = LAST_INTERACTED_VILLAGER.get(player.getUUID());
        // No entry means the player has not main-hand-clicked a villager since logging in.
        if (entityId == null || !(player.level() instanceof ServerLevel serverLevel)) {
            return null;
        }

        var entity = serverLevel.getEntity(entityId);
        if (!(entity instanceof Villager villager)) {
            return null;
        }

        // The villager must still be trading with this same player and be within a squared
        // distance of 64, which is 8 blocks.
        return villager.getTradingPlayer() == player && villager.distanceToSqr(player) <= 64.0 ? villager : null;
    }

    /**
     * A villager counts as locked once it has any XP or any offer has been used at least once; the
     * client screen applies the same rule from menu data.
     */
    private static boolean isTradeLocked(Villager villager) {
        if (villager.getVillagerXp() > 0) {
            return true;
        }

        MerchantOffers offers = villager.getOffers();
        for (int i = 0; i < offers.size(); i++) {
            if (offers.get(i).getUses() > 0) {
                return true;
            }
        }

        return false;
    }

    private static int getCooldownTicks() {
        return config == null
                ? VillagerTradeCyclerConfig.DEFAULT_REQUEST_COOLDOWN_TICKS
                : config.requestCooldownTicks;
    }
}
