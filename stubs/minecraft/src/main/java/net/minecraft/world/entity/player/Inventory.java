// Stand-in for Minecraft's Inventory: a player's items; no job here looks inside it.
package net.minecraft.world.entity.player;

public class Inventory {
}
