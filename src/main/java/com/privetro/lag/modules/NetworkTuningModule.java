/*
 * Each pass turns the scaled view and simulation distances for the current health state into
 * clamped base values and pushes them to every online player through PaperCompat, with a shorter
 * view distance for players whose ping exceeds the threshold. The applied map records what was
 * last sent to each player, so players whose values have not changed are skipped. Restoring only
 * resets players found in that map, back to the server defaults. When per-player view distance is
 * unsupported, run and describe return early and nothing is sent.
 */
package com.privetro.lag.modules;

import com.privetro.lag.LunarLag;
import com.privetro.lag.core.HealthState;
import com.privetro.lag.core.LagModule;
import com.privetro.lag.core.Scaled;
import com.privetro.lag.util.PaperCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Scales each player's view and simulation distance with server load, and trims the
 * view distance further for players whose ping is above the configured threshold.
 *
 * <p>Players with {@code lunarlag.bypass.viewdistance} are never trimmed; anything
 * previously applied to them is restored to the server defaults.
 *
 * Does nothing on servers that do not expose per-player view distance.
 */
public final class NetworkTuningModule extends LagModule {

    private int interval = 100;
    private Scaled viewDistance;
    private Scaled simulationDistance;
    /**
     * A value of zero turns the ping penalty off in run, but playersAboveThreshold still compares
     * against it.
     */
    private int highPingMs = 250;
    private int highPingPenalty = 2;
    private int minimumView = 3;
    private int minimumSimulation = 3;
    private boolean restoreOnQuit = true;

    /** player uuid -> {viewDistance, simulationDistance} currently applied */
    private final Map<UUID, int[]> applied = new HashMap<>();
    /**
     * Keeps the unsupported-server warning to a single log line even if onStart runs more than
     * once.
     */
    private boolean warnedUnsupported;

    public NetworkTuningModule(LunarLag plugin) {
        super(plugin);
    }

    @Override
    public String id() {
        return "network-tuning";
    }

    @Override
    public String description() {
        return "Scales each player's view and simulation distance with server load and their own ping.";
    }

    @Override
    protected int intervalTicks() {
        return interval;
    }

    @Override
    protected void onLoad() {
        // Floored at 20 ticks, so a configured 5 becomes 20.
        interval = Math.max(20, cfg().getInt("check-interval-ticks", 100));
        viewDistance = Scaled.of(cfg(), "view-distance", 10d, 8d, 6d, 4d);
        simulationDistance = Scaled.of(cfg(), "simulation-distance", 8d, 6d, 5d, 4d);
        highPingMs = Math.max(0, cfg().getInt("high-ping-ms", 250));
        highPingPenalty = Math.max(0, cfg().getInt("high-ping-penalty", 2));
        // Both minimums are floored at 2. Because the clamps apply the minimum last, a minimum
        // above 32 wins: a configured 40 yields 40 for every player.
        minimumView = Math.max(2, cfg().getInt("minimum-view-distance", 3));
        minimumSimulation = Math.max(2, cfg().getInt("minimum-simulation-distance", 3));
        restoreOnQuit = cfg().getBoolean("restore-on-quit", true);
    }

    @Override
    protected void onStart() {
        if (!PaperCompat.supportsPerPlayerViewDistance() && !warnedUnsupported) {
            warnedUnsupported = true;
            plugin.getLogger().warning("network-tuning: this server does not expose"
                + " per-player view distance. Module will stay idle. Paper or a Paper"
                + " fork is required.");
        }
    }

    @Override
    protected void onStop() {
        restoreAll();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the entry means that if the player rejoins, apply finds no record and sends
        // values again on the next pass.
        if (restoreOnQuit) {
            applied.remove(event.getPlayer().getUniqueId());
        }
    }

    @Override
    protected void run() {
        if (!PaperCompat.supportsPerPlayerViewDistance()) {
            return;
        }

        HealthState state = health();
        // With a scaled view of 40 the clamp gives 32. With a scaled view of 1 and a minimum of 3
        // it gives 3.
        int baseView = clampView(viewDistance.getInt(state));
        int baseSimulation = clampSimulation(simulationDistance.getInt(state));

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("lunarlag.bypass.viewdistance")) {
                restore(player);
                continue;
            }

            int targetView = baseView;
            // Players above the ping threshold get a shorter view distance. The penalty
            // only ever lowers the target, never raises it.
            if (highPingMs > 0 && highPingPenalty > 0) {
                // A negative ping never passes the check below, because highPingMs is positive
                // inside this branch.
                int ping = PaperCompat.ping(player);
                if (ping > highPingMs) {
                    // A base of 4 with a penalty of 2 gives 2, which the clamp raises back to a
                    // minimum of 3.
                    targetView = clampView(targetView - highPingPenalty);
                }
            }

            apply(player, targetView, baseSimulation);
        }
    }

    private void apply(Player player, int view, int simulation) {
        UUID id = player.getUniqueId();
        int[] current = applied.get(id);
        // Both values must match. A change to either one resends both.
        if (current != null && current[0] == view && current[1] == simulation) {
            // Nothing changed since the last pass.
            return;
        }
        PaperCompat.setViewDistance(player, view);
        // The simulation value is still recorded in the map even when the server cannot apply it.
        if (PaperCompat.supportsPerPlayerSimulationDistance()) {
            PaperCompat.setSimulationDistance(player, simulation);
        }
        applied.put(id, new int[] { view, simulation });
        countAction();
    }

    private void restore(Player player) {
        // Players this module never tuned are left untouched, including bypass players who joined
        // with their own settings.
        if (applied.remove(player.getUniqueId()) == null) {
            return;
        }
        PaperCompat.setViewDistance(player, Bukkit.getViewDistance());
        if (PaperCompat.supportsPerPlayerSimulationDistance()) {
            PaperCompat.setSimulationDistance(player, Bukkit.getSimulationDistance());
        }
    }

    private void restoreAll() {
        if (applied.isEmpty()) {
            return;
        }
        // Only online players are reset. The map is then cleared, which also discards entries for
        // players who are no longer online.
        for (Player player : Bukkit.getOnlinePlayers()) {
            restore(player);
        }
        applied.clear();
    }

    private int clampView(int value) {
        return Math.max(minimumView, Math.min(32, value));
    }

    private int clampSimulation(int value) {
        return Math.max(minimumSimulation, Math.min(32, value));
    }

    /** Average ping across online players, or -1 if no ping is known. */
    public double averagePing() {
        int total = 0;
        int counted = 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            int ping = PaperCompat.ping(player);
            if (ping >= 0) {
                total += ping;
                counted++;
            }
        }
        // Pings of 100, 200 and -1 give 300 over 2 counted players, an average of 150.
        return counted == 0 ? -1d : (double) total / counted;
    }

    public int playersAboveThreshold() {
        int count = 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            // An unknown ping below zero is never counted, since highPingMs is at least zero.
            if (PaperCompat.ping(player) > highPingMs) {
                count++;
            }
        }
        return count;
    }

    public int highPingThreshold() {
        return highPingMs;
    }

    @Override
    public void describe(List<String> lines) {
        if (!PaperCompat.supportsPerPlayerViewDistance()) {
            lines.add("&7  &cunsupported on this server software - idle");
            return;
        }
        HealthState state = health();
        // These are the base values before any per-player ping penalty is applied.
        lines.add("&7  handing out: &fview " + clampView(viewDistance.getInt(state))
            + "&7, sim " + clampSimulation(simulationDistance.getInt(state))
            + " &7(&f" + applied.size() + " &7players tuned)");
    }
}
