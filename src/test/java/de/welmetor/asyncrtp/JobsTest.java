/*
 * Runs the plugin end to end on a StandInServer, driving it with console and player commands and
 * ticks, then checking chat output, positions, balances and placeholders. Each test writes its own
 * config.yml into a fresh temporary folder by editing the bundled default as text, so a test
 * states only the settings it changes. handle takes a command prefixed with a player name, or a
 * bare command for the console, plus helper commands such as move, perm, money, damage and mount.
 * Output lines read [Name] or [Console] followed by the message.
 */
package de.welmetor.asyncrtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.welmetor.asyncrtp.config.WorldProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInPlayer;
import standin.StandInServer;

/** One test a job of shared/jobs.md, played on the stand-in server as a server owner and players would. */
class JobsTest {

    /**
     * A new empty folder for every test, used as the plugin's data folder.
     */
    @TempDir
    Path dir;

    /** Starts the server with the default config.yml, each pair of strings replaced in it first. */
    private StandInServer start(String... edits) throws Exception {
        String config = new String(JobsTest.class.getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
        for (int i = 0; i < edits.length; i += 2) {
            // Fails with the missing text when the default file no longer contains a search
            // string, rather than letting the edit silently do nothing.
            assertTrue(config.contains(edits[i]), edits[i]);
            // replace changes every occurrence, which is why several search strings carry
            // indentation or the next line to hit only one section.
            config = config.replace(edits[i], edits[i + 1]);
        }
        Files.writeString(dir.resolve("config.yml"), config);
        // The file is written before the server is built, so the plugin reads the edited settings
        // when it enables.
        return new StandInServer(dir.toFile());
    }

    private static boolean said(StandInServer server, String line) {
        // Searches all output since start, not only the last command's.
        return server.output().contains(line);
    }

    private static String papi(StandInServer server, String name, String text) {
        server.handle("papi " + name + " " + text);
        // The answer to papi is the last line written.
        return server.output().get(server.output().size() - 1);
    }

    private static double radius(Location at) {
        // Distance of the block from x 0, z 0.
        return Math.hypot(at.getBlockX(), at.getBlockZ());
    }

    @Test
    void startWritesConfigRegistersAndStopCancelsTasks() throws Exception {
        // Deleting the empty folder makes the plugin create its data folder and write the default
        // config.yml itself.
        Files.delete(dir);
        StandInServer server = new StandInServer(dir.toFile());
        assertTrue(Files.isRegularFile(dir.resolve("config.yml")));
        server.join("Alice");
        // A player who has never teleported is ready.
        assertEquals("true", papi(server, "Alice", "%asyncrtp_ready%"));
        server.handle("/rtp");
        assertTrue(said(server, "[Console] Only players can use this command."));
        // The queue's refill timer is scheduled as soon as the plugin starts.
        assertTrue(server.pendingTasks() > 0, "queue timer");
        server.stop();
        // Stopping leaves no scheduled task behind.
        assertEquals(0, server.pendingTasks());
    }

    @Test
    void rtpLandsOnSafeGroundInsideTheRingOrSaysNoSpot() throws Exception {
        // Warmup 0 lets the teleport finish within the command, and the min-y line indented four
        // spaces is raised from 32 to 200.
        StandInServer server = start("warmup: 3", "warmup: 0", "    min-y: 32", "    min-y: 200");
        StandInPlayer alice = server.join("Alice");
        server.handle("Alice /rtp");
        Location at = alice.getLocation();
        assertTrue(said(server, "[Alice] Searching for a safe spot..."));
        assertEquals("world", at.getWorld().getName());
        assertTrue(server.world("world").getType(at.getBlockX(), at.getBlockY() - 1, at.getBlockZ()).isSolid());
        // The bounds allow 3 blocks of slack on either side of the default ring of 250 to 2000.
        assertTrue(radius(at) >= 247 && radius(at) <= 2003, "radius " + radius(at));
        assertTrue(said(server, "[Alice] You were teleported to " + at.getBlockX() + " " + at.getBlockY() + " "
                + at.getBlockZ() + " in world."));
        assertTrue(said(server, "[Alice] sound: minecraft:entity.player.levelup"));
        assertTrue(alice.isInvulnerable());
        // Three invulnerable seconds are 60 ticks at 20 per second.
        server.tick(60);
        assertFalse(alice.isInvulnerable());

        server.join("Bob");
        server.handle("move Bob 0 100 0 world_nether");
        server.handle("Bob /rtp");
        // In world_nether the search finds nothing, and Bob stays at x 0.
        assertTrue(said(server, "[Bob] No safe spot was found, try again."));
        assertEquals(0, server.player("Bob").getLocation().getBlockX());
    }

    @Test
    void requestChecksAndBypassPermissions() throws Exception {
        // Requires a free slot, sets a cost of 100, flips the enabled flag after plug-in. to true,
        // and adds enabled: false under world_nether.
        StandInServer server = start("require-free-inventory-slot: false", "require-free-inventory-slot: true",
                "cost: 0", "cost: 100", "plug-in.\n  enabled: false", "plug-in.\n  enabled: true",
                "  world_nether:\n", "  world_nether:\n    enabled: false\n");
        StandInPlayer alice = server.join("Alice");
        server.handle("move Alice 0 100 0 world_nether");
        server.handle("Alice /rtp");
        assertTrue(said(server, "[Alice] Random teleport is not available in this world."));

        server.handle("move Alice 0 100 0 world");
        // 36 filled slots leave no free slot; fillSlots(0) then empties them again.
        alice.fillSlots(36);
        server.handle("Alice /rtp");
        assertTrue(said(server, "[Alice] You need a free inventory slot."));
        alice.fillSlots(0);
        server.handle("Alice /rtp");
        // Alice was given no money, so the cost check refuses her.
        assertTrue(said(server, "[Alice] A random teleport costs 100.00 coins."));

        server.handle("perm Alice asyncrtp.bypass.cost");
        // With the cost bypassed the first /rtp starts the 3-second warmup, so the second is
        // refused while it runs.
        server.handle("Alice /rtp");
        server.handle("Alice /rtp");
        assertTrue(said(server, "[Alice] You are already waiting for a random teleport."));
        // After the 60-tick warmup she has teleported, and the top-level 300-second cooldown is
        // shown as 5m 0s.
        server.tick(60);
        server.handle("Alice /rtp");
        assertTrue(said(server, "[Alice] You must wait 5m 0s before the next random teleport."));

        server.handle("perm Alice asyncrtp.bypass.cooldown");
        server.handle("perm Alice asyncrtp.bypass.warmup");
        // Alice has already teleported once, so only lines after this point may show the new
        // teleport, which with all three bypasses follows at once.
        int before = server.output().size();
        server.handle("Alice /rtp");
        assertTrue(server.output().subList(before, server.output().size()).stream()
                .anyMatch(line -> line.startsWith("[Alice] You were teleported to")));
    }

    @Test
    void warmupIsCancelledByMoveAndDamageElseTeleports() throws Exception {
        StandInServer server = start();
        StandInPlayer alice = server.join("Alice");
        Location spawn = alice.getLocation();
        server.handle("Alice /rtp");
        assertTrue(said(server, "[Alice] Teleporting in 3 seconds, do not move."));
        // Moving 3 blocks along x at the same height cancels the warmup.
        server.handle("move Alice 3 " + spawn.getBlockY() + " 0");
        assertTrue(said(server, "[Alice] Teleport cancelled because you moved."));

        server.handle("Alice /rtp");
        server.handle("damage Alice");
        assertTrue(said(server, "[Alice] Teleport cancelled because you took damage."));
        // After a damage cancel the whole warmup passes without a search starting.
        server.tick(60);
        assertFalse(said(server, "[Alice] Searching for a safe spot..."));

        server.handle("Alice /rtp");
        // From x 3 to 3.5 is still block 3, and the warmup is not cancelled.
        server.handle("move Alice 3.5 " + spawn.getBlockY() + " 0");
        // At 59 of 60 ticks she has not moved yet; the next tick teleports her.
        server.tick(59);
        assertEquals(3, alice.getLocation().getBlockX());
        server.tick(1);
        assertTrue(radius(alice.getLocation()) >= 247);
    }

    @Test
    void firstMatchingGroupSetsCooldownWarmupAndRadius() throws Exception {
        // Adds a 10 to 20 radius to the group whose section holds warmup: 1.
        StandInServer server = start("    warmup: 1\n", "    warmup: 1\n    min-radius: 10\n    max-radius: 20\n");
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        server.handle("perm Alice asyncrtp.group.vip");
        // Only Alice holds the vip permission.
        server.tick(40);
        server.handle("Alice /rtp");
        server.handle("Bob /rtp");
        assertTrue(said(server, "[Alice] Teleporting in 1 seconds, do not move."));
        assertTrue(said(server, "[Bob] Teleporting in 3 seconds, do not move."));
        server.tick(60);
        // 10 to 20 with 3 blocks of slack either way.
        assertTrue(radius(alice.getLocation()) >= 7 && radius(alice.getLocation()) <= 23, "vip radius");
        assertTrue(radius(bob.getLocation()) >= 247, "top-level radius");
        server.handle("Alice /rtp");
        server.handle("Bob /rtp");
        // The vip group's cooldown of 60 seconds against the top-level 300.
        assertTrue(said(server, "[Alice] You must wait 1m 0s before the next random teleport."));
        assertTrue(said(server, "[Bob] You must wait 5m 0s before the next random teleport."));
    }

    @Test
    void costIsWithdrawnAfterTheSearchOrRefused() throws Exception {
        // Warmup 0, a cost of 25 and the flag after plug-in. switched on.
        StandInServer server = start("warmup: 3", "warmup: 0", "cost: 0", "cost: 25",
                "plug-in.\n  enabled: false", "plug-in.\n  enabled: true");
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        server.handle("money Alice 100");
        server.handle("money Bob 10");
        server.handle("Alice /rtp");
        server.handle("Bob /rtp");
        // Alice paid 25 of her 100 once the teleport went through.
        assertEquals(75, server.economy().balance(alice));
        assertTrue(said(server, "[Alice] 25.00 coins was charged."));
        assertTrue(said(server, "[Bob] A random teleport costs 25.00 coins."));
        // Bob's 10 is less than 25: he is refused, keeps his money and is not moved.
        assertEquals(10, server.economy().balance(bob));
        assertEquals(0, bob.getLocation().getBlockX());
        // A teleport that fails after the charge gives the money back.
        StandInPlayer carol = server.join("Carol");
        server.handle("money Carol 30");
        server.handle("mount Carol");
        server.handle("Carol /rtp");
        assertTrue(said(server, "[Carol] No safe spot was found, try again."));
        assertEquals(30, server.economy().balance(carol));
    }

    /** Makes a column unsafe (lava) or safe (stone) by setting its top block. */
    private static void ground(StandInServer server, int x, int z, Material type) {
        // Changes the column's highest block, the one a surface search would stand a player on.
        server.world("world").setType(x, server.world("world").getHighestBlockAt(x, z).getY(), z, type);
    }

    @Test
    void queueFillsUpAndAnUnsafeQueuedSpotIsNotUsed() throws Exception {
        // A ring of radius 0 to 1 leaves the columns x, z in {-3, 2} once moved off the chunk edge; all but
        // 2/2 are made unsafe, so that is the spot queued.
        StandInServer server = start("warmup: 3", "warmup: 0", "attempts: 20", "attempts: 60",
                "queue-size: 6", "queue-size: 1", "min-radius: 250", "min-radius: 0", "max-radius: 2000", "max-radius: 1");
        StandInPlayer alice = server.join("Alice");
        StandInPlayer bob = server.join("Bob");
        ground(server, -3, -3, Material.LAVA);
        ground(server, -3, 2, Material.LAVA);
        ground(server, 2, -3, Material.LAVA);
        // Nothing is queued right after start.
        assertEquals("0", papi(server, "Alice", "%asyncrtp_queue%"));
        // 200 ticks give the refill timer several rounds to find the one safe column.
        server.tick(200);
        assertEquals("1", papi(server, "Alice", "%asyncrtp_queue%"));
        // Alice's request takes the queued spot at x 2 and empties the queue.
        server.handle("Alice /rtp");
        assertEquals("0", papi(server, "Alice", "%asyncrtp_queue%"));
        assertEquals(2, alice.getLocation().getBlockX());

        // One refill period of 40 ticks queues a spot again.
        server.tick(40);
        assertEquals("1", papi(server, "Bob", "%asyncrtp_queue%"));
        // The queued column 2/2 turns to lava and 2/-3 becomes the only safe one, so Bob must land
        // at 2/-3 rather than on the queued spot, and the queue is empty afterwards.
        ground(server, 2, 2, Material.LAVA);
        ground(server, 2, -3, Material.STONE);
        server.handle("Bob /rtp");
        assertEquals("0", papi(server, "Bob", "%asyncrtp_queue%"));
        assertEquals(2, bob.getLocation().getBlockX());
        assertEquals(-3, bob.getLocation().getBlockZ());
    }

    @Test
    void firstJoinIsTeleportedToTheConfiguredWorldOnce() throws Exception {
        // Teleports on join, to world_nether, after the default 20-tick delay.
        StandInServer server = start("on-join:\n  enabled: false", "on-join:\n  enabled: true",
                "  world: world\n", "  world: world_nether\n");
        StandInPlayer alice = server.join("Alice");
        // At 19 ticks she is still in world; the 20th tick moves her.
        server.tick(19);
        assertEquals("world", alice.getWorld().getName());
        server.tick(1);
        assertEquals("world_nether", alice.getWorld().getName());
        assertTrue(said(server, "[Alice] Welcome! You were placed at a random spot."));

        server.quit("Alice");
        // Back in world and joining again, first-join-only keeps her there even after 40 ticks.
        server.handle("move Alice 0 100 0 world");
        server.join("Alice");
        server.tick(40);
        assertEquals("world", alice.getWorld().getName());
    }

    @Test
    void placeholdersFollowTheCooldown() throws Exception {
        StandInServer server = start("warmup: 3", "warmup: 0");
        server.join("Alice");
        // An unknown placeholder is left as written, and a fresh player has 0 seconds of cooldown
        // left.
        assertEquals("true 0s 0 %asyncrtp_nope%",
                papi(server, "Alice", "%asyncrtp_ready% %asyncrtp_cooldown% %asyncrtp_cooldown_seconds% %asyncrtp_nope%"));
        server.handle("Alice /rtp");
        // Right after a teleport the full 300 seconds remain.
        assertEquals("false 5m 0s 300",
                papi(server, "Alice", "%asyncrtp_ready% %asyncrtp_cooldown% %asyncrtp_cooldown_seconds%"));
    }

    @Test
    void worldProfilesFallBackToDefaultsAndClampTheirValues() throws Exception {
        List<String> warnings = new ArrayList<>();
        // Collects every message logged under AsyncRTP so the config warnings can be checked.
        Logger.getLogger("AsyncRTP").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                warnings.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // Sets an invalid shape, hazard radius 10 and headroom 0, gives world a border-based
        // radius of 200 and an unknown ground material, and puts max-radius 100 with hazard -3
        // under the section that had max-radius 1000.
        StandInServer server = start("  shape: circle", "  shape: hexagon", "  hazard-radius: 2", "  hazard-radius: 10",
                "  required-headroom: 2", "  required-headroom: 0", "  world: {}",
                "  world:\n    use-world-border: true\n    max-radius: 200\n    blocked-ground: [sand, moonrock]",
                "    max-radius: 1000", "    max-radius: 100\n    hazard-radius: -3");
        WorldProfile world = ((AsyncRtpPlugin) server.plugin()).config().world("world");
        WorldProfile nether = ((AsyncRtpPlugin) server.plugin()).config().world("world_nether");
        assertEquals(WorldProfile.Shape.CIRCLE, world.shape());
        // A hazard radius of 10 is cut down to 7, and -3 is raised to 0.
        assertEquals(7, world.hazardRadius());
        assertEquals(0, nether.hazardRadius());
        // Headroom 0 becomes 1.
        assertEquals(1, nether.requiredHeadroom());
        assertEquals(WorldProfile.SearchMode.NETHER, nether.searchMode());
        assertEquals(WorldProfile.SearchMode.SURFACE, world.searchMode());
        assertEquals(250, nether.minRadius());
        // A max-radius that is not above min-radius is replaced by 750, as the warning says.
        assertEquals(750, nether.effectiveMaxRadius(server.world("world_nether")));
        // The unknown material is dropped with a warning, and only sand is kept.
        assertEquals(Set.of(Material.SAND), world.blockedGround());
        assertTrue(warnings.contains("'hexagon' is not a valid Shape, using CIRCLE"));
        assertTrue(warnings.contains("World 'world': unknown material 'moonrock' in blocked-ground"));
        assertTrue(warnings.contains("World 'world': max-radius must be larger than min-radius; using 750"));

        server.world("world").setSize(1000);
        server.world("world").setCenter(5000, -300);
        // With a 1000-wide border centred on 5000/-300, the max radius of 484 stays below the
        // border's half width of 500, and the centre follows the border.
        assertEquals(484, world.effectiveMaxRadius(server.world("world")));
        assertEquals(5000, world.effectiveCenterX(server.world("world")));
        server.world("world").setSize(100);
        // A 100-wide border still gives a max of 251, just above the min-radius of 250.
        assertEquals(251, world.effectiveMaxRadius(server.world("world")));
    }

    @Test
    void reloadReadsTheChangedConfigOnlyWithPermission() throws Exception {
        StandInServer server = start("warmup: 3", "warmup: 0");
        server.join("Alice");
        Files.writeString(dir.resolve("config.yml"),
                Files.readString(dir.resolve("config.yml")).replace("cooldown: 300", "cooldown: 7"));
        server.handle("Alice /rtp reload");
        // Alice lacks asyncrtp.reload, while the console has every permission.
        assertTrue(said(server, "[Alice] You do not have permission."));
        server.handle("/rtp reload");
        assertTrue(said(server, "[Console] AsyncRTP reloaded."));
        server.handle("Alice /rtp");
        // Her teleport after the reload starts the new 7-second cooldown.
        assertEquals("7", papi(server, "Alice", "%asyncrtp_cooldown_seconds%"));
    }
}
