/*
 * Connects player events to the teleport service. Moving or taking damage during a warmup cancels
 * the pending teleport, and quitting cancels any request. Joining can trigger an automatic
 * teleport after a delay. The move and damage handlers run at MONITOR and ignore cancelled events,
 * so they react only to movement and damage that actually took effect.
 */
package de.welmetor.asyncrtp.listener;

import de.welmetor.asyncrtp.AsyncRtpPlugin;
import de.welmetor.asyncrtp.config.JoinSettings;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Cancels teleport requests on movement/damage and runs the on-join teleport. */
public final class PlayerListener implements Listener {

    private final AsyncRtpPlugin plugin;

    public PlayerListener(AsyncRtpPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.config().cancelOnMove()) return;
        Player player = event.getPlayer();
        // Returning here skips the origin lookup for the many move events of players who are not
        // warming up.
        if (!plugin.service().isWarmingUp(player.getUniqueId())) return;
        Location origin = plugin.service().warmupOrigin(player.getUniqueId());
        if (origin == null) return;
        Location now = event.getTo();
        // Changing worlds cancels even with matching coordinates. This check must come first
        // because Location.distanceSquared throws when the two locations are in different worlds.
        if (origin.getWorld() != null && !origin.getWorld().equals(now.getWorld())) {
            plugin.service().cancel(player, "cancelled-move");
        } else if (origin.distanceSquared(now) > 1.0) {
            plugin.service().cancel(player, "cancelled-move");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!plugin.config().cancelOnDamage()) return;
        if (event.getEntity() instanceof Player player && plugin.service().isWarmingUp(player.getUniqueId())) {
            plugin.service().cancel(player, "cancelled-damage");
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Runs whatever the move and damage toggles say, so nothing stays pending after the player
        // leaves.
        plugin.service().cancel(event.getPlayer(), "cancelled-move");
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        JoinSettings settings = plugin.config().join();
        if (!settings.enabled()) return;
        Player player = event.getPlayer();
        // Returning players are skipped when only first joins count, and players with a respawn
        // point are skipped when bed owners are excluded.
        if (settings.firstJoinOnly() && player.hasPlayedBefore()) return;
        if (settings.onlyWithoutBed() && player.getRespawnLocation() != null) return;
        World world = Bukkit.getWorld(settings.world());
        if (world == null) {
            plugin.getLogger().warning("on-join: world '" + settings.world() + "' does not exist");
            return;
        }

        // The teleport is scheduled on the player's own scheduler after delayTicks. The online
        // check inside guards against the player leaving during the delay.
        plugin.scheduler().runAtEntityLater(player, () -> {
            if (!player.isOnline()) return;
            plugin.service().teleportNow(player, world).thenAccept(done -> {
                // The message is sent only if the future reports success and join messages are
                // enabled.
                if (done && settings.message()) {
                    player.sendMessage(plugin.messages().get("join-teleported"));
                }
            });
        }, settings.delayTicks());
    }
}
