// Stand-in for Minecraft's MerchantOffer: what a villager takes, what it gives, and how often it was used.
package net.minecraft.world.item.trading;

public class MerchantOffer {
    private final String cost;
    private final String result;
    private int uses;

    public MerchantOffer(String cost, String result) {
        this.cost = cost;
        this.result = result;
    }

    public int getUses() {
        return uses;
    }

    public void increaseUses() {
        uses++;
    }

    public MerchantOffer copy() {
        MerchantOffer copy = new MerchantOffer(cost, result);
        copy.uses = uses;
        return copy;
    }

    @Override
    public String toString() {
        return cost + " -> " + result;
    }
}
