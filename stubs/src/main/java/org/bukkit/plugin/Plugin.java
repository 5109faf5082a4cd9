// Stand-in for the Paper API, not served here: only the members AsyncRTP calls.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    String getName();

    Logger getLogger();

    boolean isEnabled();
}
