package com.privetro.lag.core;

import com.privetro.lag.LunarLag;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitTask;

/**
 * Base contract for every LunarLag module.
 *
 * <p>Each module has its own config section and can be enabled or disabled
 * on its own.
 *
 * <p>This class only manages lifecycle: registering listeners, scheduling the
 * periodic run, and cleanly tearing down on reload or disable. Subclasses
 * supply {@link #intervalTicks()}, {@link #run()} for scheduled work, and handle
 * whatever they need via their own {@link org.bukkit.event.Listener} methods.
 */
public abstract class LagModule implements Listener {

    protected final LunarLag plugin;
    private ConfigurationSection section;
    private boolean enabled;
    private boolean running;
    private BukkitTask task;
    private long actions;

    protected LagModule(LunarLag plugin) {
        this.plugin = plugin;
    }

    public abstract String id();
    public abstract String description();

    /** 0 disables the periodic run - the module reacts purely to events. */
    protected int intervalTicks() { return 0; }

    /** Read config, validate bounds, cache anything hot. */
    protected void onLoad() { }
    protected void onStart() { }
    protected void onStop() { }

    /** Periodic work for this module. */
    protected void run() { }

    /** Adds module-specific lines to {@code /lunarlag list}. */
    public void describe(List<String> lines) { }

    /**
     * Always stops first, so listeners and the timer are registered afresh. A missing section is
     * created in the in-memory config, so cfg() is not null after reload.
     */
    public final void reload(ConfigurationSection modulesSection) {
        stop();
        ConfigurationSection own = modulesSection.getConfigurationSection(id());
        if (own == null) own = modulesSection.createSection(id());

        this.section = own;
        // A module with no "enabled" key runs.
        this.enabled = own.getBoolean("enabled", true);

        // onLoad runs even for a disabled module, after the section is set.
        onLoad();

        if (enabled) start();
    }

    private void start() {
        // Guards against registering listeners or the timer twice.
        if (running) return;
        running = true;

        Bukkit.getPluginManager().registerEvents(this, plugin);

        // A negative interval counts as 0. The first run comes one full interval after start.
        int interval = Math.max(0, intervalTicks());
        if (interval > 0) {
            // A module that throws from its sweep is logged and stopped by guardedRun.
            task = Bukkit.getScheduler().runTaskTimer(
                    plugin, this::guardedRun, interval, interval);
        }

        // Runs after listeners and the timer are in place.
        onStart();
    }

    public final void stop() {
        // A second call does nothing.
        if (!running) return;
        running = false;

        if (task != null) {
            task.cancel();
            task = null;
        }

        // Removes every handler this module registered, whatever the event.
        HandlerList.unregisterAll(this);

        try {
            // A failing onStop is logged so reload and disable carry on to the other modules.
            onStop();
        } catch (RuntimeException ex) {
            plugin.getLogger().warning("Module " + id() + " failed to stop cleanly: " + ex.getMessage());
        }
    }

    /**
     * A throwing run cancels this module's own timer from inside it. enabled stays true, but the
     * module stays stopped until the next reload.
     */
    private void guardedRun() {
        try {
            run();
        } catch (RuntimeException ex) {
            plugin.getLogger().severe("Module " + id() + " threw during its sweep and has been stopped: " + ex);
            stop();
        }
    }

    protected final ConfigurationSection cfg() {
        return section;
    }

    /**
     * The server's current health - the feedback signal. Modules can apply this
     * to their own thresholds, for example via {@link Scaled#get(HealthState)},
     * so they tighten under load and relax once the server recovers.
     */
    protected final HealthState health() {
        return plugin.monitor().state();
    }

    /**
     * The count is never reset, not even on reload.
     */
    protected final void countAction() {
        actions++;
    }

    protected final void countActions(long amount) {
        actions += amount;
    }

    public final long actions() {
        return actions;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final boolean isRunning() {
        return running;
    }
}
