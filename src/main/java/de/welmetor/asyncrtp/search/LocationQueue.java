package de.welmetor.asyncrtp.search;

import de.welmetor.asyncrtp.AsyncRtpPlugin;
import de.welmetor.asyncrtp.config.WorldProfile;
import de.welmetor.asyncrtp.util.SchedulerAdapter;

import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Pre-generates safe locations so {@code /rtp} can answer instantly.
 *
 * <p>Each world keeps its own small queue. On every refill tick, a world
 * that is below its {@code queue-size} and not already being filled
 * asks {@link LocationSearch} for a fresh candidate and pushes it.
 *
 * <p>{@link #poll(World)} is non-blocking - returns {@code null} when
 * the queue is empty. {@link RtpService} falls back to inline search
 * in that case.
 */
public final class LocationQueue {

    private final AsyncRtpPlugin plugin;
    private final Map<String, Deque<Location>> ready = new ConcurrentHashMap<>();
    private final Map<String, Boolean> filling = new ConcurrentHashMap<>();
    private SchedulerAdapter.Task task;

    public LocationQueue(AsyncRtpPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Stopping first means a restart cancels the old timer and drops all queued spots and fill
        // flags, so repeated start() calls never leave two timers running.
        stop();
        if (!plugin.config().queueEnabled()) return;
        int interval = plugin.config().queueRefillTicks();
        task = plugin.scheduler().globalTimer(this::topUp, interval, interval);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        ready.clear();
        filling.clear();
    }

    /**
     * Returns the next pre-generated location, {@code null} when the
     * queue is empty for this world.
     */
    public Location poll(World world) {
        Deque<Location> deque = ready.get(world.getName());
        return deque == null ? null : deque.poll();
    }

    public int size(World world) {
        Deque<Location> deque = ready.get(world.getName());
        return deque == null ? 0 : deque.size();
    }

    private void topUp() {
        for (var entry : plugin.config().worlds().entrySet()) {
            String name = entry.getKey();
            WorldProfile profile = entry.getValue();
            // A queue-size of zero or less turns pre-generation off for that world.
            if (!profile.enabled() || profile.queueSize() <= 0) continue;

            World world = Bukkit.getWorld(name);
            if (world == null) continue;

            Deque<Location> deque = ready.computeIfAbsent(name, k -> new ConcurrentLinkedDeque<>());
            if (deque.size() >= profile.queueSize()) continue;
            // At most one search per world is in flight. Without this flag, every tick would start
            // another search while a slow one is still loading chunks.
            if (Boolean.TRUE.equals(filling.get(name))) continue;

            filling.put(name, Boolean.TRUE);
            plugin.search().find(world, profile, plugin.config().attemptsForQueue(), null, null)
                    .thenAccept(loc -> {
                        // Cleared on every completion, including a null result, so the next tick
                        // can try again.
                        filling.put(name, Boolean.FALSE);
                        // Re-checked because the deque may have changed while the search ran.
                        if (loc != null && deque.size() < profile.queueSize()) {
                            deque.add(loc);
                        }
                    });
        }
    }
}
