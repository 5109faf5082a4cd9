/*
 * Handles /rtp. A single reload argument reads config.yml again and restarts the spot queue, but
 * only for senders holding asyncrtp.reload. A bare /rtp from a player asks RtpService for a random
 * teleport in the world the player is standing in.
 */
package de.welmetor.asyncrtp.command;

import de.welmetor.asyncrtp.AsyncRtpPlugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** {@code /rtp} teleports the player in their own world; {@code /rtp reload} reads config.yml again. */
public final class RtpCommand implements CommandExecutor {

    public static final String PERM_RELOAD = "asyncrtp.reload";

    private final AsyncRtpPlugin plugin;

    public RtpCommand(AsyncRtpPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // equalsIgnoreCase lets RELOAD or Reload work as well.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            // The console has every permission.
            if (!sender.hasPermission(PERM_RELOAD)) {
                sender.sendMessage(plugin.messages().get("no-permission"));
                return true;
            }
            plugin.readSettings();
            // The queue is started again only after readSettings has replaced the settings.
            plugin.queue().start();
            sender.sendMessage(plugin.messages().get("reloaded"));
            return true;
        }
        // Anything else is answered with the usage.
        if (args.length > 0) return false;
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.messages().get("players-only"));
            return true;
        }
        // The player's current world is passed, so /rtp never moves a player to another world.
        plugin.service().request(player, player.getWorld());
        return true;
    }
}
