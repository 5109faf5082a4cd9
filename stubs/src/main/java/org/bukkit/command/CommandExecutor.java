// Stand-in for the Paper API, not served here: only the members AsyncRTP calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
