/*
 * Builds one world's random-teleport settings from a configuration section, filling each missing
 * key from a fallback profile or, when there is none, from built-in defaults. read parses scalars,
 * enums and material or biome lists through the private helpers, clamps or repairs out-of-range
 * numbers with warnings, and hands everything to the private constructor. Once built, the profile
 * only answers queries, and effectiveMaxRadius and the two center methods swap in world-border
 * values when the border option is on.
 */
package de.welmetor.asyncrtp.config;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

/** Per-world configuration: enable flag, radius logic, height bounds, search mode and safety rules. */
public final class WorldProfile {

    public enum SearchMode { SURFACE, NETHER, HIGHEST_SOLID }

    public enum Shape { CIRCLE, SQUARE }

    /**
     * Used only when neither the section nor a fallback lists hazard-blocks; readMaterials copies
     * it into a new EnumSet, so this shared constant is never handed out.
     */
    private static final Set<Material> DEFAULT_HAZARDS = EnumSet.of(
            Material.LAVA, Material.WATER, Material.FIRE, Material.SOUL_FIRE,
            Material.CACTUS, Material.MAGMA_BLOCK, Material.CAMPFIRE,
            Material.SOUL_CAMPFIRE, Material.SWEET_BERRY_BUSH, Material.POWDER_SNOW);

    private final String worldName;
    private final boolean enabled;
    private final Shape shape;
    private final boolean useWorldBorder;
    private final int centerX;
    private final int centerZ;
    private final int minRadius;
    private final int maxRadius;
    private final int minY;
    private final int maxY;
    private final SearchMode searchMode;
    private final int requiredHeadroom;
    private final Set<Material> blockedGround;
    /**
     * Stored lowercased with "minecraft:" removed, so "minecraft:Desert" becomes "desert".
     */
    private final Set<String> blockedBiomes;
    private final Set<String> allowedBiomes;
    private final int queueSize;
    /**
     * Always between 0 and 7 after read.
     */
    private final int hazardRadius;
    private final Set<Material> hazards;

    private WorldProfile(String worldName, boolean enabled, Shape shape, boolean useWorldBorder,
                         int centerX, int centerZ, int minRadius, int maxRadius, int minY, int maxY,
                         SearchMode searchMode, int requiredHeadroom, Set<Material> blockedGround,
                         Set<String> blockedBiomes, Set<String> allowedBiomes, int queueSize,
                         int hazardRadius, Set<Material> hazards) {
        this.worldName = worldName;
        this.enabled = enabled;
        this.shape = shape;
        this.useWorldBorder = useWorldBorder;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.minRadius = minRadius;
        this.maxRadius = maxRadius;
        this.minY = minY;
        this.maxY = maxY;
        this.searchMode = searchMode;
        this.requiredHeadroom = requiredHeadroom;
        this.blockedGround = blockedGround;
        this.blockedBiomes = blockedBiomes;
        this.allowedBiomes = allowedBiomes;
        this.queueSize = queueSize;
        this.hazardRadius = hazardRadius;
        this.hazards = hazards;
    }

    /**
     * A null fallback selects the built-in defaults, and each key absent from s inherits the
     * matching fallback value. The radius repair runs after this merge, so an inherited maximum
     * can be raised too.
     */
    public static WorldProfile read(String name, ConfigurationSection s, WorldProfile fallback, Logger log) {
        // Without a fallback, worlds are enabled unless the key says otherwise.
        boolean enabled = s.getBoolean("enabled", fallback == null || fallback.enabled);
        Shape shape = enumOr(Shape.class, s.getString("shape"),
                fallback != null ? fallback.shape : Shape.CIRCLE, log);
        boolean border = s.getBoolean("use-world-border",
                fallback != null && fallback.useWorldBorder);
        int cx = s.getInt("center-x", fallback != null ? fallback.centerX : 0);
        int cz = s.getInt("center-z", fallback != null ? fallback.centerZ : 0);
        int min = s.getInt("min-radius", fallback != null ? fallback.minRadius : 250);
        int max = s.getInt("max-radius", fallback != null ? fallback.maxRadius : 2000);
        // Equal values also trigger the repair: min 300 with max 300 or 200 gives max 800 and a
        // warning.
        if (max <= min) {
            log.warning("World '" + name + "': max-radius must be larger than min-radius; using " + (min + 500));
            max = min + 500;
        }
        // The height bounds are taken as given, with no clamping or ordering check.
        int minY = s.getInt("min-y", fallback != null ? fallback.minY : 45);
        int maxY = s.getInt("max-y", fallback != null ? fallback.maxY : 250);
        SearchMode mode = enumOr(SearchMode.class, s.getString("search-mode"),
                fallback != null ? fallback.searchMode : SearchMode.SURFACE, log);
        // A headroom of 0 or below becomes 1.
        int headroom = Math.max(1, s.getInt("required-headroom",
                fallback != null ? fallback.requiredHeadroom : 2));
        int queue = Math.max(0, s.getInt("queue-size", fallback != null ? fallback.queueSize : 6));
        // Clamped into 0..7: 10 becomes 7, -3 becomes 0.
        int hazardRadius = Math.max(0, Math.min(7, s.getInt("hazard-radius",
                fallback != null ? fallback.hazardRadius : 2)));

        Set<Material> ground = readMaterials(name, s, "blocked-ground",
                fallback != null ? fallback.blockedGround : Set.of(), log);
        Set<Material> hazards = readMaterials(name, s, "hazard-blocks",
                fallback != null ? fallback.hazards : DEFAULT_HAZARDS, log);
        Set<String> blockedBiomes = readBiomes(s, "blocked-biomes",
                fallback != null ? fallback.blockedBiomes : Set.of());
        Set<String> allowedBiomes = readBiomes(s, "allowed-biomes",
                fallback != null ? fallback.allowedBiomes : Set.of());

        return new WorldProfile(name, enabled, shape, border, cx, cz, min, max, minY, maxY, mode,
                headroom, ground, blockedBiomes, allowedBiomes, queue, hazardRadius, hazards);
    }

    /**
     * A key that is absent or not a list copies the fallback. A list replaces the fallback
     * entirely, so an empty list clears the defaults. Names Material.matchMaterial cannot resolve
     * are logged and skipped instead of failing the load.
     */
    private static Set<Material> readMaterials(String world, ConfigurationSection s, String key,
                                               Set<Material> fallback, Logger log) {
        Set<Material> out = EnumSet.noneOf(Material.class);
        if (!s.isList(key)) {
            out.addAll(fallback);
            return out;
        }
        for (String raw : s.getStringList(key)) {
            Material m = Material.matchMaterial(raw);
            if (m == null) {
                log.warning("World '" + world + "': unknown material '" + raw + "' in " + key);
                continue;
            }
            out.add(m);
        }
        return out;
    }

    /**
     * Same list-replaces-fallback rule as readMaterials, but names are only normalized and never
     * checked against real biomes.
     */
    private static Set<String> readBiomes(ConfigurationSection s, String key, Set<String> fallback) {
        if (!s.isList(key)) return new HashSet<>(fallback);
        Set<String> out = new HashSet<>();
        for (String raw : s.getStringList(key)) {
            // replace removes "minecraft:" wherever it appears, and trim runs last, so surrounding
            // spaces are dropped too.
            out.add(raw.toLowerCase(Locale.ROOT).replace("minecraft:", "").trim());
        }
        return out;
    }

    /**
     * Absent or blank text silently yields the fallback. Other text is uppercased before lookup,
     * so "square" matches SQUARE, and an unknown value logs a warning and also yields the
     * fallback.
     */
    private static <E extends Enum<E>> E enumOr(Class<E> type, String raw, E fallback, Logger log) {
        if (raw == null || raw.isBlank()) return fallback;
        try {
            return Enum.valueOf(type, raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            log.warning("'" + raw + "' is not a valid " + type.getSimpleName() + ", using " + fallback);
            return fallback;
        }
    }

    /** Max radius clamped to the active world border (if configured). */
    public int effectiveMaxRadius(World world) {
        if (!useWorldBorder || world == null) return maxRadius;
        // Half the border size minus a 16-block margin, truncated: size 10000 gives 4984.
        int borderRadius = (int) (world.getWorldBorder().getSize() / 2.0) - 16;
        // The result never drops below minRadius + 1: a border size of 100 gives 34, but with
        // minRadius 250 the method returns 251.
        return Math.max(minRadius + 1, Math.min(maxRadius, borderRadius));
    }

    /** Center X, taken from the world border center when configured. */
    public int effectiveCenterX(World world) {
        // getBlockX floors the border center, so -10.5 becomes -11.
        return useWorldBorder && world != null ? world.getWorldBorder().getCenter().getBlockX() : centerX;
    }

    /**
     * Same rule as effectiveCenterX, for the Z axis.
     */
    public int effectiveCenterZ(World world) {
        return useWorldBorder && world != null ? world.getWorldBorder().getCenter().getBlockZ() : centerZ;
    }

    public String worldName() { return worldName; }
    public boolean enabled() { return enabled; }
    public Shape shape() { return shape; }
    public int minRadius() { return minRadius; }
    public int minY() { return minY; }
    public int maxY() { return maxY; }
    public SearchMode searchMode() { return searchMode; }
    public int requiredHeadroom() { return requiredHeadroom; }
    /**
     * The stored set itself is returned, so changes a caller makes show up in this profile.
     */
    public Set<Material> blockedGround() { return blockedGround; }
    public Set<String> blockedBiomes() { return blockedBiomes; }
    public Set<String> allowedBiomes() { return allowedBiomes; }
    public int queueSize() { return queueSize; }
    public int hazardRadius() { return hazardRadius; }
    public Set<Material> hazards() { return hazards; }
}
