// Stand-in server (no game server can run here): two worlds, players, events, commands, a tick scheduler,
// and the plug-ins Vault (with StandInEconomy) and PlaceholderAPI. It loads the plug-in named by the
// plugin.yml on the classpath. main() plays it from a console: one line of input is one action.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, BukkitScheduler, ServicesManager {
    private static final String HELP = "join NAME | quit NAME | NAME /rtp ... | /rtp ... | move NAME X Y Z [WORLD]"
            + " | damage NAME | mount NAME | perm NAME PERMISSION | money NAME AMOUNT | papi NAME TEXT | where NAME | stop";

    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final List<String> output = new ArrayList<>();
    private final StandInEconomy economy = new StandInEconomy();
    private final JavaPlugin plugin;
    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print("[Console] " + PlainTextComponentSerializer.plainText().serialize(message));
        }
    };
    private long tick;

    /** A plug-in of the server's own, known by its name only. */
    static class NamedPlugin implements Plugin {
        private final String name;

        NamedPlugin(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Logger getLogger() {
            return Logger.getLogger(name);
        }

        @Override
        public boolean isEnabled() {
            return true;
        }
    }

    private record Handler(Listener listener, Method method, EventHandler settings) {
    }

    private final class Task implements BukkitTask {
        private final Plugin owner;
        private final Runnable runnable;
        private final long period;
        private long due;
        private boolean cancelled;

        private Task(Plugin owner, Runnable runnable, long delay, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.period = period;
            this.due = tick + Math.max(1, delay);
            tasks.add(this);
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /** Starts the server with the plug-in of the plugin.yml on the classpath, its data folder given. */
    public StandInServer(File dataFolder) throws Exception {
        Bukkit.setServer(this);
        worlds.put("world", new StandInWorld("world", false));
        worlds.put("world_nether", new StandInWorld("world_nether", true));
        plugins.put("Vault", economy);
        plugins.put("PlaceholderAPI", new NamedPlugin("PlaceholderAPI"));
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            FileConfiguration description = new FileConfiguration(new Yaml().load(in));
            plugin = (JavaPlugin) Class.forName(description.getString("main")).getDeclaredConstructor().newInstance();
            plugin.init(description, dataFolder);
        }
        plugins.put(plugin.getName(), plugin);
        plugin.setEnabled(true);
    }

    /**
     * Only disables the plug-in here; Bukkit, when disabling a plug-in, also cancels its tasks and
     * drops its event handlers and services, so here its timers stay queued and its listeners keep
     * getting events.
     */
    public void stop() {
        plugin.setEnabled(false);
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    public StandInEconomy economy() {
        return economy;
    }

    public StandInWorld world(String name) {
        return worlds.get(name);
    }

    public StandInPlayer player(String name) {
        return players.get(name);
    }

    /** Everything printed so far, one entry a line. */
    public List<String> output() {
        return output;
    }

    /** The tasks not yet run or cancelled. */
    public long pendingTasks() {
        return tasks.stream().filter(task -> !task.cancelled).count();
    }

    void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    // --- players and events ------------------------------------------------

    public StandInPlayer join(String name) {
        StandInWorld world = worlds.get("world");
        StandInPlayer player = players.computeIfAbsent(name, n -> new StandInPlayer(this, n,
                new Location(world, 0.5, world.getHighestBlockAt(0, 0).getY() + 1, 0.5)));
        player.setOnline(true);
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        StandInPlayer player = players.get(name);
        player.setOnline(false);
        callEvent(new PlayerQuitEvent(player));
    }

    public void move(String name, Location to) {
        StandInPlayer player = players.get(name);
        callEvent(new PlayerMoveEvent(player, to));
        player.moveTo(to);
    }

    public void callEvent(Event event) {
        // A handler that throws ends this loop and its exception reaches the caller wrapped;
        // Bukkit logs the error and goes on with the remaining handlers.
        for (Handler handler : handlers) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    /** Runs a command line such as "/rtp reload"; a false answer of the executor sends the usage. */
    public void dispatch(CommandSender sender, String line) {
        // No permission test or aliases from plugin.yml here, and the usage goes out as written;
        // Bukkit checks the command's permission first and replaces <command> in the usage with
        // the label typed.
        String[] words = line.substring(1).trim().split("\\s+");
        PluginCommand command = plugin.getCommand(words[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
        } else if (!command.getExecutor().onCommand(sender, command, words[0],
                Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(Component.text(command.getUsage()));
        }
    }

    /** Runs one console line; false for stop. */
    public boolean handle(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].startsWith("/")) {
            dispatch(console, line.trim());
        } else if (w.length > 1 && w[1].startsWith("/") && players.containsKey(w[0])) {
            dispatch(players.get(w[0]), line.trim().substring(w[0].length()).trim());
        } else if (w[0].equals("stop")) {
            return false;
        } else if (w.length == 2 && w[0].equals("join")) {
            join(w[1]);
        } else if (w.length == 2 && w[0].equals("quit") && players.containsKey(w[1])) {
            quit(w[1]);
        } else if (w.length == 2 && w[0].equals("damage") && players.containsKey(w[1])) {
            callEvent(new EntityDamageEvent(players.get(w[1])));
        } else if (w.length == 2 && w[0].equals("mount") && players.containsKey(w[1])) {
            players.get(w[1]).carryPassenger();
        } else if (w.length == 3 && w[0].equals("perm") && players.containsKey(w[1])) {
            players.get(w[1]).grant(w[2]);
        } else if (w.length == 3 && w[0].equals("money") && players.containsKey(w[1])) {
            economy.setBalance(players.get(w[1]), Double.parseDouble(w[2]));
        } else if (w.length >= 3 && w[0].equals("papi") && players.containsKey(w[1])) {
            print(PlaceholderAPI.setPlaceholders(players.get(w[1]), line.trim().split("\\s+", 3)[2]));
        } else if ((w.length == 5 || w.length == 6) && w[0].equals("move") && players.containsKey(w[1])) {
            World world = w.length == 6 ? worlds.get(w[5]) : players.get(w[1]).getWorld();
            move(w[1], new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])));
        } else if (w.length == 2 && w[0].equals("where") && players.containsKey(w[1])) {
            Location at = players.get(w[1]).getLocation();
            StandInWorld world = (StandInWorld) at.getWorld();
            print(w[1] + ": " + world.getName() + " " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ()
                    + ", standing on " + world.getType(at.getBlockX(), at.getBlockY() - 1, at.getBlockZ())
                    + " in " + world.getBiome(at.getBlockX(), at.getBlockY(), at.getBlockZ()).getKey());
        } else {
            print(HELP);
        }
        return true;
    }

    // --- scheduler ---------------------------------------------------------

    /** Runs the given number of ticks; each runs the tasks due then, in the order they were made. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            tick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.cancelled || task.due > tick) continue;
                task.runnable.run();
                if (task.period > 0) task.due += task.period;
                else task.cancelled = true;
            }
            tasks.removeIf(task -> task.cancelled);
        }
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable task) {
        return new Task(owner, task, 1, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin owner, Runnable task, long delay) {
        return new Task(owner, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable task, long delay, long period) {
        return new Task(owner, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin owner, Runnable task) {
        return runTask(owner, task);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin owner, Runnable task, long delay, long period) {
        return runTaskTimer(owner, task, delay, period);
    }

    @Override
    public void cancelTasks(Plugin owner) {
        tasks.forEach(task -> task.cancelled |= task.owner == owner);
    }

    // --- server, plug-ins and services -------------------------------------

    @Override
    public World getWorld(String name) {
        // Case-sensitive here; Bukkit matches world names ignoring case.
        return worlds.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are found here; Bukkit also registers private and other declared
        // @EventHandler methods of the listener's class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, settings));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.settings.priority()));
    }

    @Override
    public <T> T load(Class<T> service) {
        return service.isInstance(economy) ? service.cast(economy) : null;
    }

    /** The console: 20 ticks a second on this thread, each line of standard input run between ticks. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
        StandInServer server = new StandInServer(new File("target/standin/plugins/AsyncRTP"));
        server.print("Stand-in server started. " + HELP);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (Exception ignored) {
                // end of input stops the server like "stop"
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long next = System.currentTimeMillis();
        while (true) {
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (line.isBlank()) continue;
                if (!server.handle(line)) {
                    server.stop();
                    server.print("Stand-in server stopped.");
                    return;
                }
            }
            server.tick(1);
            next += 50;
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }
}
