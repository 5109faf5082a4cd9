// Stand-in for the Paper API, not served here: only the members AsyncRTP calls.
package org.bukkit;

import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;

public interface World {
    String getName();

    WorldBorder getWorldBorder();

    Block getHighestBlockAt(int x, int z);

    Block getBlockAt(int x, int y, int z);

    int getMinHeight();

    int getMaxHeight();

    Biome getBiome(int x, int y, int z);

    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate);
}
