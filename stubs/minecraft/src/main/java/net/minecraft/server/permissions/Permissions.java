// Stand-in for Minecraft's Permissions: the names of the permissions a player can hold.
package net.minecraft.server.permissions;

public final class Permissions {
    public static final String COMMANDS_GAMEMASTER = "commands.gamemaster";

    private Permissions() {
    }
}
