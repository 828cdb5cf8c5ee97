// Stand-in for the Hytale server: a set of component types; the empty one matches every entity.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

public class Archetype<T> implements Query<T> {
    public static <T> Archetype<T> empty() {
        return new Archetype<>();
    }
}
