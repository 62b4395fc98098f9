// Stand-in for Minecraft's EntityHitResult: where a player's aim hit an entity; no job here reads it.
package net.minecraft.world.phys;

public class EntityHitResult {
}
