/*
 * Holds one number per health state, indexed by ordinal, so a module can pick a threshold that
 * tightens as the server worsens.
 */
package com.privetro.lag.core;

import org.bukkit.configuration.ConfigurationSection;

/**
 * A value per health state, read from a config section keyed by
 * {@link HealthState#key()}, with positional defaults.
 */
public final class Scaled {

    private final double[] values = new double[HealthState.values().length];

    private Scaled() {
    }

    public static Scaled of(ConfigurationSection parent, String path, double... defaults) {
        Scaled scaled = new Scaled();
        ConfigurationSection section = parent == null ? null : parent.getConfigurationSection(path);

        for (HealthState state : HealthState.values()) {
            int i = state.ordinal();
            // Defaults map by position to HEALTHY, GOOD, STRAINED and CRITICAL, and missing ones
            // become 0. For example, of(cfg, "cap", 50, 40) with no config gives 0 for STRAINED
            // and CRITICAL, so disabledAt returns true for those states.
            double fallback = i < defaults.length ? defaults[i] : 0;
            scaled.values[i] = section == null ? fallback : section.getDouble(state.key(), fallback);
        }
        return scaled;
    }

    public double get(HealthState state) {
        return values[state.ordinal()];
    }

    public int getInt(HealthState state) {
        return (int) Math.round(values[state.ordinal()]);
    }

    /**
     * The value is rounded first, so 0.4 becomes 0 and yields Integer.MAX_VALUE, while 0.5 rounds
     * to 1 and is kept as a limit.
     */
    public int getIntOrUnlimited(HealthState state) {
        int value = getInt(state);
        return value <= 0 ? Integer.MAX_VALUE : value;
    }

    public boolean disabledAt(HealthState state) {
        return getInt(state) <= 0;
    }
}
