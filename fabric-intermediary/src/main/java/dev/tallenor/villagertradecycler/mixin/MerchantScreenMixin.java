/*
 * Adds a cycle button to the merchant screen that sends an empty reroll payload to the server when
 * pressed. The button is created at the end of method_25426. Its enabled flag, tooltip and locked
 * state are recomputed right after creation and again before every method_71085 call, so they
 * follow whether the channel is registered and whether trades were used. CycleButton reads the
 * shared locked field while drawing to pick one of five textures.
 */
package dev.tallenor.villagertradecycler.mixin;

import dev.tallenor.villagertradecycler.network.RerollTradesPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_10799;
import net.minecraft.class_1661;
import net.minecraft.class_1728;
import net.minecraft.class_1914;
import net.minecraft.class_1916;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_465;
import net.minecraft.class_492;
import net.minecraft.class_7919;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_492.class)
public abstract class MerchantScreenMixin extends class_465<class_1728> {
    /**
     * Used for the button's width and height and for both the drawn region and the texture size,
     * so each sprite file is drawn whole at 20x20.
     */
    @Unique
    private static final int BUTTON_SIZE = 20;

    @Unique
    private static final class_2960 CYCLE_TEXTURE =
        class_2960.method_60655("villagertradecycler", "textures/gui/sprites/widget/cycle.png");

    @Unique
    private static final class_2960 CYCLE_DISABLED_TEXTURE =
        class_2960.method_60655("villagertradecycler", "textures/gui/sprites/widget/cycle_disabled.png");

    @Unique
    private static final class_2960 CYCLE_HIGHLIGHTED_TEXTURE =
        class_2960.method_60655("villagertradecycler", "textures/gui/sprites/widget/cycle_highlighted.png");

    @Unique
    private static final class_2960 CYCLE_LOCKED_TEXTURE =
        class_2960.method_60655("villagertradecycler", "textures/gui/sprites/widget/cycle_locked.png");

    @Unique
    private static final class_2960 CYCLE_LOCKED_HIGHLIGHTED_TEXTURE =
        class_2960.method_60655("villagertradecycler", "textures/gui/sprites/widget/cycle_locked_highlighted.png");

    @Unique
    private class_4185 villagertradecycler$cycleButton;

    /**
     * Written only by updateButtonState and read while drawing, so the sprite shows the result of
     * the most recent update.
     */
    @Unique
    private boolean villagertradecycler$locked;

    protected MerchantScreenMixin(class_1728 menu, class_1661 inventory, class_2561 title) {
        super(menu, inventory, title);
    }

    @Inject(method = "method_25426", at = @At("TAIL"))
    private void villagertradecycler$addCycleButton(CallbackInfo ci) {
        // The button sits 29 pixels left of field_2776 + field_2792 and 4 below field_2800. For
        // example, field_2776 = 100 and field_2792 = 276 give x = 347. The returned reference is
        // kept so later updates can change it.
        villagertradecycler$cycleButton = method_37063(new CycleButton(
            field_2776 + field_2792 - 29,
            field_2800 + 4,
            button -> villagertradecycler$rerollTrades()));
        // Runs at once so the first frame already has the right tooltip and active flag.
        villagertradecycler$updateButtonState();
    }

    @Inject(method = "method_71085", at = @At("HEAD"))
    private void villagertradecycler$refreshButtonState(
        class_332 graphics,
        int mouseX,
        int mouseY,
        float delta,
        CallbackInfo ci) {
        // Repeats the channel and lock checks before each frame, not only when the screen opens.
        villagertradecycler$updateButtonState();
    }

    @Unique
    private void villagertradecycler$rerollTrades() {
        // If the server has not registered the channel, a press does nothing.
        if (ClientPlayNetworking.canSend(RerollTradesPayload.TYPE)) {
            ClientPlayNetworking.send(new RerollTradesPayload());
        }
    }

    @Unique
    private void villagertradecycler$updateButtonState() {
        // Stays null until the init injection runs, so earlier render calls are skipped.
        if (villagertradecycler$cycleButton == null) {
            return;
        }

        boolean canSend = ClientPlayNetworking.canSend(RerollTradesPayload.TYPE);
        villagertradecycler$locked = villagertradecycler$isTradeLockedClient();
        // CycleButton passes this same flag as active when picking its texture, so a missing
        // channel shows the disabled sprite.
        villagertradecycler$cycleButton.field_22763 = canSend;
        // A missing channel outranks the lock state: the unavailable key wins even when trades are
        // used.
        String key = !canSend
            ? "text.villagertradecycler.unavailable"
            : villagertradecycler$locked ? "text.villagertradecycler.locked"
            : "text.villagertradecycler.cycle";
        villagertradecycler$cycleButton.method_47400(class_7919.method_47407(class_2561.method_43471(key)));
    }

    // Trades count as locked once the trader has experience or any offer has been used.
    @Unique
    private boolean villagertradecycler$isTradeLockedClient() {
        // A positive value returns before the offers are scanned.
        if (field_2797.method_19254() > 0) {
            return true;
        }

        class_1916 offers = field_2797.method_17438();
        // An empty offer list skips the loop, so with a zero first check the method returns false.
        for (int i = 0; i < offers.size(); ++i) {
            if (offers.get(i).method_8249() > 0) {
                return true;
            }
        }
        return false;
    }

    @Unique
    private class_2960 villagertradecycler$getCycleTexture(boolean active, boolean hovered) {
        // Inactive outranks locked, as in the tooltip choice. Hover only matters once the button
        // is active.
        if (!active) {
            return CYCLE_DISABLED_TEXTURE;
        }
        if (villagertradecycler$locked) {
            return hovered ? CYCLE_LOCKED_HIGHLIGHTED_TEXTURE : CYCLE_LOCKED_TEXTURE;
        }
        return hovered ? CYCLE_HIGHLIGHTED_TEXTURE : CYCLE_TEXTURE;
    }

    @Unique
    private final class CycleButton extends class_4185 {
        private CycleButton(int x, int y, class_4185.class_4241 onPress) {
            super(x, y, BUTTON_SIZE, BUTTON_SIZE, class_2561.method_43473(), onPress, class_4185.field_40754);
        }

        @Override
        protected void method_75752(class_332 graphics, int mouseX, int mouseY, float delta) {
            // Hover is read each draw, but the locked choice comes from the last updateButtonState
            // call.
            class_2960 texture = villagertradecycler$getCycleTexture(field_22763, method_25367());
            graphics.method_25290(
                class_10799.field_56883,
                texture,
                method_46426(),
                method_46427(),
                0.0F,
                0.0F,
                BUTTON_SIZE,
                BUTTON_SIZE,
                BUTTON_SIZE,
                BUTTON_SIZE);
        }
    }
}
