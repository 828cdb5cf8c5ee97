// Stand-in for the Hytale server: a pending move of an entity, carried out by the server.
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

public record Teleport(Vector3d position, Rotation3f rotation) {
    private static final ComponentType<EntityStore, Teleport> TYPE = new ComponentType<>();

    public static Teleport createForPlayer(Vector3d position, Rotation3f rotation) {
        return new Teleport(position, rotation);
    }

    public static ComponentType<EntityStore, Teleport> getComponentType() {
        return TYPE;
    }
}
