/*
 * Holds the effects section and plays its departure or arrival sound to one player, on the master
 * source at volume 1 and pitch 1.
 */
package de.welmetor.asyncrtp.config;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

import org.bukkit.entity.Player;

/** The {@code effects} section: arrival title and the sounds played on departure and arrival. */
public record EffectSettings(boolean titleEnabled, String departSound, String arriveSound) {

    public void playDepart(Player player) {
        play(player, departSound);
    }

    public void playArrive(Player player) {
        play(player, arriveSound);
    }

    /** A blank or missing key plays nothing. */
    private static void play(Player player, String key) {
        if (key == null || key.isBlank()) return;
        // Key.key gives a key without a namespace the minecraft namespace, which is why the tests
        // expect sound: minecraft:entity.player.levelup; a string Key rejects throws instead of
        // playing nothing.
        player.playSound(Sound.sound(Key.key(key), Sound.Source.MASTER, 1f, 1f));
    }
}
