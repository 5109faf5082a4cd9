/*
 * Reads config.yml once into final top-level values, the effects and on-join records, the list of
 * group sections and a WorldProfile per world. Per-player getters look through the groups on every
 * call, so a permission granted later counts without a reload. Group order in the file decides
 * which group wins. Each world profile is read with the defaults profile as its fallback, and the
 * warnings found while reading go to the given logger.
 */
package de.welmetor.asyncrtp.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The settings of config.yml. Per-player values come from the first listed group whose
 * permission the player has; a key that group leaves out, or no group at all, gives the
 * top-level value.
 */
public final class RtpConfig {

    /**
     * Seconds; the default of 300 is shown to players as 5m 0s.
     */
    private final int cooldown;
    /**
     * Seconds a player must wait without moving or taking damage before the teleport.
     */
    private final int warmup;
    private final double cost;
    /**
     * Search attempts for a player's own request; attemptsForQueue is used by the queue instead.
     */
    private final int attempts;
    private final boolean requireFreeInventorySlot;
    private final boolean countFailedAttempts;
    private final boolean cancelOnMove;
    private final boolean cancelOnDamage;
    private final int invulnerableSeconds;
    private final boolean economyEnabled;
    private final boolean queueEnabled;
    /**
     * Ticks between queue refills; the default of 40 is two seconds at 20 ticks per second.
     */
    private final int queueRefillTicks;
    private final int attemptsForQueue;
    private final EffectSettings effects;
    private final JoinSettings join;
    /**
     * Raw group sections in file order; their values are read only when a player is looked up.
     */
    private final List<ConfigurationSection> groups = new ArrayList<>();
    /**
     * LinkedHashMap keeps the worlds in the order the file lists them when worlds() is iterated.
     */
    private final Map<String, WorldProfile> worlds = new LinkedHashMap<>();

    public RtpConfig(ConfigurationSection c, Logger log) {
        // Every value has a default, so a missing key, or one whose value is not of the expected
        // type, falls back to it instead of failing.
        cooldown = c.getInt("cooldown", 300);
        warmup = c.getInt("warmup", 3);
        cost = c.getDouble("cost", 0);
        attempts = c.getInt("attempts", 20);
        requireFreeInventorySlot = c.getBoolean("require-free-inventory-slot", false);
        countFailedAttempts = c.getBoolean("count-failed-attempts", false);
        cancelOnMove = c.getBoolean("cancel-on-move", true);
        cancelOnDamage = c.getBoolean("cancel-on-damage", true);
        invulnerableSeconds = c.getInt("invulnerable-seconds", 3);
        economyEnabled = c.getBoolean("economy.enabled", false);
        queueEnabled = c.getBoolean("queue.enabled", true);
        queueRefillTicks = c.getInt("queue.refill-ticks", 40);
        attemptsForQueue = c.getInt("queue.attempts", 10);
        effects = new EffectSettings(c.getBoolean("effects.title", true),
                c.getString("effects.depart-sound", "entity.enderman.teleport"),
                c.getString("effects.arrive-sound", "entity.player.levelup"));
        join = new JoinSettings(c.getBoolean("on-join.enabled", false),
                c.getBoolean("on-join.first-join-only", true),
                c.getBoolean("on-join.only-without-bed", true),
                c.getString("on-join.world", "world"),
                c.getInt("on-join.delay-ticks", 20),
                c.getBoolean("on-join.message", true));

        ConfigurationSection groupSection = c.getConfigurationSection("groups");
        // Without a groups section the list stays empty and every player gets the top-level
        // values.
        if (groupSection != null) {
            for (String name : groupSection.getKeys(false)) {
                groups.add(groupSection.getConfigurationSection(name));
            }
        }

        // The defaults profile is read with no fallback of its own and then passed to every world
        // below.
        WorldProfile defaults = WorldProfile.read("defaults", c.getConfigurationSection("defaults"), null, log);
        ConfigurationSection worldSection = c.getConfigurationSection("worlds");
        if (worldSection != null) {
            for (String name : worldSection.getKeys(false)) {
                worlds.put(name, WorldProfile.read(name, worldSection.getConfigurationSection(name), defaults, log));
            }
        }
    }

    /** The first listed group whose permission the player has, or null. */
    private ConfigurationSection group(Player player) {
        // A player holding several group permissions gets the first group in file order; a group
        // without a permission key never matches.
        for (ConfigurationSection group : groups) {
            String permission = group.getString("permission");
            if (permission != null && player.hasPermission(permission)) return group;
        }
        return null;
    }

    private int groupInt(Player player, String key, int fallback) {
        ConfigurationSection group = group(player);
        // A matching group that leaves the key out still yields the top-level value; for example,
        // a group setting only warmup: 1 gets warmup 1 and the top-level cooldown of 300.
        return group != null ? group.getInt(key, fallback) : fallback;
    }

    private Integer groupRadius(Player player, String key) {
        ConfigurationSection group = group(player);
        // contains decides, so the result is null when no group matches or the group lacks the
        // key, while an explicit 0 is a real override.
        return group != null && group.contains(key) ? group.getInt(key, 0) : null;
    }

    public int cooldownFor(Player player) { return groupInt(player, "cooldown", cooldown); }
    public int warmupFor(Player player) { return groupInt(player, "warmup", warmup); }
    public int attemptsFor(Player player) { return groupInt(player, "attempts", attempts); }

    public double costFor(Player player) {
        ConfigurationSection group = group(player);
        // Same rule as groupInt: the group's cost if it sets one, otherwise the top-level cost.
        return group != null ? group.getDouble("cost", cost) : cost;
    }

    public Integer radiusOverrideMin(Player player) { return groupRadius(player, "min-radius"); }
    public Integer radiusOverrideMax(Player player) { return groupRadius(player, "max-radius"); }

    /** Null for a world without a section under {@code worlds}. */
    public WorldProfile world(String name) { return worlds.get(name); }

    /**
     * Returns the map itself, not a copy.
     */
    public Map<String, WorldProfile> worlds() { return worlds; }
    /**
     * The top-level cooldown, ignoring every group.
     */
    public int defaultCooldown() { return cooldown; }
    public boolean requireFreeInventorySlot() { return requireFreeInventorySlot; }
    public boolean countFailedAttempts() { return countFailedAttempts; }
    public boolean cancelOnMove() { return cancelOnMove; }
    public boolean cancelOnDamage() { return cancelOnDamage; }
    public int invulnerableSeconds() { return invulnerableSeconds; }
    public boolean economyEnabled() { return economyEnabled; }
    public boolean queueEnabled() { return queueEnabled; }
    public int queueRefillTicks() { return queueRefillTicks; }
    public int attemptsForQueue() { return attemptsForQueue; }
    public EffectSettings effects() { return effects; }
    public JoinSettings join() { return join; }
}
