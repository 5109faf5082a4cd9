package de.welmetor.asyncrtp.config;

/** The {@code on-join} section: the random teleport of a joining player. */
public record JoinSettings(boolean enabled, boolean firstJoinOnly, boolean onlyWithoutBed, String world,
                           int delayTicks, boolean message) {
}
