// Stand-in for Minecraft's Villager: offers drawn from a small trade table, xp, and the one player it trades with.
package net.minecraft.world.entity.npc.villager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public class Villager extends Entity {
    private static final int OFFERS_PER_LEVEL = 2;
    private static final Map<String, List<MerchantOffer>> TRADES = Map.of(
            "farmer/1", List.of(
                    new MerchantOffer("20 wheat", "1 emerald"),
                    new MerchantOffer("26 potato", "1 emerald"),
                    new MerchantOffer("22 carrot", "1 emerald"),
                    new MerchantOffer("15 beetroot", "1 emerald"),
                    new MerchantOffer("1 emerald", "6 bread")),
            "farmer/2", List.of(
                    new MerchantOffer("6 pumpkin", "1 emerald"),
                    new MerchantOffer("1 emerald", "4 pumpkin pie"),
                    new MerchantOffer("1 emerald", "4 apple")));

    private VillagerData villagerData;
    private int villagerXp;
    private MerchantOffers offers;
    private Player tradingPlayer;

    public Villager(EntityType<? extends Villager> type, Level level, String villagerType) {
        super(type, level);
        this.villagerData = new VillagerData(villagerType, "none", 1);
    }

    public VillagerData getVillagerData() {
        return villagerData;
    }

    public void setVillagerData(VillagerData villagerData) {
        this.villagerData = villagerData;
    }

    public int getVillagerXp() {
        return villagerXp;
    }

    public void setVillagerXp(int villagerXp) {
        this.villagerXp = villagerXp;
    }

    public MerchantOffers getOffers() {
        if (offers == null) {
            offers = new MerchantOffers();
            List<MerchantOffer> table = new ArrayList<>(TRADES.getOrDefault(villagerData.profession() + "/" + villagerData.level(), List.of()));
            Collections.shuffle(table);
            table.stream().limit(OFFERS_PER_LEVEL).map(MerchantOffer::copy).forEach(offers::add);
        }
        return offers;
    }

    public void setOffers(MerchantOffers offers) {
        this.offers = offers;
    }

    /**
     * Empty here; Minecraft's villager rebuilds its AI brain.
     */
    public void refreshBrain(ServerLevel level) {
    }

    public boolean showProgressBar() {
        return true;
    }

    public boolean canRestock() {
        return true;
    }

    public Player getTradingPlayer() {
        return tradingPlayer;
    }

    public void setTradingPlayer(Player tradingPlayer) {
        this.tradingPlayer = tradingPlayer;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // A villager with profession "none" finds no trade table, so its offers are empty and it
        // passes, as any new villager of this stub does.
        if (tradingPlayer != null || getOffers().isEmpty() || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        tradingPlayer = serverPlayer;
        int containerId = serverPlayer.openMerchantMenu(Component.literal(villagerData.profession()));
        serverPlayer.sendMerchantOffers(containerId, getOffers(), villagerData.level(), villagerXp, showProgressBar(), canRestock());
        return InteractionResult.SUCCESS;
    }
}
