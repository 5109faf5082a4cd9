// Stand-in for the Paper API, not served here: only the members AsyncRTP calls.
package org.bukkit.command;

public final class PluginCommand extends Command {
    private CommandExecutor executor;

    public PluginCommand(String usage) {
        super(usage);
    }

    /**
     * Null until setExecutor is called here; Bukkit starts every plug-in command with the owning
     * plug-in as its executor.
     */
    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }
}
