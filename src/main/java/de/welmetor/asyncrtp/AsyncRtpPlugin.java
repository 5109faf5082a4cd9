/*
 * Builds the plugin's services at startup and hands each of them the plugin, so they reach one
 * another through the accessors below. onEnable runs in a fixed order. config.yml is written if
 * absent and read first, because EconomyHook's constructor already calls config(). The services
 * are created next, then the listener, the /rtp executor and the placeholder hook are registered.
 * The queue is started last, once everything else exists. onDisable stops the queue before
 * cancelling every task the scheduler adapter holds.
 */
package de.welmetor.asyncrtp;

import de.welmetor.asyncrtp.command.RtpCommand;
import de.welmetor.asyncrtp.config.Messages;
import de.welmetor.asyncrtp.config.RtpConfig;
import de.welmetor.asyncrtp.hook.EconomyHook;
import de.welmetor.asyncrtp.hook.PlaceholderHook;
import de.welmetor.asyncrtp.listener.PlayerListener;
import de.welmetor.asyncrtp.search.LocationQueue;
import de.welmetor.asyncrtp.search.LocationSearch;
import de.welmetor.asyncrtp.search.RtpService;
import de.welmetor.asyncrtp.util.CooldownStore;
import de.welmetor.asyncrtp.util.SchedulerAdapter;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/** Plugin entry point: wires the services together and starts the spot queue. */
public final class AsyncRtpPlugin extends JavaPlugin {

    private RtpConfig config;
    private Messages messages;
    private SchedulerAdapter scheduler;
    private CooldownStore cooldowns;
    private LocationSearch search;
    private LocationQueue queue;
    private RtpService service;
    private EconomyHook economy;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when the data folder has none, so readSettings below
        // always finds a file and an owner's edits are kept.
        saveDefaultConfig();
        readSettings();
        scheduler = new SchedulerAdapter(this);
        cooldowns = new CooldownStore();
        search = new LocationSearch(this);
        queue = new LocationQueue(this);
        service = new RtpService(this);
        // Must come after readSettings, since the constructor reads config().economyEnabled() to
        // decide whether to warn.
        economy = new EconomyHook(this);
        Bukkit.getPluginManager().registerEvents(new PlayerListener(this), this);
        getCommand("rtp").setExecutor(new RtpCommand(this));
        new PlaceholderHook(this).tryRegister();
        queue.start();
    }

    @Override
    public void onDisable() {
        queue.stop();
        // Runs after queue.stop so that tasks the queue may still leave scheduled are cancelled
        // too.
        scheduler.cancelAll();
    }

    /** Reads config.yml from the data folder into the settings and messages. */
    public void readSettings() {
        // reloadConfig reads the file from disk again; without it getConfig would return the
        // values already in memory and /rtp reload would change nothing.
        reloadConfig();
        config = new RtpConfig(getConfig(), getLogger());
        messages = new Messages(getConfig());
    }

    /**
     * Each accessor returns the current object, so after readSettings callers see the new
     * settings, while a reference kept from before still points to the old ones.
     */
    public RtpConfig config() { return config; }
    public Messages messages() { return messages; }
    public SchedulerAdapter scheduler() { return scheduler; }
    public CooldownStore cooldowns() { return cooldowns; }
    public LocationSearch search() { return search; }
    public LocationQueue queue() { return queue; }
    public RtpService service() { return service; }
    public EconomyHook economy() { return economy; }
}
