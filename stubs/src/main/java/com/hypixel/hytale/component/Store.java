// Stand-in for the Hytale server: one world's entities and their components.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.RefChangeSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class Store<T> {
    private final Map<Ref<T>, Map<ComponentType<T, ?>, Object>> entities = new LinkedHashMap<>();
    private final T externalData;
    private final ComponentRegistry<T> registry;

    public Store(T externalData, ComponentRegistry<T> registry) {
        this.externalData = externalData;
        this.registry = registry;
    }

    public T getExternalData() {
        return externalData;
    }

    /** Adds an entity and tells every registered system of the component it watches. */
    public Ref<T> addEntity(Map<? extends ComponentType<T, ?>, ?> components) {
        Ref<T> ref = new Ref<>();
        entities.put(ref, new HashMap<>(components));
        for (RefChangeSystem<T, ?> system : registry.systems) added(system, ref);
        return ref;
    }

    private <C> void added(RefChangeSystem<T, C> system, Ref<T> ref) {
        C component = getComponent(ref, system.componentType());
        if (component != null) system.onComponentAdded(ref, component, this, new CommandBuffer<>());
    }

    @SuppressWarnings("unchecked")
    public <C> C getComponent(Ref<T> ref, ComponentType<T, C> type) {
        Map<ComponentType<T, ?>, Object> components = entities.get(ref);
        return components == null ? null : (C) components.get(type);
    }

    public <C> void putComponent(Ref<T> ref, ComponentType<T, C> type, C component) {
        entities.get(ref).put(type, component);
    }

    public <C> void addComponent(Ref<T> ref, ComponentType<T, C> type, C component) {
        putComponent(ref, type, component);
    }

    public void removeComponent(Ref<T> ref, ComponentType<T, ?> type) {
        entities.get(ref).remove(type);
    }

    public void removeEntity(Ref<T> ref, RemoveReason reason) {
        entities.remove(ref);
        ref.valid = false;
    }

    /** The live entities, in the order they were added. */
    public List<Ref<T>> refs() {
        return new ArrayList<>(entities.keySet());
    }

    public void forEachChunk(BiConsumer<ArchetypeChunk<T>, CommandBuffer<T>> consumer) {
        consumer.accept(new ArchetypeChunk<>(this, refs()), new CommandBuffer<>());
    }
}
