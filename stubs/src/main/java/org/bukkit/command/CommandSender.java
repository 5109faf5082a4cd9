// Stand-in for the Paper API, not served here: only the members AsyncRTP calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    boolean hasPermission(String name);
}
