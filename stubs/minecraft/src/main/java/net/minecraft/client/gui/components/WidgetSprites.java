// Stand-in for Minecraft's WidgetSprites: a widget's sprite for each of enabled, disabled and focused.
package net.minecraft.client.gui.components;

import net.minecraft.resources.Identifier;

public record WidgetSprites(Identifier enabled, Identifier disabled, Identifier enabledFocused, Identifier disabledFocused) {
    public WidgetSprites(Identifier enabled, Identifier disabled, Identifier enabledFocused) {
        this(enabled, disabled, enabledFocused, disabled);
    }

    public Identifier get(boolean isEnabled, boolean isFocused) {
        if (isEnabled) {
            return isFocused ? enabledFocused : enabled;
        }
        return isFocused ? disabledFocused : disabled;
    }
}
