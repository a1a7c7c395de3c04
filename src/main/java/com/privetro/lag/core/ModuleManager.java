/*
 * Holds the registered modules in a LinkedHashMap keyed by lower-cased id, so lookups ignore case
 * and reloads, stops and listings follow registration order. reloadAll hands every module the
 * shared modules config section.
 */
package com.privetro.lag.core;

import com.privetro.lag.LunarLag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Registers and lifecycles the optimization modules, keyed by lower-case id
 * in registration order.
 */
public final class ModuleManager {

    private final LunarLag plugin;
    /**
     * Registering a second module with the same lower-cased id replaces the first but keeps the
     * original position.
     */
    private final Map<String, LagModule> modules = new LinkedHashMap<>();

    public ModuleManager(LunarLag plugin) {
        this.plugin = plugin;
    }

    public void register(LagModule module) {
        modules.put(module.id().toLowerCase(Locale.ROOT), module);
    }

    /**
     * Reads and applies config to every module. A module that throws while
     * loading is stopped and reported, and the others still load.
     */
    public void reloadAll() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("modules");
        // Created when absent so each module can still create its own subsection and load with its
        // defaults.
        if (section == null) section = plugin.getConfig().createSection("modules");

        for (LagModule module : modules.values()) {
            try {
                module.reload(section);
            } catch (RuntimeException ex) {
                plugin.getLogger().severe("Module " + module.id() + " failed to load: " + ex);
                // Stopped here because reload may have already started the module before something
                // threw; the loop then moves on to the next module.
                module.stop();
            }
        }
    }

    public void stopAll() {
        for (LagModule module : modules.values()) module.stop();
    }

    public LagModule get(String id) {
        return modules.get(id.toLowerCase(Locale.ROOT));
    }

    public List<LagModule> all() {
        // A snapshot copy, so a later register does not change a list already returned.
        return Collections.unmodifiableList(new ArrayList<>(modules.values()));
    }

    public List<String> ids() {
        return Collections.unmodifiableList(new ArrayList<>(modules.keySet()));
    }

    public int runningCount() {
        int count = 0;
        for (LagModule module : modules.values()) if (module.isRunning()) count++;
        return count;
    }
}
