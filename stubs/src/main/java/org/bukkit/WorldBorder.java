// Stand-in for the Paper API, not served here: only the members AsyncRTP calls.
package org.bukkit;

public interface WorldBorder {
    double getSize();

    void setSize(double size);

    Location getCenter();

    void setCenter(double x, double z);
}
