/*
 * Records each player's last-use time in a concurrent map and reports whole cooldown seconds left.
 */
package de.welmetor.asyncrtp.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CooldownStore {
	private final Map<UUID, Long> lastUse = new ConcurrentHashMap<>();

	public long remaining(UUID player, int cooldownSeconds) {
		Long last = lastUse.get(player);
		if (last == null)
			return 0L;
		// Elapsed time floors to whole seconds: after 1.9s a 5s cooldown still reports 4.
		long passed = (System.currentTimeMillis() - last) / 1000L;
		long left = cooldownSeconds - passed;
		return Math.max(left, 0L);
	}

	public void mark(UUID player) {
		lastUse.put(player, System.currentTimeMillis());
	}

	public void clear(UUID player) {
		lastUse.remove(player);
	}
}
