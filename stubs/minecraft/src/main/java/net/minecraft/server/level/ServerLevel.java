// Stand-in for Minecraft's ServerLevel: the server's world and the entities in it, by id.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Map<Integer, Entity> entities = new ConcurrentHashMap<>();

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public boolean addFreshEntity(Entity entity) {
        return entities.putIfAbsent(entity.getId(), entity) == null;
    }

    /**
     * Only advances game time; no entity is ticked here, unlike Minecraft's level tick.
     */
    public void tick() {
        gameTime++;
    }
}
