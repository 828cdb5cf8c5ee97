// Stand-in for the Hytale server: the NPC roles loaded from asset packs, and NPC spawning.
package com.hypixel.hytale.server.npc;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joml.Vector3d;

public class NPCPlugin {
    private static final NPCPlugin INSTANCE = new NPCPlugin();
    private final List<String> roles = new ArrayList<>();

    public static NPCPlugin get() {
        return INSTANCE;
    }

    public void registerRole(String name) {
        if (!roles.contains(name)) roles.add(name);
    }

    /** The role's index, negative for a role that no asset pack loaded. */
    public int getIndex(String name) {
        return roles.indexOf(name);
    }

    public String getRoleName(int roleIndex) {
        return roles.get(roleIndex);
    }

    /** Adds an NPC of the role to the store; null for an unknown role index. */
    public Pair<Ref<EntityStore>, NPCEntity> spawnEntity(Store<EntityStore> store, int roleIndex, Vector3d position,
                                                         Rotation3f rotation, Object model, Object preAddToWorld) {
        if (roleIndex < 0 || roleIndex >= roles.size()) return null;
        NPCEntity npc = new NPCEntity(new Role(roleIndex));
        Ref<EntityStore> ref = store.addEntity(Map.of(NPCEntity.getComponentType(), npc,
                TransformComponent.getComponentType(), new TransformComponent(new Vector3d(position), rotation),
                UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID())));
        return new Pair<>(ref, npc);
    }

    public record Pair<A, B>(A first, B second) {
    }
}
