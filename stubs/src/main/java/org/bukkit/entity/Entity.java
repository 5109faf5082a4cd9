// Stand-in for the Paper API, not served here: only the members AsyncRTP calls.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();

    World getWorld();

    Location getLocation();

    boolean teleport(Location location);

    CompletableFuture<Boolean> teleportAsync(Location location);

    void setInvulnerable(boolean invulnerable);
}
