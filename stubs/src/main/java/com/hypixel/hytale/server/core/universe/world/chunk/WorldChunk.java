// Stand-in for the Hytale server: a chunk column held in memory.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Ref;

public class WorldChunk {
    private final Ref<WorldChunk> reference = new Ref<>();
    private final BlockChunk blockChunk;

    public WorldChunk(int environment) {
        this.blockChunk = new BlockChunk(environment);
    }

    public Ref<WorldChunk> getReference() {
        return reference;
    }

    public BlockChunk getBlockChunk() {
        return blockChunk;
    }
}
