// Stand-in for the Paper API, not served here: only the members AsyncRTP calls.
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
    int getY();

    Material getType();

    Block getRelative(int modX, int modY, int modZ);

    boolean isEmpty();
}
