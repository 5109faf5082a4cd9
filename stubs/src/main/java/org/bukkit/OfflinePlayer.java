// Stand-in for the Paper API, not served here: only the members AsyncRTP calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    Player getPlayer();

    UUID getUniqueId();

    boolean isOnline();

    boolean hasPlayedBefore();
}
