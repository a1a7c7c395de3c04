package com.privetro.lag.modules;

import com.privetro.lag.LunarLag;
import com.privetro.lag.core.HealthState;
import com.privetro.lag.core.LagModule;
import com.privetro.lag.core.Scaled;
import com.privetro.lag.diagnostics.ChunkKey;
import com.privetro.lag.diagnostics.LagDiagnostics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;

/**
 * Limits hopper transfers per chunk per second.
 *
 * <p>Once a chunk has moved its limit of items in a second, further transfers there
 * are cancelled until the count resets. Optionally, all transfers are paused while
 * the server is in a critical state.
 */
public final class HopperOptimizerModule extends LagModule {

    private Scaled maxPerSecond;
    private boolean pauseWhenCritical = false;

    //cleared wholesale each second rather than expired entry by entry
    private final Map<ChunkKey, int[]> countsThisSecond = new HashMap<>();
    private long cancelledTotal;

    public HopperOptimizerModule(LunarLag plugin) {
        super(plugin);
    }

    @Override
    public String id() {
        return "hopper-optimizer";
    }

    @Override
    public String description() {
        return "Rate-limits hopper transfers per chunk while the server is under load.";
    }

    @Override
    protected int intervalTicks() {
        // Each run clears the counts, so the limit applies per 20-tick window.
        return 20;
    }

    @Override
    protected void onLoad() {
        maxPerSecond = Scaled.of(cfg(), "max-transfers-per-chunk-per-second", 0, 0, 300, 120);
        pauseWhenCritical = cfg().getBoolean("pause-when-critical", false);
    }

    @Override
    protected void onStop() {
        countsThisSecond.clear();
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(InventoryMoveItemEvent event) {
        //fall back to the destination when the source has no location
        Location at = event.getSource().getLocation();
        if (at == null) {
            // If neither inventory has a location, the transfer is neither recorded nor limited.
            at = event.getDestination().getLocation();
        }
        if (at == null) {
            return;
        }
        if (shouldCancel(at)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPickup(InventoryPickupItemEvent event) {
        // Pickup inventories without a location are neither recorded nor limited.
        Location at = event.getInventory().getLocation();
        if (at == null) {
            return;
        }
        if (shouldCancel(at)) {
            event.setCancelled(true);
        }
    }

    private boolean shouldCancel(Location at) {
        ChunkKey key = ChunkKey.of(at);
        //record every transfer, including ones that end up throttled
        plugin.diagnostics().record(key, LagDiagnostics.Metric.HOPPER);

        HealthState state = health();
        // The critical pause applies even when the limit is unlimited. It cancels without adding
        // to the per-chunk count.
        if (pauseWhenCritical && state == HealthState.CRITICAL) {
            cancelledTotal++;
            countAction();
            return true;
        }
        int limit = maxPerSecond.getIntOrUnlimited(state);
        if (limit == Integer.MAX_VALUE) {
            return false;
        }
        int[] count = countsThisSecond.computeIfAbsent(key, k -> new int[1]);
        // Cancelled transfers still increment the count, so a busy chunk stays blocked until the
        // next reset.
        if (++count[0] <= limit) {
            return false;
        }
        cancelledTotal++;
        countAction();
        return true;
    }

    @Override
    protected void run() {
        countsThisSecond.clear();
    }

    @Override
    public void describe(List<String> lines) {
        int limit = maxPerSecond.getIntOrUnlimited(health());
        lines.add("&7  limit now: &f"
            + (limit == Integer.MAX_VALUE ? "unlimited" : limit + "/chunk/sec")
            + "&7, transfers blocked: &f" + cancelledTotal);
    }
}
