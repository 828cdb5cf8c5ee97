// Stand-in for the Hytale server: chunk columns of 32 by 32 blocks.
package com.hypixel.hytale.math.util;

public final class ChunkUtil {
    /** One long per chunk column: its x in the high half, its z in the low half. */
    public static long indexChunkFromBlock(int x, int z) {
        return ((long) (x >> 5) << 32) | ((z >> 5) & 0xFFFFFFFFL);
    }
}
