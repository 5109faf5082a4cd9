// Stand-in for the Paper API, not served here: only the members AsyncRTP calls.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> T load(Class<T> service);
}
