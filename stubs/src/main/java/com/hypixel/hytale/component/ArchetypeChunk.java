// Stand-in for the Hytale server: the entities a store walks over, one index each.
package com.hypixel.hytale.component;

import java.util.List;

public class ArchetypeChunk<T> {
    private final Store<T> store;
    private final List<Ref<T>> refs;

    ArchetypeChunk(Store<T> store, List<Ref<T>> refs) {
        this.store = store;
        this.refs = refs;
    }

    public int size() {
        return refs.size();
    }

    public <C> C getComponent(int index, ComponentType<T, C> type) {
        return store.getComponent(refs.get(index), type);
    }
}
