// Stand-in for Minecraft's MerchantScreen: draws the trader's level, xp and offers.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffers;

public class MerchantScreen extends AbstractContainerScreen<MerchantMenu> {
    private static final int OFFER_HEIGHT = 20;
    private static final int TEXT_COLOR = 0xFFFFFF;

    public MerchantScreen(MerchantMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 276;
    }

    @Override
    public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractContents(graphics, mouseX, mouseY, delta);
        graphics.text(font, Component.literal("level " + menu.getTraderLevel() + ", xp " + menu.getTraderXp()), leftPos + 100, topPos + 6, TEXT_COLOR);
        MerchantOffers offers = menu.getOffers();
        // Every offer gets its own row, 20 apart (offer 2 at topPos + 58), with no scrolling;
        // Minecraft shows seven at a time.
        for (int i = 0; i < offers.size(); i++) {
            graphics.text(font, Component.literal(offers.get(i) + " (used " + offers.get(i).getUses() + ")"), leftPos + 5, topPos + 18 + i * OFFER_HEIGHT, TEXT_COLOR);
        }
    }
}
