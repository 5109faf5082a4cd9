package de.welmetor.asyncrtp.search;

import de.welmetor.asyncrtp.AsyncRtpPlugin;
import de.welmetor.asyncrtp.config.WorldProfile;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Bounded retry loop that finds a safe spot for one rtp request.
 *
 * <p>Each attempt picks a random point, loads its chunk with
 * {@code getChunkAtAsync} and checks the column with
 * {@link SurfaceScanner}; the next attempt starts from the chunk callback.
 */
public final class LocationSearch {

    private final AsyncRtpPlugin plugin;

    public LocationSearch(AsyncRtpPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Finds a safe {@link Location}, retrying up to {@code maxAttempts}
     * times with random coordinates from the world profile shape.
     * Completes with {@code null} when nothing was found.
     */
    public CompletableFuture<Location> find(World world, WorldProfile profile, int maxAttempts,
                                            Integer minOverride, Integer maxOverride) {
        CompletableFuture<Location> result = new CompletableFuture<>();

        if (world == null || profile == null || !profile.enabled()) {
            result.complete(null);
            return result;
        }

        int min = (minOverride != null) ? minOverride : profile.minRadius();
        int max = (maxOverride != null) ? maxOverride : profile.effectiveMaxRadius(world);
        // An empty or inverted range is widened. For example, min 500 and max 300 searches 500 to
        // 600.
        if (max <= min) max = min + 100;

        step(world, profile, min, max, maxAttempts, result, 0);
        return result;
    }

    private void step(World world, WorldProfile profile,
                      int min, int max, int maxAttempts,
                      CompletableFuture<Location> result, int attempt) {
        if (attempt >= maxAttempts) {
            result.complete(null);
            return;
        }

        // Attempts run one after another, never in parallel. Each one starts from the previous
        // chunk callback, so maxAttempts also caps how many chunks get loaded or generated.
        int[] point = randomPoint(world, profile, min, max);
        // Keep the candidate far enough from its chunk edges that the hazard
        // check stays inside the one chunk loaded for this attempt.
        int x = awayFromChunkEdge(point[0], profile.hazardRadius());
        int z = awayFromChunkEdge(point[1], profile.hazardRadius());

        world.getChunkAtAsync(x >> 4, z >> 4, true).thenAccept(chunk -> {
            Location candidate = SurfaceScanner.scan(world, x, z, profile);
            if (candidate != null) {
                result.complete(candidate);
                return;
            }
            step(world, profile, min, max, maxAttempts, result, attempt + 1);
        }).exceptionally(error -> {
            plugin.getLogger().warning(
                    "Chunk at " + x + "/" + z + " could not be loaded: " + error.getMessage());
            step(world, profile, min, max, maxAttempts, result, attempt + 1);
            return null;
        });
    }

    private int[] randomPoint(World world, WorldProfile profile, int min, int max) {
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        int cx = profile.effectiveCenterX(world);
        int cz = profile.effectiveCenterZ(world);

        if (profile.shape() == WorldProfile.Shape.SQUARE) {
            int dx = pickAxis(rng, min, max);
            int dz = pickAxis(rng, min, max);
            return new int[] { cx + dx, cz + dz };
        }

        double angle = rng.nextDouble() * Math.PI * 2d;
        // Taking the square root of a value uniform between min² and max² spreads points evenly
        // over the ring's area. A uniform distance would crowd them near the centre. For example,
        // min 0, max 1000 and a random 0.25 give a distance of 500.
        double distance = Math.sqrt(rng.nextDouble() * ((double) max * max - (double) min * min)
                + (double) min * min);
        int dx = (int) Math.round(Math.cos(angle) * distance);
        int dz = (int) Math.round(Math.sin(angle) * distance);
        return new int[] { cx + dx, cz + dz };
    }

    /**
     * Pulls a coordinate the given number of blocks inside its 16x16
     * chunk so that {@link WorldProfile#hazardRadius()} cannot reach
     * across a chunk border. Keeps the original value when it is already
     * far enough from both edges.
     */
    static int awayFromChunkEdge(int coord, int margin) {
        // Masking with 15 gives the offset inside the chunk for negative coordinates too. For
        // example, coord 33 with margin 3 has local 1, is clamped to 3, and returns 35. Coord -1
        // has local 15, is clamped to 12, and returns -4, which stays in chunk -1.
        int local = coord & 15;
        int clamped = Math.max(margin, Math.min(15 - margin, local));
        return coord - local + clamped;
    }

    private int pickAxis(ThreadLocalRandom rng, int min, int max) {
        // The bound is max - min + 1, so max itself can be picked. The sign is chosen separately,
        // so each axis offset has an absolute value between min and max.
        int value = min + rng.nextInt(max - min + 1);
        return rng.nextBoolean() ? value : -value;
    }
}
