/*
 * Looks up optional Player and Server methods once, by reflection, when the class loads, and wraps
 * each one in a static helper so callers never handle Method objects. A failed lookup leaves its
 * field null, which is what the supports checks test. Every helper goes through invoke, which
 * turns a null method or any reflective or runtime failure into null. Getters then replace a
 * non-numeric result with a fallback: -1 for ping and tick time, the server-wide Bukkit value for
 * view and simulation distance, and null for TPS. Setters do nothing when their method is absent.
 */
package com.privetro.lag.util;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;

/**
 * Reflection bridge to Paper-specific API, so one artifact runs on both Paper and Spigot.
 * Where a method is missing, the relevant calls fall back to Bukkit-standard behaviour
 * instead of throwing {@link NoSuchMethodError}.
 */
public final class PaperCompat {

    /**
     * Each field is resolved once during static initialisation; null means the method was not
     * found or could not be reached, and it stays null for the life of the class.
     */
    private static final Method PLAYER_GET_PING = find(Player.class, "getPing");
    private static final Method PLAYER_SET_VIEW = find(Player.class, "setViewDistance", int.class);
    private static final Method PLAYER_GET_VIEW = find(Player.class, "getViewDistance");
    private static final Method PLAYER_SET_SIMULATION = find(Player.class, "setSimulationDistance", int.class);
    private static final Method PLAYER_GET_SIMULATION = find(Player.class, "getSimulationDistance");
    private static final Method SERVER_AVERAGE_TICK_TIME = find(Server.class, "getAverageTickTime");
    private static final Method SERVER_TPS = find(Server.class, "getTPS");

    private PaperCompat() {
    }

    public static boolean supportsPerPlayerViewDistance() {
        return PLAYER_SET_VIEW != null;
    }

    public static boolean supportsPerPlayerSimulationDistance() {
        return PLAYER_SET_SIMULATION != null;
    }

    public static boolean supportsMspt() {
        return SERVER_AVERAGE_TICK_TIME != null;
    }

    /** Ping in ms, or {@code -1} when unavailable. */
    public static int ping(Player player) {
        Object value = invoke(PLAYER_GET_PING, player);
        // The reflective call boxes the int result, so the Number pattern unwraps it; a null from
        // invoke fails the match and yields -1.
        return value instanceof Number number ? number.intValue() : -1;
    }

    public static void setViewDistance(Player player, int chunks) {
        // The int is autoboxed into the varargs array; callers that need to know whether this took
        // effect should check supportsPerPlayerViewDistance first.
        invoke(PLAYER_SET_VIEW, player, chunks);
    }

    /** Per-player view distance, or the server default when unavailable. */
    public static int viewDistance(Player player) {
        Object value = invoke(PLAYER_GET_VIEW, player);
        return value instanceof Number number ? number.intValue() : Bukkit.getViewDistance();
    }

    public static void setSimulationDistance(Player player, int chunks) {
        invoke(PLAYER_SET_SIMULATION, player, chunks);
    }

    public static int simulationDistance(Player player) {
        Object value = invoke(PLAYER_GET_SIMULATION, player);
        return value instanceof Number number ? number.intValue() : Bukkit.getSimulationDistance();
    }

    /** Average tick time in ms, or {@code -1} when unavailable. */
    public static double averageTickTime() {
        Object value = invoke(SERVER_AVERAGE_TICK_TIME, Bukkit.getServer());
        return value instanceof Number number ? number.doubleValue() : -1D;
    }

    /** Measured TPS values, or {@code null} when unavailable. */
    public static double[] tps() {
        Object value = invoke(SERVER_TPS, Bukkit.getServer());
        // Any result other than a double array, including null, gives null, so callers must
        // null-check.
        return value instanceof double[] reported ? reported : null;
    }

    private static Method find(Class<?> owner, String name, Class<?>... params) {
        try {
            Method method = owner.getMethod(name, params);
            // A SecurityException from here or from getMethod is handled like a missing method.
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException | SecurityException ignored) {
            return null;
        }
    }

    private static Object invoke(Method method, Object target, Object... args) {
        if (method == null) {
            return null;
        }
        try {
            // An exception thrown by the target method arrives wrapped in
            // InvocationTargetException, a ReflectiveOperationException, so it also becomes null
            // instead of propagating.
            return method.invoke(target, args);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }
}
