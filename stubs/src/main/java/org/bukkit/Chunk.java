// Stand-in for the Paper API, not served here: only the members AsyncRTP calls.
package org.bukkit;

public interface Chunk {
}
