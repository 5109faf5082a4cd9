/*
 * Checks the search rules directly, without a running plugin. It covers SurfaceScanner.scan on
 * column 8/8 of a StandInWorld with profiles parsed from inline YAML,
 * LocationSearch.awayFromChunkEdge, and CooldownStore with RtpService.formatTime at their limits.
 */
package de.welmetor.asyncrtp.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.welmetor.asyncrtp.config.WorldProfile;
import de.welmetor.asyncrtp.util.CooldownStore;

import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;
import standin.StandInWorld;

/** The rules the searches rest on, on blocks set by hand high above the stand-in terrain (plains at 8/8). */
class SearchRulesTest {

    private final StandInWorld world = new StandInWorld("world", false);

    /**
     * The profile is read without defaults, so keys the YAML leaves out take WorldProfile's own
     * defaults; the result is the Y the player would stand at, or null.
     */
    private Integer scanY(String profileYaml) {
        WorldProfile profile = WorldProfile.read("world",
                new FileConfiguration(new Yaml().load(profileYaml)), null, Logger.getLogger("test"));
        Location spot = SurfaceScanner.scan(world, 8, 8, profile);
        return spot == null ? null : spot.getBlockY();
    }

    @Test
    void scannerModesAndSafetyRules() {
        world.setType(8, 200, 8, Material.STONE);
        world.setType(8, 202, 8, Material.STONE);
        world.setType(8, 230, 8, Material.WATER);
        // The highest block is water, so SURFACE fails where HIGHEST_SOLID finds the stone below 250.
        assertNull(scanY("search-mode: surface"));
        // The stone at 202 is the highest solid block, so the player stands at 203.
        assertEquals(203, scanY("search-mode: highest_solid"));
        // NETHER takes the lowest floor with headroom: 200 has one free block only, 202 has two.
        assertEquals(203, scanY("{search-mode: nether, min-y: 195}"));
        assertEquals(201, scanY("{search-mode: nether, min-y: 195, required-headroom: 1}"));
        // Both stones lie above max-y 199, so nothing between 150 and 199 qualifies.
        assertNull(scanY("{search-mode: highest_solid, max-y: 199, min-y: 150}"));
        // Stone is the only floor found, and it is blocked.
        assertNull(scanY("{search-mode: highest_solid, blocked-ground: [stone]}"));

        world.setType(8, 231, 8, Material.AIR);
        world.setType(8, 230, 8, Material.GRASS_BLOCK);
        // Grass at 230 with air above gives 231.
        assertEquals(231, scanY("search-mode: surface"));
        world.setType(10, 229, 10, Material.LAVA);
        // The lava two blocks off diagonally is within the default hazard radius but outside a
        // radius of 1.
        assertNull(scanY("search-mode: surface"));
        assertEquals(231, scanY("hazard-radius: 1"));
        world.setType(8, 232, 8, Material.STONE);
        // The stone at 232 leaves one free block above 231, too little for the default headroom
        // and enough for 1.
        assertNull(scanY("{search-mode: highest_solid, max-y: 231, hazard-radius: 0}"));
        assertEquals(231, scanY("{search-mode: highest_solid, max-y: 231, hazard-radius: 0, required-headroom: 1}"));

        // The allow list decides alone; the block list counts only without one.
        assertNull(scanY("{hazard-radius: 0, blocked-biomes: [plains]}"));
        assertNull(scanY("{hazard-radius: 0, allowed-biomes: [desert]}"));
        // Matching ignores case and the minecraft namespace; the stone at 232 is now the top, so
        // the answer is 233.
        assertEquals(233, scanY("{hazard-radius: 0, allowed-biomes: [Minecraft:Plains], blocked-biomes: [plains]}"));
    }

    @Test
    void awayFromChunkEdgeKeepsTheMarginOnBothSides() {
        // 33 is 1 into chunk 32 to 47, so it moves up to 32 + 3; 47 is its last block and moves
        // down to 44.
        assertEquals(35, LocationSearch.awayFromChunkEdge(33, 3));
        assertEquals(44, LocationSearch.awayFromChunkEdge(47, 3));
        assertEquals(40, LocationSearch.awayFromChunkEdge(40, 3));
        // Negative coordinates use the chunk -16 to -1: -1 moves to -4 and -16 to -13.
        assertEquals(-4, LocationSearch.awayFromChunkEdge(-1, 3));
        assertEquals(-13, LocationSearch.awayFromChunkEdge(-16, 3));
        // A margin of 0 leaves the coordinate unchanged.
        assertEquals(0, LocationSearch.awayFromChunkEdge(0, 0));
    }

    @Test
    void cooldownAndTimeFormatAtTheirBoundaries() {
        CooldownStore cooldowns = new CooldownStore();
        UUID id = UUID.randomUUID();
        // An id never marked has nothing left.
        assertEquals(0, cooldowns.remaining(id, 300));
        cooldowns.mark(id);
        assertEquals(300, cooldowns.remaining(id, 300));
        // A cooldown of 0 always reads 0, even right after mark.
        assertEquals(0, cooldowns.remaining(id, 0));
        cooldowns.clear(id);
        assertEquals(0, cooldowns.remaining(id, 300));

        assertEquals("0s", RtpService.formatTime(0));
        assertEquals("59s", RtpService.formatTime(59));
        // From 60 seconds on, minutes are shown and zero seconds stay visible, so 125 is 2m 5s.
        assertEquals("1m 0s", RtpService.formatTime(60));
        assertEquals("2m 5s", RtpService.formatTime(125));
    }
}
