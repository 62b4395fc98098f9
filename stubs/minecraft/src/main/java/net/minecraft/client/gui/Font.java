// Stand-in for Minecraft's Font: text is recorded, not measured, so it holds nothing.
package net.minecraft.client.gui;

public class Font {
}
