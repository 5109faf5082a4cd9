// Stand-in for the Paper API, not served here: only the members AsyncRTP calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
