// Stand-in for the Hytale server: a system told when entities gain, change or lose one component.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;

public abstract class RefChangeSystem<S, C> {
    public abstract ComponentType<S, C> componentType();

    public abstract Query<S> getQuery();

    public abstract void onComponentAdded(Ref<S> ref, C component, Store<S> store, CommandBuffer<S> commandBuffer);

    public abstract void onComponentSet(Ref<S> ref, C oldComponent, C newComponent, Store<S> store, CommandBuffer<S> commandBuffer);

    public abstract void onComponentRemoved(Ref<S> ref, C component, Store<S> store, CommandBuffer<S> commandBuffer);
}
