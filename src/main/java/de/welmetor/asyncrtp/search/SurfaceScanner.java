package de.welmetor.asyncrtp.search;

import de.welmetor.asyncrtp.config.WorldProfile;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Picks a "safe" {@link Location} for a given (x, z) column inside a
 * world, driven by a {@link WorldProfile}.
 *
 * <p>The scan adapts to the
 * {@link WorldProfile.SearchMode}: SURFACE uses the highest block,
 * HIGHEST_SOLID walks down to the highest solid block, and NETHER walks
 * upward looking for a solid floor with free headroom. Every additional
 * safety filter (blocked ground, free headroom, hazard radius, biome
 * allow / block lists) operates on top of that anchor.
 */
public final class SurfaceScanner {

    private SurfaceScanner() {
    }

    public static Location scan(World world, int x, int z, WorldProfile profile) {
        // Each mode only picks the anchor block. The Y range, ground, headroom, hazard and biome
        // checks below apply to all three modes.
        Block ground = switch (profile.searchMode()) {
            case SURFACE -> world.getHighestBlockAt(x, z);
            case HIGHEST_SOLID -> scanDownwards(world, x, z, profile);
            case NETHER -> scanUpwards(world, x, z, profile);
        };

        if (ground == null) {
            return null;
        }

        int y = ground.getY();
        // Applies to SURFACE too, whose block is not limited to the range.
        if (y < profile.minY() || y > profile.maxY()) {
            return null;
        }

        if (!isSafeGround(ground, profile)) return null;
        if (!hasHeadroom(ground, profile.requiredHeadroom())) return null;

        if (hasHazardNearby(ground, profile)) return null;

        if (!biomeAllowed(world, x, y, z, profile)) return null;

        // Stands the player in the middle of the block, one above the ground.
        return new Location(world, x + 0.5, y + 1.0, z + 0.5);
    }

    /**
     * Walks downward from {@link WorldProfile#maxY()} until it finds a
     * solid block. Used for the HIGHEST_SOLID mode.
     */
    private static Block scanDownwards(World world, int x, int z, WorldProfile profile) {
        // The max height is exclusive, so the top usable layer is one below it.
        int from = Math.min(profile.maxY(), world.getMaxHeight() - 1);
        int to = Math.max(world.getMinHeight(), profile.minY());
        for (int y = from; y >= to; y--) {
            Block block = world.getBlockAt(x, y, z);
            if (block.getType().isSolid()) {
                return block;
            }
        }
        return null;
    }

    /**
     * Walks upward looking for a solid floor with the required free
     * headroom above it. Used for the NETHER mode.
     */
    private static Block scanUpwards(World world, int x, int z, WorldProfile profile) {
        // The lowest world layer is never used as a floor. The upper bound leaves at least two
        // blocks above the floor inside the world.
        int from = Math.max(world.getMinHeight() + 1, profile.minY());
        int to = Math.min(profile.maxY(), world.getMaxHeight() - 3);
        for (int y = from; y <= to; y++) {
            Block floor = world.getBlockAt(x, y, z);
            // Scanning upward returns the lowest floor with headroom, not a roof higher up the
            // column.
            if (floor.getType().isSolid() && hasHeadroom(floor, profile.requiredHeadroom())) {
                return floor;
            }
        }
        return null;
    }

    private static boolean hasHazardNearby(Block ground, WorldProfile profile) {
        int radius = profile.hazardRadius();
        if (radius <= 0 || profile.hazards().isEmpty()) {
            return false;
        }
        // The checked column runs from one block below the ground to one block above the required
        // headroom. For example, radius 2 and headroom 2 check 5x5x5 = 125 blocks.
        int headroom = profile.requiredHeadroom() + 1; // also catch a ceiling hazard
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -1; dy <= headroom; dy++) {
                    if (profile.hazards().contains(ground.getRelative(dx, dy, dz).getType())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isSafeGround(Block ground, WorldProfile profile) {
        Material type = ground.getType();
        if (!type.isSolid()) return false;
        if (profile.blockedGround().contains(type)) return false;
        return true;
    }

    private static boolean hasHeadroom(Block ground, int needed) {
        for (int i = 1; i <= needed; i++) {
            Block above = ground.getRelative(0, i, 0);
            if (!above.isEmpty()) return false;
        }
        return true;
    }

    /**
     * Checks the per-world biome block list / allow list. The check is
     * best-effort: if the biome lookup fails, the spot passes.
     */
    private static boolean biomeAllowed(World world, int x, int y, int z, WorldProfile profile) {
        // With both lists empty, the biome lookup is skipped entirely.
        if (profile.blockedBiomes().isEmpty() && profile.allowedBiomes().isEmpty()) {
            return true;
        }
        String key;
        try {
            Object biome = world.getBiome(x, y, z);
            // Keyed biomes use their key, anything else falls back to its string form.
            key = (biome instanceof Keyed keyed)
                    ? keyed.getKey().getKey().toLowerCase(Locale.ROOT)
                    : String.valueOf(biome).toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            // Any failure in the lookup lets the spot pass.
            return true;
        }
        // When an allow list is set, it decides alone and the block list is ignored.
        if (!profile.allowedBiomes().isEmpty()) {
            return profile.allowedBiomes().contains(key);
        }
        return !profile.blockedBiomes().contains(key);
    }
}
