/*
 * Sends scheduling, region-ownership checks and teleports to the Bukkit scheduler or, on Folia, to
 * schedulers reached by reflection. The folia flag and, on Folia, the three server-wide schedulers
 * are set once in the constructor. The reflective helpers log and return null on failure, and
 * invoke skips a null target, so a failed lookup makes later calls through it do nothing. Delayed
 * and repeating methods return a Task that cancels the underlying handle.
 */
package de.welmetor.asyncrtp.util;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Small reflection layer that lets the plugin run on Paper and Folia with the
 * same code path.
 */
public final class SchedulerAdapter {
	private final Plugin plugin;
	private final boolean folia;
	private Object globalScheduler;
	private Object regionScheduler;
	private Object asyncScheduler;

	public SchedulerAdapter(Plugin plugin) {
		this.plugin = plugin;
		this.folia = detectFolia();
		if (folia) {
			globalScheduler = call(Bukkit.class, "getGlobalRegionScheduler");
			regionScheduler = call(Bukkit.class, "getRegionScheduler");
			asyncScheduler = call(Bukkit.class, "getAsyncScheduler");
		}
	}

	public static boolean detectFolia() {
		try {
			Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
			return true;
		} catch (ClassNotFoundException ignored) {
			return false;
		}
	}

	public boolean isFolia() {
		return folia;
	}

	public void runGlobal(Runnable runnable) {
		if (folia)
			invoke(globalScheduler, "run", 2, plugin, consumer(runnable));
		else
			Bukkit.getScheduler().runTask(plugin, runnable);
	}

	public void runGlobalLater(Runnable runnable, long delayTicks) {
		// Delays under one tick are raised to one, e.g. 0 or -5 becomes 1, so both backends get
		// the same positive delay.
		long delay = Math.max(1L, delayTicks);
		if (folia)
			invoke(globalScheduler, "runDelayed", 3, plugin, consumer(runnable), delay);
		else
			Bukkit.getScheduler().runTaskLater(plugin, runnable, delay);
	}

	public Task globalTimer(Runnable runnable, long delayTicks, long periodTicks) {
		long delay = Math.max(1L, delayTicks);
		long period = Math.max(1L, periodTicks);
		if (folia) {
			Object handle = invoke(globalScheduler, "runAtFixedRate", 4, plugin, consumer(runnable), delay, period);
			// If scheduling failed the handle is null, and this cancel then does nothing.
			return () -> invoke(handle, "cancel", 0);
		}
		BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, runnable, delay, period);
		return task::cancel;
	}

	public void runAt(Location location, Runnable runnable) {
		// Off Folia the location is ignored and the task runs on the next main-thread tick.
		if (folia)
			invoke(regionScheduler, "run", 3, plugin, location, consumer(runnable));
		else
			Bukkit.getScheduler().runTask(plugin, runnable);
	}

	public void runAtEntity(Entity entity, Runnable runnable) {
		// The entity's scheduler is fetched per call; the trailing null fills its third parameter
		// so the three-argument run is matched.
		if (folia)
			invoke(call(entity, "getScheduler"), "run", 3, plugin, consumer(runnable), null);
		else
			Bukkit.getScheduler().runTask(plugin, runnable);
	}

	/**
	 * Runs the task inline unless on Folia with the plugin still enabled, so off Folia it executes
	 * immediately on the caller's thread rather than a tick later.
	 */
	public void runFor(Entity entity, Runnable runnable) {
		if (folia && plugin.isEnabled())
			runAtEntity(entity, runnable);
		else
			runnable.run();
	}

	public Task runAtEntityLater(Entity entity, Runnable runnable, long delayTicks) {
		long delay = Math.max(1L, delayTicks);
		if (folia) {
			Object handle = invoke(call(entity, "getScheduler"), "runDelayed", 4, plugin, consumer(runnable), null,
					delay);
			return () -> invoke(handle, "cancel", 0);
		}
		BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, runnable, delay);
		return task::cancel;
	}

	public Task entityTimer(Entity entity, Runnable runnable, long delayTicks, long periodTicks) {
		long delay = Math.max(1L, delayTicks);
		long period = Math.max(1L, periodTicks);
		if (folia) {
			Object handle = invoke(call(entity, "getScheduler"), "runAtFixedRate", 5, plugin, consumer(runnable), null,
					delay, period);
			return () -> invoke(handle, "cancel", 0);
		}
		BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, runnable, delay, period);
		return task::cancel;
	}

	public void runAsync(Runnable runnable) {
		if (folia)
			invoke(asyncScheduler, "runNow", 2, plugin, consumer(runnable));
		else
			Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable);
	}

	public Task asyncTimer(Runnable runnable, long delayTicks, long periodTicks) {
		long delay = Math.max(1L, delayTicks);
		long period = Math.max(1L, periodTicks);
		if (folia) {
			// Folia's async scheduler works in wall-clock units, so ticks become 50 ms each: a
			// 20-tick period is 1000 ms.
			Object handle = invoke(asyncScheduler, "runAtFixedRate", 5, plugin, consumer(runnable), delay * 50L,
					period * 50L, TimeUnit.MILLISECONDS);
			return () -> invoke(handle, "cancel", 0);
		}
		BukkitTask task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, runnable, delay, period);
		return task::cancel;
	}

	/**
	 * The Folia branch sends cancelTasks to the global and async schedulers; region and entity
	 * tasks are not included.
	 */
	public void cancelAll() {
		if (folia) {
			invoke(globalScheduler, "cancelTasks", 1, plugin);
			invoke(asyncScheduler, "cancelTasks", 1, plugin);
		} else {
			Bukkit.getScheduler().cancelTasks(plugin);
		}
	}

	/**
	 * Off Folia this always returns true; on Folia a failed lookup gives null, which the
	 * instanceof check turns into false.
	 */
	public boolean owns(World world, int chunkX, int chunkZ) {
		if (!folia)
			return true;
		Object owned = invokeStatic("isOwnedByCurrentRegion", world, chunkX, chunkZ);
		return (owned instanceof Boolean result && result);
	}

	public CompletableFuture<Boolean> teleport(Entity entity, Location target) {
		if (folia) {
			// A null or non-future result reports false at once; otherwise a null or false
			// completion maps to false via Boolean.TRUE::equals.
			Object future = invoke(entity, "teleportAsync", 1, target);
			if (future instanceof CompletableFuture<?> pending)
				return pending.thenApply(Boolean.TRUE::equals);
			return CompletableFuture.completedFuture(false);
		}
		return CompletableFuture.completedFuture(entity.teleport(target));
	}

	/**
	 * Folia's run methods pass the task handle to a Consumer, so the Runnable is wrapped and the
	 * handle dropped.
	 */
	private static Consumer<Object> consumer(Runnable runnable) {
		return ignored -> runnable.run();
	}

	/**
	 * Resolves only a public static Bukkit method taking (World, int, int), so args must be a
	 * world and two chunk coordinates.
	 */
	private Object invokeStatic(String name, Object... args) {
		try {
			Method method = Bukkit.class.getMethod(name, World.class, int.class, int.class);
			return method.invoke(null, args);
		} catch (ReflectiveOperationException exception) {
			plugin.getLogger().log(Level.WARNING, "Folia region lookup failed: " + name, exception);
			return null;
		}
	}

	private Object call(Object target, String method) {
		// A Class target means a static getter: the receiver is null and the method is found on
		// that class.
		Object owner = target instanceof Class ? null : target;
		Class<?> type = target instanceof Class<?> clazz ? clazz : target.getClass();
		try {
			Method found = type.getMethod(method);
			found.setAccessible(true);
			return found.invoke(owner);
		} catch (ReflectiveOperationException exception) {
			plugin.getLogger().log(Level.WARNING, "Folia scheduler lookup failed: " + method, exception);
			return null;
		}
	}

	/**
	 * Matches the first public method by name and parameter count only, so argCount must equal the
	 * arguments passed; a type mismatch is logged and yields null.
	 */
	private Object invoke(Object target, String name, int argCount, Object... args) {
		if (target == null)
			return null;
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == argCount) {
				try {
					method.setAccessible(true);
					return method.invoke(target, args);
				} catch (ReflectiveOperationException | IllegalArgumentException exception) {
					plugin.getLogger().log(Level.WARNING, "Folia scheduler call failed: " + name, exception);
					return null;
				}
			}
		}
		return null;
	}

	public interface Task {
		void cancel();
	}
}
