package com.privetro.lag.core;

/**
 * Coarse view of how healthy the server currently is.
 *
 * <p>Modules read this and scale what they do to match, so the plugin's own
 * TPS and MSPT figures are the single signal driving the whole orchestration.
 *
 * <p>A state is worse the higher it sits: {@link #CRITICAL} is furthest from
 * target and most throttled.
 */
public enum HealthState {

    /** At or near target. */
    HEALTHY("healthy", "&a"),
    /** Slightly under target. */
    GOOD("good", "&2"),
    /** Clearly under target. */
    STRAINED("strained", "&e"),
    /** Well under target. */
    CRITICAL("critical", "&c");

    private final String key;
    private final String colour;

    HealthState(String key, String colour) {
        this.key = key;
        this.colour = colour;
    }

    public String key() {
        return key;
    }

    public String colour() {
        return colour;
    }

    /** Whether this state is more severe than {@code other}. */
    public boolean worseThan(HealthState other) {
        // Severity is declaration order. Reordering the constants changes this, worst, the Scaled
        // indexes and the one-step recovery in PerformanceMonitor.
        return this.ordinal() > other.ordinal();
    }

    /**
     * Unlike worseThan, this is true for an equal state.
     */
    public boolean atLeast(HealthState other) {
        return this.ordinal() >= other.ordinal();
    }

    /** The more severe of two states. */
    public static HealthState worst(HealthState a, HealthState b) {
        // On a tie, a is returned.
        return a.ordinal() >= b.ordinal() ? a : b;
    }
}
