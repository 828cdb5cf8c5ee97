// Stand-in for the Hytale server: a reference to an entity, valid until the entity is removed.
package com.hypixel.hytale.component;

public class Ref<T> {
    boolean valid = true;

    public boolean isValid() {
        return valid;
    }
}
