// Stand-in for Minecraft's MerchantMenu: the trading menu's offers, trader level and xp.
package net.minecraft.world.inventory;

import net.minecraft.world.item.trading.MerchantOffers;

public class MerchantMenu extends AbstractContainerMenu {
    private MerchantOffers offers = new MerchantOffers();
    private int traderLevel;
    private int traderXp;
    private boolean showProgressBar;
    private boolean canRestock;

    public MerchantMenu(int containerId) {
        super(containerId);
    }

    public MerchantOffers getOffers() {
        return offers;
    }

    public void setOffers(MerchantOffers offers) {
        this.offers = offers;
    }

    public int getTraderLevel() {
        return traderLevel;
    }

    public void setMerchantLevel(int traderLevel) {
        this.traderLevel = traderLevel;
    }

    public int getTraderXp() {
        return traderXp;
    }

    public void setXp(int traderXp) {
        this.traderXp = traderXp;
    }

    public boolean showProgressBar() {
        return showProgressBar;
    }

    public void setShowProgressBar(boolean showProgressBar) {
        this.showProgressBar = showProgressBar;
    }

    public boolean canRestock() {
        return canRestock;
    }

    public void setCanRestock(boolean canRestock) {
        this.canRestock = canRestock;
    }

    public void setSelectionHint(int selectionHint) {
    }

    /**
     * Empty here: no items move, whereas Minecraft's menu fills the payment slots for the chosen
     * offer.
     */
    public void tryMoveItems(int selectedOffer) {
    }
}
