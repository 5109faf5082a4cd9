/*
 * Wraps Vault's Economy service for checking, charging, refunding and formatting a teleport cost.
 * When Vault or a registered economy is missing, every check passes, every charge reports success,
 * refunds do nothing and amounts are printed plainly. Callers can therefore follow the same steps
 * with or without an economy.
 */
package de.welmetor.asyncrtp.hook;

import de.welmetor.asyncrtp.AsyncRtpPlugin;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Vault's economy, if Vault and an economy plug-in are loaded. Without one nothing is checked or
 * charged.
 */
public final class EconomyHook {

    /**
     * Null whenever Vault is not loaded or no Economy service is registered.
     */
    private final Economy economy;

    public EconomyHook(AsyncRtpPlugin plugin) {
        // Vault classes are only touched when that plugin is loaded.
        economy = Bukkit.getPluginManager().getPlugin("Vault") != null
                ? Bukkit.getServicesManager().load(Economy.class) : null;
        // Here the economy.enabled flag only decides whether this warning is logged.
        if (economy == null && plugin.config().economyEnabled()) {
            plugin.getLogger().warning("economy.enabled is set, but no Vault economy is registered; nothing will be charged");
        }
    }

    public boolean canAfford(Player player, double amount) {
        // True for any amount when there is no economy.
        return economy == null || economy.has(player, amount);
    }

    public boolean charge(Player player, double amount) {
        // transactionSuccess is false when the provider refuses the withdrawal, for example on too
        // low a balance, so the caller can stop before teleporting.
        return economy == null || economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    public void refund(Player player, double amount) {
        if (economy != null) {
            // The deposit's response is not checked.
            economy.depositPlayer(player, amount);
        }
    }

    public String format(double amount) {
        // Without an economy, 100 becomes 100.0, with no currency name.
        return economy != null ? economy.format(amount) : String.valueOf(amount);
    }
}
