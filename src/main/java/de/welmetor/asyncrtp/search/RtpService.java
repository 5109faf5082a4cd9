/*
 * Handles a player's random-teleport request. request() runs the eligibility checks and either
 * calls run() at once or schedules it after a warmup, tracking the pending task and starting
 * position per player in two maps. run() and teleportNow() both obtain a target through locate(),
 * which prefers a rechecked queued spot and otherwise starts a fresh search. finish() performs the
 * teleport and, on success, marks the cooldown and applies arrival effects, invulnerability and
 * messages. The fee is only checked in request() and is taken in run() once a target exists.
 */
package de.welmetor.asyncrtp.search;

import de.welmetor.asyncrtp.AsyncRtpPlugin;
import de.welmetor.asyncrtp.config.RtpConfig;
import de.welmetor.asyncrtp.config.WorldProfile;
import de.welmetor.asyncrtp.util.SchedulerAdapter;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Entry point for random teleport requests.
 *
 * <pre>
 *   request(player)
 *     ├─ world disabled?               abort
 *     ├─ already warming up?           abort
 *     ├─ inventory full?               abort (config)
 *     ├─ on cooldown?                  abort
 *     ├─ cant afford?                  abort
 *     ├─ warmup &gt; 0 seconds?            schedule deferred run()
 *     └─ otherwise                   run()
 * </pre>
 *
 * <p>{@code run()} ties together {@link LocationQueue#poll},
 * fresh {@link LocationSearch#find} lookup, charging an economy fee,
 * player notification, and the arrival effects.
 */
public final class RtpService {

    public static final String PERM_BYPASS_COOLDOWN = "asyncrtp.bypass.cooldown";
    public static final String PERM_BYPASS_WARMUP = "asyncrtp.bypass.warmup";
    public static final String PERM_BYPASS_COST = "asyncrtp.bypass.cost";

    private final AsyncRtpPlugin plugin;
    /**
     * Pending warmup task per player id; a present key is what isWarmingUp reports. Entries leave
     * through cancel() or when the task itself fires.
     */
    private final Map<UUID, SchedulerAdapter.Task> warmups = new ConcurrentHashMap<>();
    /**
     * Position the player stood at when the warmup began, exposed through warmupOrigin(id) and
     * added and removed alongside the warmups entry.
     */
    private final Map<UUID, Location> warmupOrigin = new ConcurrentHashMap<>();

    public RtpService(AsyncRtpPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean isWarmingUp(UUID id) {
        return warmups.containsKey(id);
    }

    /**
     * Both map entries are always removed, but the task is cancelled and the reasonKey message
     * sent only when a warmup was pending, so calling this for an idle player does nothing
     * visible.
     */
    public void cancel(Player player, String reasonKey) {
        SchedulerAdapter.Task task = warmups.remove(player.getUniqueId());
        warmupOrigin.remove(player.getUniqueId());
        if (task != null) {
            task.cancel();
            player.sendMessage(plugin.messages().get(reasonKey));
        }
    }

    public Location warmupOrigin(UUID id) {
        return warmupOrigin.get(id);
    }

    /**
     * Each check returns early with its own message, in this order: world, warmup, inventory,
     * cooldown, cost. Cooldown and cost are evaluated only here, not again when a deferred run()
     * fires.
     */
    public void request(Player player, World source) {
        RtpConfig config = plugin.config();
        WorldProfile profile = config.world(source.getName());

        if (profile == null || !profile.enabled()) {
            player.sendMessage(plugin.messages().get("wrong-world"));
            return;
        }

        if (isWarmingUp(player.getUniqueId())) {
            player.sendMessage(plugin.messages().get("already-searching"));
            return;
        }

        // firstEmpty() returns -1 when every inventory slot is taken.
        if (config.requireFreeInventorySlot()
                && player.getInventory().firstEmpty() == -1) {
            player.sendMessage(plugin.messages().get("inventory-full"));
            return;
        }

        // Cooldown / cost / warmup resolution.
        int cooldown = config.cooldownFor(player);
        if (!player.hasPermission(PERM_BYPASS_COOLDOWN)) {
            // The remaining value is passed to formatTime, which reads it as seconds.
            long remaining = plugin.cooldowns().remaining(player.getUniqueId(), cooldown);
            if (remaining > 0) {
                player.sendMessage(plugin.messages().get("cooldown", "time", formatTime(remaining)));
                return;
            }
        }

        double cost = config.costFor(player);
        // Decided once and carried through run() and finish(); economy disabled, zero cost or the
        // bypass permission each make the request free.
        boolean chargeable = config.economyEnabled() && cost > 0 && !player.hasPermission(PERM_BYPASS_COST);
        // Only a balance check; the money itself is taken later in run().
        if (chargeable && !plugin.economy().canAfford(player, cost)) {
            player.sendMessage(plugin.messages().get("too-expensive",
                    "cost", plugin.economy().format(cost)));
            return;
        }

        // Warmup is in seconds; the bypass permission forces the immediate branch.
        int warmup = player.hasPermission(PERM_BYPASS_WARMUP) ? 0 : config.warmupFor(player);
        if (warmup <= 0) {
            run(player, source, profile, chargeable, cost);
        } else {
            player.sendMessage(plugin.messages().get("warmup", "seconds", warmup));
            warmupOrigin.put(player.getUniqueId(), player.getLocation());
            // Seconds are converted to ticks at 20 per second, so a 3 second warmup runs after 60
            // ticks.
            SchedulerAdapter.Task task = plugin.scheduler().runAtEntityLater(
                    player,
                    () -> {
                        // Both entries are cleared before anything else, so a player who went
                        // offline does not stay marked as warming up.
                        warmups.remove(player.getUniqueId());
                        warmupOrigin.remove(player.getUniqueId());
                        if (player.isOnline()) {
                            run(player, source, profile, chargeable, cost);
                        }
                    },
                    warmup * 20L
            );
            // The task handle is stored only after scheduling returns, which is what later makes
            // cancel() able to stop it.
            warmups.put(player.getUniqueId(), task);
        }
    }

    /**
     * Teleports right away using the queue or a fresh search.
     * Skips the cooldown, warmup and cost checks.
     */
    public CompletableFuture<Boolean> teleportNow(Player player, World source) {
        // Passes charged false and cost 0 to finish(), so no fee is reported or refunded; the
        // cooldown is still marked on success unless the player can bypass it.
        WorldProfile profile = plugin.config().world(source.getName());
        if (profile == null || !profile.enabled()) {
            return CompletableFuture.completedFuture(false);
        }
        return locate(player, source, profile).thenCompose(target -> {
            if (target == null) {
                return CompletableFuture.completedFuture(false);
            }
            return finish(player, target, false, 0);
        });
    }

    // --- internals ---------------------------------------------------------

    private void run(Player player, World source, WorldProfile profile, boolean chargeable, double cost) {
        player.sendMessage(plugin.messages().get("searching"));
        plugin.config().effects().playDepart(player);

        // The lookup completes later, so the player's online state is checked again inside the
        // callback.
        locate(player, source, profile).thenAccept(target -> {
            if (!player.isOnline()) return;

            if (target == null) {
                player.sendMessage(plugin.messages().get("no-spot"));
                // A failed search starts the cooldown only when countFailedAttempts is enabled and
                // the player lacks the bypass.
                if (plugin.config().countFailedAttempts() && !player.hasPermission(PERM_BYPASS_COOLDOWN)) {
                    plugin.cooldowns().mark(player.getUniqueId());
                }
                return;
            }

            // charge() can still fail if the balance dropped since canAfford(); the player is then
            // not teleported.
            if (chargeable && !plugin.economy().charge(player, cost)) {
                player.sendMessage(plugin.messages().get("too-expensive",
                        "cost", plugin.economy().format(cost)));
                return;
            }

            finish(player, target, chargeable, cost);
        });
    }

    private CompletableFuture<Location> locate(Player player, World source, WorldProfile profile) {
        // Queued spots were searched without the player's radius overrides, so a player whose
        // group sets a radius skips the queue and gets a fresh search.
        boolean overridden = plugin.config().radiusOverrideMin(player) != null
                || plugin.config().radiusOverrideMax(player) != null;
        // An empty queue yields null, which falls through to the fresh search below.
        Location queued = overridden ? null : plugin.queue().poll(source);
        if (queued != null) {
            // Re-verify quickly before committing.
            int x = queued.getBlockX(), z = queued.getBlockZ();
            // The chunk is loaded (generated if needed) before rescanning the column; the rescan
            // result, not the queued location, becomes the target.
            return source.getChunkAtAsync(x >> 4, z >> 4, true).thenCompose(chunk -> {
                Location recheck = SurfaceScanner.scan(source, x, z, profile);
                if (recheck != null) {
                    return CompletableFuture.completedFuture(recheck);
                }
                // queue entry is no longer safe - fall through to a live scan
                return search(player, source, profile);
            }).exceptionallyCompose(error -> search(player, source, profile));
        }
        return search(player, source, profile);
    }

    private CompletableFuture<Location> search(Player player, World source, WorldProfile profile) {
        // Attempts and radius overrides come from the player's settings; null overrides let find()
        // use the profile radii.
        return plugin.search().find(
                source, profile, plugin.config().attemptsFor(player),
                plugin.config().radiusOverrideMin(player),
                plugin.config().radiusOverrideMax(player));
    }

    private CompletableFuture<Boolean> finish(Player player, Location target, boolean charged, double cost) {
        // teleportAsync completes with false when the player was not moved.
        return player.teleportAsync(target).thenApply(ok -> {
            if (!ok) {
                // The fee taken in run() is given back, since the player was not moved.
                if (charged && cost > 0) {
                    plugin.economy().refund(player, cost);
                }
                player.sendMessage(plugin.messages().get("no-spot"));
                return false;
            }

            // On this path the cooldown starts only after a successful teleport.
            if (!player.hasPermission(PERM_BYPASS_COOLDOWN)) {
                plugin.cooldowns().mark(player.getUniqueId());
            }

            plugin.config().effects().playArrive(player);

            // Seconds to ticks again, so 5 seconds of protection ends after 100 ticks via a task
            // on the player's own scheduler.
            int invuln = plugin.config().invulnerableSeconds();
            if (invuln > 0) {
                player.setInvulnerable(true);
                plugin.scheduler().runAtEntityLater(player,
                        () -> player.setInvulnerable(false), invuln * 20L);
            }

            if (plugin.config().effects().titleEnabled()) {
                // Title fades in over 200 ms, stays 2 seconds and fades out over 400 ms.
                player.showTitle(Title.title(
                        plugin.messages().get("title-main"),
                        plugin.messages().get("title-sub",
                                "x", target.getBlockX(), "y", target.getBlockY(), "z", target.getBlockZ()),
                        Title.Times.times(
                                Duration.ofMillis(200),
                                Duration.ofSeconds(2),
                                Duration.ofMillis(400))));
            }
            // A target without a world is reported with "?" as its world name.
            player.sendMessage(plugin.messages().get("teleported",
                    "x", target.getBlockX(),
                    "y", target.getBlockY(),
                    "z", target.getBlockZ(),
                    "world", target.getWorld() != null ? target.getWorld().getName() : "?"));
            if (charged && cost > 0) {
                player.sendMessage(plugin.messages().get("charged",
                        "cost", plugin.economy().format(cost)));
            }
            return true;
        });
    }

    /**
     * Minutes are not capped at an hour: 125 gives "2m 5s", 45 gives "45s" and 3600 gives "60m
     * 0s".
     */
    public static String formatTime(long seconds) {
        long m = seconds / 60;
        long s = seconds % 60;
        return m > 0 ? m + "m " + s + "s" : s + "s";
    }
}
