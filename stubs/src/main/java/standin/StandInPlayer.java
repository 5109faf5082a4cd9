// Stand-in server (no game server can run here): a player who prints what the plug-in shows them.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final Set<String> permissions = new HashSet<>();
    private Location location;
    private int filledSlots;
    private int joins;
    private boolean online;
    private boolean invulnerable;
    private boolean carrying;

    StandInPlayer(StandInServer server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    void setOnline(boolean online) {
        this.online = online;
        if (online) joins++;
    }

    void moveTo(Location location) {
        this.location = location;
    }

    public void grant(String permission) {
        permissions.add(permission);
    }

    /** Fills the first slots of the 36-slot inventory. */
    public void fillSlots(int slots) {
        filledSlots = slots;
    }

    /** Something rides this player; like the game, a teleport is then refused. */
    public void carryPassenger() {
        carrying = true;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    private void print(String text) {
        server.print("[" + name + "] " + text);
    }

    @Override
    public void sendMessage(Component message) {
        print(PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public void showTitle(Title title) {
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        print("title: " + plain.serialize(title.title()) + " | " + plain.serialize(title.subtitle()));
    }

    @Override
    public void playSound(Sound sound) {
        print("sound: " + sound.name().asString());
    }

    @Override
    public boolean teleport(Location target) {
        if (carrying) {
            print("teleport refused: a passenger rides this player");
            return false;
        }
        location = target;
        print("teleported to " + target.getWorld().getName() + " " + target.getBlockX() + " " + target.getBlockY()
                + " " + target.getBlockZ());
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location target) {
        // Teleports at once and returns an already completed future; Paper loads the target chunk
        // first and may complete the future on a later tick.
        return CompletableFuture.completedFuture(teleport(target));
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    @Override
    public PlayerInventory getInventory() {
        return () -> filledSlots < 36 ? filledSlots : -1;
    }

    @Override
    public Location getRespawnLocation() {
        return null; // no stand-in player has a bed
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return joins > 1;
    }
}
