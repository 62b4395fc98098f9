// Stand-in for Minecraft's Level: the client's or the server's world, with its game time.
package net.minecraft.world.level;

public class Level {
    private final boolean clientSide;
    protected long gameTime;

    public Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public long getGameTime() {
        return gameTime;
    }
}
