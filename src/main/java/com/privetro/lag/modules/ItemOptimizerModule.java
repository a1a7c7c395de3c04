/*
 * Periodically walks loaded chunks through a ChunkSweeper and, for each chunk, merges similar
 * ground item stacks, removes drops past an age limit, then trims unprotected drops to a per-chunk
 * cap. The cap and age limit come from Scaled settings read against the current health state on
 * each pass, so they can tighten as health changes. When merging is off and both limits are off, a
 * pass does nothing. Items with the infinite pickup delay are left out of every step, and
 * protected materials are exempt from ageing and capping. clearAll removes items from every world
 * at once, and running totals feed describe.
 */
package com.privetro.lag.modules;

import com.privetro.lag.LunarLag;
import com.privetro.lag.core.ChunkSweeper;
import com.privetro.lag.core.HealthState;
import com.privetro.lag.core.LagModule;
import com.privetro.lag.core.Scaled;
import com.privetro.lag.diagnostics.ChunkKey;
import com.privetro.lag.diagnostics.LagDiagnostics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.inventory.ItemStack;

/** Merges stacks of the same item lying on the ground and removes stale or excess drops. */
public final class ItemOptimizerModule extends LagModule {

    /** Pickup delay marking items that can never be picked up; such items are left alone. */
    private static final int INFINITE_PICKUP_DELAY = 32_767;

    /**
     * Pass period in ticks, returned from intervalTicks; onLoad raises it to at least 20.
     */
    private int interval = 40;

    private boolean mergeEnabled = true;
    /**
     * Compared against squared distances so merging needs no square root; the default 9.0 matches
     * a 3-block radius.
     */
    private double mergeRadiusSquared = 9.0;
    /**
     * Both Scaled fields are null until onLoad assigns them, so run and describe rely on onLoad
     * having happened first.
     */
    private Scaled perChunkCap;
    private Scaled despawnSeconds;

    /**
     * Holds upper-cased material names or name suffixes, matched by isProtected against the item's
     * material enum name.
     */
    private final Set<String> protectedMaterials = new HashSet<>();

    private boolean warnBeforeClear = true;
    private int warnSeconds = 10;

    /**
     * Given the plugin's per-pass time budget and chunk limit in run.
     */
    private final ChunkSweeper sweeper = new ChunkSweeper();
    /** Reused for every chunk visited. */
    private final List<Item> scratch = new ArrayList<>(32);

    /**
     * mergedTotal counts merges from sweeps; removedTotal counts removals from ageing, capping and
     * clearAll.
     */
    private long mergedTotal;
    private long removedTotal;

    public ItemOptimizerModule(LunarLag plugin) {
        super(plugin);
    }

    @Override
    public String id() {
        return "item-optimizer";
    }

    @Override
    public String description() {
        return "Merges ground items, ages out old drops and caps items per chunk.";
    }

    @Override
    protected int intervalTicks() {
        return interval;
    }

    @Override
    protected void onLoad() {
        // Clamps: interval at least 20 ticks, radius at least 0.5 (squared 0.25); a configured
        // radius of 3.0 gives 9.0.
        interval = Math.max(20, cfg().getInt("check-interval-ticks", 40));

        mergeEnabled = cfg().getBoolean("merge.enabled", true);
        double radius = Math.max(0.5, cfg().getDouble("merge.radius", 3.0));
        mergeRadiusSquared = radius * radius;
        // Each Scaled setting is built from its config key plus four default values, and run reads
        // the value for the current health state.
        perChunkCap = Scaled.of(cfg(), "per-chunk-cap", 200, 150, 80, 40);
        despawnSeconds = Scaled.of(cfg(), "despawn-seconds", 0, 0, 240, 120);

        warnBeforeClear = cfg().getBoolean("warn-before-clear", true);
        // Negative warning times are raised to 0.
        warnSeconds = Math.max(0, cfg().getInt("warn-seconds", 10));

        // Cleared first so a reload drops names removed from the config; entries are trimmed and
        // upper-cased with Locale.ROOT to match enum-style material names however they were typed.
        protectedMaterials.clear();
        for (String raw : cfg().getStringList("protected-materials")) {
            protectedMaterials.add(raw.trim().toUpperCase(Locale.ROOT));
        }

        // The sweeper is reset on every load along with the settings.
        sweeper.reset();
    }

    /** Whether a manual clear should warn before it starts removing items. */
    public boolean warnBeforeClear() {
        return warnBeforeClear;
    }

    /** Seconds the warning countdown runs for. */
    public int warnSeconds() {
        return warnSeconds;
    }

    /**
     * MONITOR priority with ignoreCancelled means only spawns that went ahead are recorded, and
     * the event is only observed, never changed; each spawn counts as a SPAWN for its chunk in
     * diagnostics.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemSpawn(ItemSpawnEvent event) {
        plugin.diagnostics().record(ChunkKey.of(event.getLocation()), LagDiagnostics.Metric.SPAWN);
    }

    @Override
    protected void run() {
        HealthState state = health();

        // Integer.MAX_VALUE from getIntOrUnlimited means no cap, and visit checks for that same
        // value.
        int cap = perChunkCap.getIntOrUnlimited(state);
        // Age limit in ticks; Integer.MAX_VALUE means ageing out is off.
        int maxAgeTicks = despawnSeconds.disabledAt(state) ? Integer.MAX_VALUE : despawnSeconds.getInt(state) * 20;
        if (!mergeEnabled && cap == Integer.MAX_VALUE && maxAgeTicks == Integer.MAX_VALUE) {
            // Every behaviour is scaled off; nothing left to do this pass.
            return;
        }

        // The lambda captures this pass's cap and age limit, so every chunk visited in one pass
        // uses the same values even if health changes during the sweep.
        sweeper.sweep(plugin.getServer().getWorlds(), plugin.sweepBudgetNanos(), plugin.maxChunksPerPass(),
                chunk -> visit(chunk, cap, maxAgeTicks));
    }

    private void visit(Chunk chunk, int cap, int maxAgeTicks) {
        // scratch is shared across visits, so it is cleared first; it then holds only this chunk's
        // valid, pickable items.
        scratch.clear();
        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof Item item && item.isValid() && item.getPickupDelay() < INFINITE_PICKUP_DELAY) {
                scratch.add(item);
            }
        }
        // Chunks with no eligible items skip every step.
        if (scratch.isEmpty()) {
            return;
        }

        // Order matters: merging first lowers the item count, and donors removed by merge become
        // invalid, so ageOut and capChunk skip them through their isValid checks; items aged out
        // are likewise skipped by capChunk.
        if (mergeEnabled && scratch.size() > 1) {
            int merged = merge(scratch);
            mergedTotal += merged;
            countActions(merged);
        }

        // Integer.MAX_VALUE is the off value set in run, for both the age limit and the cap below.
        if (maxAgeTicks != Integer.MAX_VALUE) {
            int removed = ageOut(scratch, maxAgeTicks);
            removedTotal += removed;
            countActions(removed);
        }

        if (cap != Integer.MAX_VALUE) {
            int removed = capChunk(scratch, cap);
            removedTotal += removed;
            countActions(removed);
        }
    }

    /**
     * Folds similar nearby stacks into earlier items in the list, removing donors that run empty.
     *
     * @return how many merges were made across this chunk
     */
    private int merge(List<Item> items) {
        int merged = 0;
        int size = items.size();

        // Positions are read once up front; merging changes only stack amounts, so the cached
        // coordinates serve every pair.
        double[] xs = new double[size];
        double[] ys = new double[size];
        double[] zs = new double[size];
        for (int i = 0; i < size; i++) {
            Location location = items.get(i).getLocation();
            xs[i] = location.getX();
            ys[i] = location.getY();
            zs[i] = location.getZ();
        }

        // Each item i is a target for every later item j. With a max of 64 and amounts 40, 30, 10
        // in range: item 0 takes 24 from item 1 (64, 6, 10), is then full, then item 1 takes all
        // 10 from item 2, which is removed, leaving 64 and 16 with merged = 2.
        for (int i = 0; i < size; i++) {
            Item target = items.get(i);
            if (!target.isValid()) {
                continue;
            }
            ItemStack targetStack = target.getItemStack();
            int max = targetStack.getMaxStackSize();
            // A full stack cannot absorb anything, so it is not used as a target.
            if (targetStack.getAmount() >= max) {
                continue;
            }

            boolean changed = false;
            for (int j = i + 1; j < size; j++) {
                Item other = items.get(j);
                // Once the target fills, the rest of the inner loop only skips.
                if (!other.isValid() || targetStack.getAmount() >= max) {
                    continue;
                }
                // Items with different owners are never combined; equal owners, including both
                // null, may be.
                if (!Objects.equals(target.getOwner(), other.getOwner())) {
                    continue;
                }
                double dx = xs[i] - xs[j];
                double dy = ys[i] - ys[j];
                double dz = zs[i] - zs[j];
                if (dx * dx + dy * dy + dz * dz > mergeRadiusSquared) {
                    continue;
                }

                ItemStack otherStack = other.getItemStack();
                // isSimilar compares the stacks ignoring amount, so only stacks of the same item
                // with matching data combine.
                if (!targetStack.isSimilar(otherStack)) {
                    continue;
                }

                // moved is limited by both the room left in the target and the donor's amount.
                int moved = Math.min(max - targetStack.getAmount(), otherStack.getAmount());
                if (moved <= 0) {
                    continue;
                }

                targetStack.setAmount(targetStack.getAmount() + moved);
                changed = true;
                if (otherStack.getAmount() - moved <= 0) {
                    other.remove();
                } else {
                    otherStack.setAmount(otherStack.getAmount() - moved);
                    other.setItemStack(otherStack);
                }
                // Each donor that gave items counts as one merge, whether it was removed or left
                // with a partial stack.
                merged++;
            }
            if (changed) {
                // Write the grown stack back to the entity.
                target.setItemStack(targetStack);
            }
        }
        return merged;
    }

    /** Removes unprotected drops older than maxAgeTicks. */
    private int ageOut(List<Item> items, int maxAgeTicks) {
        int removed = 0;
        for (Item item : items) {
            // The age test is strict, so an item at exactly maxAgeTicks survives this pass; for
            // example 120 seconds gives 2400 ticks.
            if (item.isValid() && !isProtected(item) && item.getTicksLived() > maxAgeTicks) {
                item.remove();
                removed++;
            }
        }
        return removed;
    }

    /** Trims unprotected drops to cap, keeping the newer ones. */
    private int capChunk(List<Item> items, int cap) {
        // Protected items are left out of live entirely, so they neither count toward the cap nor
        // get removed.
        List<Item> live = new ArrayList<>(items.size());
        for (Item item : items) {
            if (item.isValid() && !isProtected(item)) {
                live.add(item);
            }
        }
        if (live.size() <= cap) {
            return 0;
        }
        // Oldest first, so those are removed.
        live.sort((a, b) -> Integer.compare(b.getTicksLived(), a.getTicksLived()));
        // After the descending sort the oldest items sit at the front; for example a cap of 40
        // with 55 live items removes the 15 oldest.
        int toRemove = live.size() - cap;
        for (int i = 0; i < toRemove; i++) {
            live.get(i).remove();
        }
        return toRemove;
    }

    /**
     * Removes items across every world.
     *
     * @param respectProtection whether protected materials survive
     * @return how many items were removed
     */
    public int clearAll(boolean respectProtection) {
        int removed = 0;
        // Unlike run, this goes through every world at once with getEntitiesByClass, with no sweep
        // time budget or chunk limit.
        for (World world : plugin.getServer().getWorlds()) {
            for (Item item : world.getEntitiesByClass(Item.class)) {
                // Items with the infinite pickup delay are skipped even when protection is
                // ignored.
                if (!item.isValid() || item.getPickupDelay() >= INFINITE_PICKUP_DELAY) {
                    continue;
                }
                if (respectProtection && isProtected(item)) {
                    continue;
                }
                item.remove();
                removed++;
            }
        }
        // Manual clears add to the same totals as automatic removals.
        removedTotal += removed;
        countActions(removed);
        return removed;
    }

    /** Whether this item is never to be touched automatically. */
    private boolean isProtected(Item item) {
        // Matching uses the material's enum name, which is upper case like the stored tokens.
        String name = item.getItemStack().getType().name();
        if (protectedMaterials.contains(name)) {
            return true;
        }
        // A token also covers materials ending in "_" + token, e.g. "SWORD" covers DIAMOND_SWORD.
        for (String token : protectedMaterials) {
            if (name.endsWith("_" + token)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void describe(List<String> lines) {
        HealthState state = health();
        int cap = perChunkCap.getIntOrUnlimited(state);
        // Lines use &-prefixed colour codes; the cap and age limit shown are those for the health
        // state when describe is called.
        lines.add("&7  cap now: &f" + (cap == Integer.MAX_VALUE ? "unlimited" : cap + " per chunk")
                + "&7, age out: &f"
                + (despawnSeconds.disabledAt(state) ? "off" : despawnSeconds.getInt(state) + "s"));
        lines.add("&7  merged &f" + mergedTotal + "&7, removed &f" + removedTotal
                + " &8(" + sweeper.summary() + ")");
    }
}
