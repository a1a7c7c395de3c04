package com.privetro.lag.util;

import com.privetro.lag.LunarLag;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Rate-limited in-game alerts for admins. Each alert kind has its own cooldown so a bad
 * second can't spam the chat.
 */
public final class Alerts {

    private final LunarLag plugin;
    private final Map<String, Long> lastSent = new HashMap<>();

    private boolean inGame = true;
    private int cooldownSeconds = 60;

    public Alerts(LunarLag plugin) {
        this.plugin = plugin;
    }

    public void load() {
        this.inGame = plugin.getConfig().getBoolean("alerts.in-game", true);
        // Values below one second are raised to 1, so a zero or negative setting can't turn rate
        // limiting off.
        this.cooldownSeconds = Math.max(1, plugin.getConfig().getInt("alerts.cooldown-seconds", 60));
    }

    /** Send {@code message} to admins if {@code kind} is off cooldown. */
    public void notifyAdmins(String kind, String message) {
        // The cooldown is checked only when in-game alerts are on, so a disabled state never uses
        // up a kind's cooldown.
        if (!inGame || !allowed(kind)) return;
        String line = Text.colour(plugin.prefix() + message);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("lunarlag.admin")) {
                player.sendMessage(line);
            }
        }
    }

    private boolean allowed(String kind) {
        long now = System.currentTimeMillis();
        Long previous = lastSent.get(kind);
        // Multiplying by 1000L keeps the product in long arithmetic. A kind seen for the first
        // time always passes. Suppressed calls don't refresh the timestamp.
        if (previous != null && now - previous < cooldownSeconds * 1000L) {
            return false;
        }
        lastSent.put(kind, now);
        // Keep the map from growing without bound.
        if (lastSent.size() > 512) {
            // This drops entries older than four cooldowns (240 s at the 60 s default). It runs
            // only past 512 kinds.
            lastSent.entrySet().removeIf(entry -> now - entry.getValue() > cooldownSeconds * 4000L);
        }
        return true;
    }

    public void clear() {
        lastSent.clear();
    }
}
