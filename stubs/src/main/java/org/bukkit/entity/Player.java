// Stand-in for the Paper API, not served here: only the members AsyncRTP calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends Entity, CommandSender, OfflinePlayer {
    PlayerInventory getInventory();

    Location getRespawnLocation();
}
