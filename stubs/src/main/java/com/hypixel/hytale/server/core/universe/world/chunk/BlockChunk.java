// Stand-in for the Hytale server: a chunk's blocks; here one environment throughout.
package com.hypixel.hytale.server.core.universe.world.chunk;

public class BlockChunk {
    private final int environment;

    public BlockChunk(int environment) {
        this.environment = environment;
    }

    public int getEnvironment(int x, int y, int z) {
        return environment;
    }
}
