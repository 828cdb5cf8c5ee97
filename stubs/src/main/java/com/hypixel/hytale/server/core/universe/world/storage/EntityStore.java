// Stand-in for the Hytale server: a world's side of its entity store.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;

public class EntityStore {
    public static final ComponentRegistry<EntityStore> REGISTRY = new ComponentRegistry<>();
    private final World world;
    private final Store<EntityStore> store;

    public EntityStore(World world, ComponentRegistry<EntityStore> registry) {
        this.world = world;
        this.store = new Store<>(this, registry);
    }

    public World getWorld() {
        return world;
    }

    public Store<EntityStore> getStore() {
        return store;
    }
}
