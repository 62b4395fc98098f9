// Stand-in for Minecraft's PermissionSet: the permissions a player holds.
package net.minecraft.server.permissions;

import java.util.Set;

public record PermissionSet(Set<String> permissions) {
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }
}
