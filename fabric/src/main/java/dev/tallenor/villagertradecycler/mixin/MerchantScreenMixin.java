/*
 * Adds a 20-pixel button near the top-right of the merchant trading screen that sends a
 * RerollTradesPayload. The payload carries the open menu's container id and the id from
 * VillagerTradeCyclerClient.getLastInteractedVillagerId. The button is created at the end of init
 * and refreshed at the start of every extractContents pass, so its activity, tooltip and shared
 * locked flag follow the menu. The nested CycleButton reads that locked flag to pick its sprites.
 */
package dev.tallenor.villagertradecycler.mixin;

import dev.tallenor.villagertradecycler.VillagerTradeCyclerClient;
import dev.tallenor.villagertradecycler.network.RerollTradesPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MerchantScreen.class)
public abstract class MerchantScreenMixin extends AbstractContainerScreen<MerchantMenu> {
    @Unique
    private static final int BUTTON_SIZE = 20;
    /**
     * Equal to BUTTON_SIZE, so the centring offset in CycleButton is (20 - 20) / 2 = 0 and the
     * icon fills the button; an ICON_SIZE of 16 would give an inset of 2.
     */
    @Unique
    private static final int ICON_SIZE = 20;
    @Unique
    private static final WidgetSprites CYCLE_SPRITES = new WidgetSprites(
        Identifier.fromNamespaceAndPath("villagertradecycler", "widget/cycle"),
        Identifier.fromNamespaceAndPath("villagertradecycler", "widget/cycle_disabled"),
        Identifier.fromNamespaceAndPath("villagertradecycler", "widget/cycle_highlighted")
    );
    @Unique
    private static final WidgetSprites LOCKED_SPRITES = new WidgetSprites(
        Identifier.fromNamespaceAndPath("villagertradecycler", "widget/cycle"),
        Identifier.fromNamespaceAndPath("villagertradecycler", "widget/cycle_locked"),
        Identifier.fromNamespaceAndPath("villagertradecycler", "widget/cycle_highlighted"),
        Identifier.fromNamespaceAndPath("villagertradecycler", "widget/cycle_locked_highlighted")
    );
    @Unique
    private Button villagertradecycler$cycleButton;
    /**
     * Written only by updateButtonState and read by CycleButton while drawing, so the sprite
     * matches the state computed at the start of the current pass.
     */
    @Unique
    private boolean villagertradecycler$locked;

    protected MerchantScreenMixin(MerchantMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void villagertradecycler$addCycleButton(CallbackInfo ci) {
        // The button's right edge lands 9 pixels inside the panel's right edge (29 minus the
        // 20-pixel width), 4 pixels below its top.
        this.villagertradecycler$cycleButton = this.addRenderableWidget(
            new CycleButton(
                this.leftPos + this.imageWidth - 29,
                this.topPos + 4,
                button -> this.villagertradecycler$rerollTrades()
            )
        );
        this.villagertradecycler$cycleButton.setTooltip(
            Tooltip.create(Component.translatable("text.villagertradecycler.cycle"))
        );
        this.villagertradecycler$updateButtonState();
    }

    /**
     * Runs before the screen draws its contents, so a change in trader XP, offer uses or channel
     * availability updates the button in the same frame.
     */
    @Inject(method = "extractContents", at = @At("HEAD"))
    private void villagertradecycler$refreshButtonState(
        GuiGraphicsExtractor graphics,
        int mouseX,
        int mouseY,
        float delta,
        CallbackInfo ci
    ) {
        this.villagertradecycler$updateButtonState();
    }

    @Unique
    private void villagertradecycler$rerollTrades() {
        int villagerEntityId = VillagerTradeCyclerClient.getLastInteractedVillagerId();
        // Checks again at click time rather than relying on the button's active flag; a negative
        // id means no villager target, and the click is then silently ignored.
        if (!ClientPlayNetworking.canSend(RerollTradesPayload.TYPE) || villagerEntityId < 0) {
            return;
        }

        ClientPlayNetworking.send(
            new RerollTradesPayload(
                this.menu.containerId,
                villagerEntityId
            )
        );
    }

    @Unique
    private void villagertradecycler$updateButtonState() {
        if (this.villagertradecycler$cycleButton == null) {
            return;
        }

        boolean canSend = ClientPlayNetworking.canSend(RerollTradesPayload.TYPE);
        boolean hasVillagerTarget = VillagerTradeCyclerClient.getLastInteractedVillagerId() >= 0;
        boolean locked = this.villagertradecycler$isTradeLockedClient();
        this.villagertradecycler$locked = locked;
        // Being locked does not deactivate the button; it only changes the sprite and tooltip, so
        // a click while locked still sends the payload.
        this.villagertradecycler$cycleButton.active = canSend && hasVillagerTarget;
        Component tooltipMessage;
        // An unavailable channel takes priority over a missing target, which takes priority over
        // the locked message.
        if (!canSend) {
            tooltipMessage = Component.translatable("text.villagertradecycler.unavailable");
        } else if (!hasVillagerTarget) {
            tooltipMessage = Component.translatable("text.villagertradecycler.no_target");
        } else {
            tooltipMessage = Component.translatable(
                locked ? "text.villagertradecycler.locked" : "text.villagertradecycler.cycle"
            );
        }
        this.villagertradecycler$cycleButton.setTooltip(Tooltip.create(tooltipMessage));
        this.villagertradecycler$cycleButton.visible = true;
    }

    /**
     * Locked if the trader has any XP or any offer has been used; e.g. XP 0 with uses [0, 0, 3]
     * returns true at the third offer, while all zeros or an empty list returns false.
     */
    @Unique
    private boolean villagertradecycler$isTradeLockedClient() {
        if (this.menu.getTraderXp() > 0) {
            return true;
        }

        MerchantOffers offers = this.menu.getOffers();
        for (int i = 0; i < offers.size(); i++) {
            if (offers.get(i).getUses() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Non-static inner class so drawing can read the enclosing screen's locked flag; the label is
     * empty because the sprite stands in for text.
     */
    @Unique
    private final class CycleButton extends Button {
        private CycleButton(int x, int y, Button.OnPress onPress) {
            super(x, y, BUTTON_SIZE, BUTTON_SIZE, Component.empty(), onPress, DEFAULT_NARRATION);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            int iconX = this.getX() + (BUTTON_SIZE - ICON_SIZE) / 2;
            int iconY = this.getY() + (BUTTON_SIZE - ICON_SIZE) / 2;
            WidgetSprites sprites = MerchantScreenMixin.this.villagertradecycler$locked
                ? LOCKED_SPRITES
                : CYCLE_SPRITES;
            // When locked this is false, so LOCKED_SPRITES yields cycle_locked or
            // cycle_locked_highlighted by hover or focus; otherwise active picks between enabled
            // and disabled cycle sprites.
            boolean enabledSprite = this.active && !MerchantScreenMixin.this.villagertradecycler$locked;

            graphics.blitSprite(
                RenderPipelines.GUI_TEXTURED,
                sprites.get(enabledSprite, this.isHoveredOrFocused()),
                iconX,
                iconY,
                ICON_SIZE,
                ICON_SIZE
            );
        }
    }
}
