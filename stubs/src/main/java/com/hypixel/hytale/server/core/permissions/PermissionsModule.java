// Stand-in for the Hytale server: the permissions granted to each player.
package com.hypixel.hytale.server.core.permissions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PermissionsModule {
    private static final PermissionsModule INSTANCE = new PermissionsModule();
    private final Map<UUID, Set<String>> granted = new HashMap<>();

    public static PermissionsModule get() {
        return INSTANCE;
    }

    public void addPermission(UUID uuid, String permission) {
        granted.computeIfAbsent(uuid, u -> new HashSet<>()).add(permission);
    }

    public boolean hasPermission(UUID uuid, String permission) {
        return granted.getOrDefault(uuid, Set.of()).contains(permission);
    }
}
