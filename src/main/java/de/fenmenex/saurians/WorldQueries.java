package de.fenmenex.saurians;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

/** Lesezugriffe auf Chunks der Welt, die der Spawn-Filter braucht. */
final class WorldQueries {

    /** Der Chunk, falls er gerade im Speicher liegt, sonst null. */
    static WorldChunk getChunkIfInMemory(World world, long chunkIndex) {
        return world.getChunkIfInMemory(chunkIndex);
    }

    /** Env-Index am Block x, y, z, aus dem Chunk im Speicher, der ihn enthaelt. */
    static int getEnvironment(World world, int x, int y, int z) {
        return getChunkIfInMemory(world, ChunkUtil.indexChunkFromBlock(x, z)).getBlockChunk().getEnvironment(x, y, z);
    }
}
