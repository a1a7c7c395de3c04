/* Stand-in for the Paper server API (no registry here serves it): only what LunarLag calls, under the real names. */
package org.bukkit.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event type, kept per priority in registration order. */
public class HandlerList {

    private static final List<HandlerList> ALL = new ArrayList<>();

    private final Map<EventPriority, List<RegisteredListener>> slots = new EnumMap<>(EventPriority.class);

    public HandlerList() {
        for (EventPriority priority : EventPriority.values()) {
            slots.put(priority, new ArrayList<>());
        }
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        List<RegisteredListener> slot = slots.get(listener.getPriority());
        if (slot.contains(listener)) {
            throw new IllegalStateException("This listener is already registered to priority " + listener.getPriority());
        }
        slot.add(listener);
    }

    public synchronized void unregister(RegisteredListener listener) {
        slots.get(listener.getPriority()).remove(listener);
    }

    public synchronized void unregister(Listener listener) {
        for (List<RegisteredListener> slot : slots.values()) {
            slot.removeIf(registered -> registered.getListener() == listener);
        }
    }

    public synchronized void unregister(Plugin plugin) {
        for (List<RegisteredListener> slot : slots.values()) {
            slot.removeIf(registered -> registered.getPlugin() == plugin);
        }
    }

    /** A snapshot in calling order: every priority from LOWEST to MONITOR. */
    public synchronized RegisteredListener[] getRegisteredListeners() {
        // Builds a new array on each call, whereas Bukkit bakes one array and returns that same
        // cached array until the listeners change.
        List<RegisteredListener> out = new ArrayList<>();
        for (List<RegisteredListener> slot : slots.values()) {
            out.addAll(slot);
        }
        return out.toArray(new RegisteredListener[0]);
    }

    public static List<HandlerList> getHandlerLists() {
        synchronized (ALL) {
            return new ArrayList<>(ALL);
        }
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : getHandlerLists()) {
            list.unregister(listener);
        }
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : getHandlerLists()) {
            list.unregister(plugin);
        }
    }
}
