// Stand-in for the Paper API, not served here: only the members AsyncRTP calls.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getVersion();
}
