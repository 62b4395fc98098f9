/*
 * Client-side mixin that adds a 20-pixel reroll button near the top right of the merchant screen.
 * Before each frame's contents are drawn, it recomputes whether the trader looks locked (any XP or
 * any used offer) and whether the connection has the reroll channel. From those two flags it sets
 * the button's active state, tooltip and texture. Pressing the button sends an empty payload only
 * when the channel exists; the server makes its own checks before rerolling anything.
 */
package dev.tallenor.villagertradecycler.mixin;

import dev.tallenor.villagertradecycler.VillagerTradeCycler;
import dev.tallenor.villagertradecycler.network.RerollTradesPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MerchantScreen.class)
public abstract class MerchantScreenMixin extends AbstractContainerScreen<MerchantMenu> {
    @Unique private static final int BUTTON_SIZE = 20;
    @Unique private static final Identifier CYCLE_TEXTURE = Identifier.fromNamespaceAndPath(VillagerTradeCycler.MOD_ID, "textures/gui/sprites/widget/cycle.png");
    @Unique private static final Identifier CYCLE_DISABLED_TEXTURE = Identifier.fromNamespaceAndPath(VillagerTradeCycler.MOD_ID, "textures/gui/sprites/widget/cycle_disabled.png");
    @Unique private static final Identifier CYCLE_HIGHLIGHTED_TEXTURE = Identifier.fromNamespaceAndPath(VillagerTradeCycler.MOD_ID, "textures/gui/sprites/widget/cycle_highlighted.png");
    @Unique private static final Identifier CYCLE_LOCKED_TEXTURE = Identifier.fromNamespaceAndPath(VillagerTradeCycler.MOD_ID, "textures/gui/sprites/widget/cycle_locked.png");
    @Unique private static final Identifier CYCLE_LOCKED_HIGHLIGHTED_TEXTURE = Identifier.fromNamespaceAndPath(VillagerTradeCycler.MOD_ID, "textures/gui/sprites/widget/cycle_locked_highlighted.png");
    /**
     * Assigned in the init hook; the per-frame hook dereferences it, so init must have run first.
     */
    @Unique private Button villagertradecycler$cycleButton;
    /**
     * Rewritten every frame by the refresh hook and read by the button when it picks its texture.
     */
    @Unique private boolean villagertradecycler$locked;

    protected MerchantScreenMixin(MerchantMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void villagertradecycler$addCycleButton(CallbackInfo ci) {
        // Puts the button's right edge 9 pixels inside the window's right edge; with leftPos 100
        // and imageWidth 276, x is 100 + 276 - 20 - 9 = 347 and y is topPos + 4.
        villagertradecycler$cycleButton = addRenderableWidget(new CycleButton(
                leftPos + imageWidth - BUTTON_SIZE - 9,
                topPos + 4,
                button -> villagertradecycler$rerollTrades()));
    }

    @Inject(method = "extractContents", at = @At("HEAD"))
    private void villagertradecycler$refreshButtonState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        // Starts from the synced XP, then ORs in each offer's use count, so one used offer is
        // enough to show the locked state.
        villagertradecycler$locked = menu.getTraderXp() > 0;
        MerchantOffers offers = menu.getOffers();
        for (int i = 0; i < offers.size(); i++) {
            villagertradecycler$locked |= offers.get(i).getUses() > 0;
        }

        boolean canSend = villagertradecycler$canSend();
        villagertradecycler$cycleButton.active = canSend;
        // Tooltip priority: "unavailable" when there is no channel, otherwise "locked" when the
        // trader looks locked, otherwise "cycle".
        String key = !canSend
                ? "text.villagertradecycler.unavailable"
                : villagertradecycler$locked ? "text.villagertradecycler.locked" : "text.villagertradecycler.cycle";
        villagertradecycler$cycleButton.setTooltip(Tooltip.create(Component.translatable(key)));
    }

    @Unique
    private void villagertradecycler$rerollTrades() {
        // Checks the channel again at click time, since the connection may have changed since the
        // last frame.
        if (villagertradecycler$canSend()) {
            ClientPacketDistributor.sendToServer(new RerollTradesPayload());
        }
    }

    @Unique
    private boolean villagertradecycler$canSend() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // hasChannel is false when the server did not register this payload, which the optional
        // registration allows.
        return connection != null && NetworkRegistry.hasChannel(connection, RerollTradesPayload.TYPE.id());
    }

    @Unique
    private Identifier villagertradecycler$getCycleTexture(boolean active, boolean hovered) {
        // A disabled button always uses the disabled texture; otherwise the locked flag and hover
        // state choose among the other four.
        if (!active) {
            return CYCLE_DISABLED_TEXTURE;
        }

        if (villagertradecycler$locked) {
            return hovered ? CYCLE_LOCKED_HIGHLIGHTED_TEXTURE : CYCLE_LOCKED_TEXTURE;
        }

        return hovered ? CYCLE_HIGHLIGHTED_TEXTURE : CYCLE_TEXTURE;
    }

    @Unique
    private final class CycleButton extends Button {
        private CycleButton(int x, int y, OnPress onPress) {
            // No label text; the button's whole look comes from the texture drawn in
            // extractContents.
            super(x, y, BUTTON_SIZE, BUTTON_SIZE, Component.empty(), onPress, DEFAULT_NARRATION);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            Identifier texture = villagertradecycler$getCycleTexture(active, isHoveredOrFocused());
            // Draws the full 20x20 texture at the button's position; the texture size is also
            // given as 20x20, so the image is neither scaled nor cropped.
            graphics.blit(RenderPipelines.GUI_TEXTURED, texture, getX(), getY(), 0.0F, 0.0F, BUTTON_SIZE, BUTTON_SIZE, BUTTON_SIZE, BUTTON_SIZE);
        }
    }
}
