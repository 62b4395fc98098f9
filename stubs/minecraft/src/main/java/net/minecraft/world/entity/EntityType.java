// Stand-in for Minecraft's EntityType: creates entities of one kind.
package net.minecraft.world.entity;

import java.util.function.Function;

import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    /**
     * Villagers from this type always start with the plains type and no profession.
     */
    public static final EntityType<Villager> VILLAGER = new EntityType<>(level -> new Villager(EntityType.VILLAGER, level, "plains"));

    private final Function<Level, T> factory;

    private EntityType(Function<Level, T> factory) {
        this.factory = factory;
    }

    /**
     * The spawn reason is ignored; the factory alone builds the entity.
     */
    public T create(Level level, EntitySpawnReason reason) {
        return factory.apply(level);
    }
}
