/*
 * Serves PlaceholderAPI placeholders under the asyncrtp identifier: the requesting player's world
 * queue size, plus their remaining cooldown as raw seconds, as minutes and seconds, or as a ready
 * flag. tryRegister registers the expansion only when the PlaceholderAPI plugin is loaded, and
 * onRequest answers each lookup.
 */
package de.welmetor.asyncrtp.hook;

import de.welmetor.asyncrtp.AsyncRtpPlugin;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/** Exposes {@code %asyncrtp_...%} placeholders to PlaceholderAPI, if present. */
public final class PlaceholderHook extends PlaceholderExpansion {

    private final AsyncRtpPlugin plugin;

    public PlaceholderHook(AsyncRtpPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "asyncrtp";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public boolean persist() {
        // True keeps the expansion registered when PlaceholderAPI reloads its expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer offline, @NotNull String params) {
        // Checked before the null guard, so offline or unknown players get "0" rather than an
        // empty string.
        if (params.equalsIgnoreCase("queue")) {
            Player online = offline != null ? offline.getPlayer() : null;
            if (online == null) return "0";
            return String.valueOf(plugin.queue().size(online.getWorld()));
        }
        if (offline == null) return "";
        // Online players are measured against their own cooldownFor value, offline ones against
        // defaultCooldown.
        long left = plugin.cooldowns().remaining(offline.getUniqueId(),
                offline.isOnline() && offline.getPlayer() != null
                        ? plugin.config().cooldownFor(offline.getPlayer())
                        : plugin.config().defaultCooldown());
        return switch (params.toLowerCase()) {
            case "cooldown_seconds" -> String.valueOf(left);
            // 125 seconds left formats as "2m 5s".
            case "cooldown" -> left <= 0 ? "0s" : (left / 60) + "m " + (left % 60) + "s";
            case "ready" -> left <= 0 ? "true" : "false";
            // Null tells PlaceholderAPI the placeholder is unknown, so the text is left
            // unreplaced.
            default -> null;
        };
    }

    /** Registers the expansion, logging (not failing) on PlaceholderAPI issues. */
    public void tryRegister() {
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) return;
        try {
            this.register();
            plugin.getLogger().info("PlaceholderAPI expansion registered (%asyncrtp_...%)");
        } catch (Throwable error) {
            plugin.getLogger().warning("Could not register the PlaceholderAPI expansion: " + error.getMessage());
        }
    }
}
