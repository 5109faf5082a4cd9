// Stand-in for a Vault economy plug-in (none runs here): a balance per player, starting at 0.
package standin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.OfflinePlayer;

public final class StandInEconomy extends StandInServer.NamedPlugin implements Economy {
    StandInEconomy() {
        super("Vault");
    }

    private final Map<UUID, Double> balances = new HashMap<>();

    public double balance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    public void setBalance(OfflinePlayer player, double amount) {
        balances.put(player.getUniqueId(), amount);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return balance(player) >= amount;
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (!has(player, amount)) {
            return new EconomyResponse(ResponseType.FAILURE);
        }
        setBalance(player, balance(player) - amount);
        // Responses here carry only a type, whereas Vault's EconomyResponse also reports the
        // amount, the new balance and an error message.
        return new EconomyResponse(ResponseType.SUCCESS);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        setBalance(player, balance(player) + amount);
        return new EconomyResponse(ResponseType.SUCCESS);
    }

    @Override
    public String format(double amount) {
        return String.format(Locale.ROOT, "%.2f coins", amount);
    }
}
