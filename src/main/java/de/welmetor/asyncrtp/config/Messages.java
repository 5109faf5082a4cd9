/*
 * Turns a message key into a chat Component by looking up messages.<key> in the loaded
 * configuration. It parses the text as MiniMessage and fills in the placeholders given as
 * name/value pairs.
 */
package de.welmetor.asyncrtp.config;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.ConfigurationSection;

/** The {@code messages} section, written in MiniMessage. */
public final class Messages {

    /**
     * The root configuration, not the messages section, which is why get adds the messages. prefix
     * itself.
     */
    private final ConfigurationSection config;

    public Messages(ConfigurationSection config) {
        this.config = config;
    }

    /**
     * Each name/value pair becomes an unparsed placeholder, e.g. get("cooldown", "time", "2m 5s")
     * fills {@code <time>}. A missing key shows the key itself.
     */
    public Component get(String key, Object... pairs) {
        String raw = config.getString("messages." + key);
        if (raw == null) return Component.text(key);
        TagResolver.Builder resolver = TagResolver.builder();
        // Pairs are read two at a time; an odd last name without a value is dropped, and
        // String.valueOf turns numbers or null into text.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            // Unparsed placeholders insert the value as plain text, so tags inside a player name
            // or an amount are shown literally instead of being interpreted.
            resolver.resolver(Placeholder.unparsed(String.valueOf(pairs[i]), String.valueOf(pairs[i + 1])));
        }
        return MiniMessage.miniMessage().deserialize(raw, resolver.build());
    }
}
