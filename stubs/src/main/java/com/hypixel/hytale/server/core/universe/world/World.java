// Stand-in for the Hytale server: a world with its entities, chunks in memory and task queue.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

public class World {
    private final String name;
    private final EntityStore entityStore;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Map<Long, WorldChunk> chunks = new HashMap<>();

    public World(String name, ComponentRegistry<EntityStore> registry) {
        this.name = name;
        this.entityStore = new EntityStore(this, registry);
    }

    public String getName() {
        return name;
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    /** Queues the task for the world's thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** The world's thread: runs the queued tasks, and those they queue, until none are left. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public Ref<EntityStore> getEntityRef(UUID uuid) {
        Store<EntityStore> store = entityStore.getStore();
        for (Ref<EntityStore> ref : store.refs()) {
            UUIDComponent id = store.getComponent(ref, UUIDComponent.getComponentType());
            if (id != null && id.getUuid().equals(uuid)) return ref;
        }
        return null;
    }

    public WorldChunk getChunkIfInMemory(long chunkIndex) {
        return chunks.get(chunkIndex);
    }

    public void loadChunk(long chunkIndex, int environment) {
        chunks.put(chunkIndex, new WorldChunk(environment));
    }
}
