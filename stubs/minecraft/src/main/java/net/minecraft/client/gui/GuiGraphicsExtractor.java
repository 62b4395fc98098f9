// Stand-in for Minecraft's GuiGraphicsExtractor: records what a screen draws, a line each, each texture looked up under assets/.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class GuiGraphicsExtractor {
    public final List<String> drawn = new ArrayList<>();

    public void text(Font font, Component text, int x, int y, int color) {
        drawn.add("text \"" + text.getString() + "\" at " + x + "," + y);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        drawn.add("fill " + x1 + "," + y1 + " to " + x2 + "," + y2 + String.format(" #%08X", color));
    }

    public void blitSprite(String pipeline, Identifier sprite, int x, int y, int width, int height) {
        drawn.add("sprite " + texture(Identifier.fromNamespaceAndPath(sprite.namespace(), "textures/gui/sprites/" + sprite.path() + ".png")) + " at " + x + "," + y);
    }

    public void blit(String pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        drawn.add("texture " + texture(texture) + " at " + x + "," + y);
    }

    public void setTooltipForNextFrame(Component tooltip) {
        drawn.add("tooltip \"" + tooltip.getString() + "\"");
    }

    private static String texture(Identifier texture) {
        String path = "assets/" + texture.namespace() + "/" + texture.path();
        // A missing texture is only marked in the record, while the game would draw its
        // missing-texture pattern in its place.
        return path + (Thread.currentThread().getContextClassLoader().getResource(path) == null ? " (missing)" : "");
    }
}
