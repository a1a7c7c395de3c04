/* Stand-in for a Paper server (none can be had here): its plug-in list and event bus. */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

final class StandInPluginManager implements PluginManager {

    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    void add(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    /** Finds each @EventHandler method and registers it in its event's HandlerList. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit refuses registration for a plug-in that is not enabled, but no such check is made
        // here, and a handler with the wrong signature is skipped silently rather than logged as
        // the server does.
        Set<Method> methods = new LinkedHashSet<>();
        for (Class<?> type = listener.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                methods.add(method);
            }
        }
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            Class<? extends Event> eventClass = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            handlerList(eventClass).register(new RegisteredListener(listener, (owner, event) -> {
                if (!eventClass.isInstance(event)) {
                    return;
                }
                try {
                    method.invoke(owner, event);
                } catch (InvocationTargetException ex) {
                    throw new EventException(ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new EventException(ex);
                }
            }, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    /** The list of the nearest class, from the event itself up, that declares getHandlerList. */
    private static HandlerList handlerList(Class<?> eventClass) {
        for (Class<?> type = eventClass; type != null && type != Event.class; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod("getHandlerList");
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException ex) {
                // Inherits its parent's handlers, as the spawn events do.
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        }
        throw new IllegalArgumentException("No HandlerList for " + eventClass.getName());
    }

    /** Every handler in priority order; a failing one is logged and the rest still run. */
    @Override
    public void callEvent(Event event) {
        // Handlers run on the caller's thread whether the event is sync or async, with no check of
        // which thread that is, where the server throws for the wrong one.
        for (RegisteredListener registered : event.getHandlers().getRegisteredListeners()) {
            if (!registered.getPlugin().isEnabled()) {
                continue;
            }
            try {
                registered.callEvent(event);
            } catch (EventException | RuntimeException ex) {
                Throwable cause = ex instanceof EventException && ex.getCause() != null ? ex.getCause() : ex;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registered.getPlugin().getName(), cause);
            }
        }
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || !java.isEnabled()) {
            return;
        }
        // No PluginDisableEvent is called before the plug-in is disabled, unlike the server.
        server.getLogger().info("Disabling " + plugin.getName());
        try {
            java.setEnabled(false);
        } catch (RuntimeException ex) {
            server.getLogger().log(Level.SEVERE, "Error disabling " + plugin.getName(), ex);
        }
        server.scheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }
}
