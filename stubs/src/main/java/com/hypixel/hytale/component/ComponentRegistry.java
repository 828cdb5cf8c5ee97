// Stand-in for the Hytale server: the systems a plug-in registers, and the component types.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.RefChangeSystem;

import java.util.ArrayList;
import java.util.List;

public class ComponentRegistry<T> {
    final List<RefChangeSystem<T, ?>> systems = new ArrayList<>();
    private final ComponentType<T, NonSerialized> nonSerialized = new ComponentType<>();

    public void registerSystem(RefChangeSystem<T, ?> system) {
        systems.add(system);
    }

    public ComponentType<T, NonSerialized> getNonSerializedComponentType() {
        return nonSerialized;
    }
}
