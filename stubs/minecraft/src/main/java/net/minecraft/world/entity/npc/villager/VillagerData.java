// Stand-in for Minecraft's VillagerData: a villager's biome type, profession and level.
package net.minecraft.world.entity.npc.villager;

public record VillagerData(String type, String profession, int level) {
    public VillagerData withLevel(int level) {
        return new VillagerData(type, profession, level);
    }
}
