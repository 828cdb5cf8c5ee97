// Stand-in for the Hytale server: marks an entity that is left out of the save.
package com.hypixel.hytale.component;

public final class NonSerialized {
    private static final NonSerialized INSTANCE = new NonSerialized();

    public static NonSerialized get() {
        return INSTANCE;
    }
}
