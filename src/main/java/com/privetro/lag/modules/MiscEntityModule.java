/*
 * Sweeps loaded chunks and sorts each chunk's valid entities into five categories. It merges
 * nearby experience orbs into one orb that carries their combined experience, then trims each
 * category to its per-chunk cap for the current health state. Caps are Scaled settings read from
 * the caps section with per-category defaults, Integer.MAX_VALUE means no cap, and vehicles and
 * displays are trimmed only when their remove flags are on. Trimming removes the oldest removable
 * entities first. Named entities, and entities that carry passengers or ride a vehicle, still
 * count toward the cap but are never removed.
 */
package com.privetro.lag.modules;

import com.privetro.lag.LunarLag;
import com.privetro.lag.core.ChunkSweeper;
import com.privetro.lag.core.HealthState;
import com.privetro.lag.core.LagModule;
import com.privetro.lag.core.Scaled;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Vehicle;

/**
 * Controls non-mob entities: experience orbs, projectiles, falling blocks, vehicles, hanging
 * entities, armour stands and displays, each capped per chunk.
 *
 * <p>Nearby experience orbs are merged, keeping their combined experience in a single orb.
 */
public final class MiscEntityModule extends LagModule {

    /**
     * Declaration order sets the iteration order in visit and describe, and each ordinal indexes
     * removedByCategory.
     */
    private enum Category {
        EXPERIENCE_ORBS("experience-orbs", "experience orbs", 64, 48, 24, 12),
        PROJECTILES("projectiles", "projectiles", 48, 32, 16, 8),
        FALLING_BLOCKS("falling-blocks", "falling blocks", 96, 64, 32, 16),
        VEHICLES("vehicles", "vehicles", 32, 24, 16, 8),
        DISPLAYS("displays", "displays", 128, 96, 64, 48);

        /**
         * key names the config entry under caps; label is the text shown in describe.
         */
        private final String key;
        private final String label;

        /** Default per-chunk caps, one per scaling level. */
        private final double[] defaults;

        /**
         * The varargs defaults are passed to Scaled.of, four values per category.
         */
        Category(String key, String label, double... defaults) {
            this.key = key;
            this.label = label;
            this.defaults = defaults;
        }
    }

    private int interval = 40;

    /**
     * Filled for every category in onLoad; visit and describe call get on it, so they rely on
     * onLoad having run.
     */
    private final Map<Category, Scaled> caps = new EnumMap<>(Category.class);

    private boolean mergeOrbs = true;
    /**
     * Squared so orb distance checks need no square root; a radius of 3 gives 9.
     */
    private double mergeRadiusSquared = 9.0;

    /**
     * Both default to false, so vehicles and displays are left alone unless enabled, though their
     * caps are still shown by describe.
     */
    private boolean removeVehicles = false;
    private boolean removeDisplays = false;

    private final ChunkSweeper sweeper = new ChunkSweeper();
    /**
     * Per-category lists reused by every visit and cleared at its start, so they hold one chunk's
     * entities at a time.
     */
    private final Map<Category, List<Entity>> buckets = new EnumMap<>(Category.class);

    /**
     * orbsMerged counts absorbed orbs, and experiencePreserved the experience moved with them.
     */
    private long orbsMerged;
    private long experiencePreserved;
    /**
     * Indexed by Category ordinal and sized from values(), so it matches the enum.
     */
    private final long[] removedByCategory = new long[Category.values().length];

    public MiscEntityModule(LunarLag plugin) {
        super(plugin);
    }

    @Override
    public String id() {
        return "misc-entities";
    }

    @Override
    public String description() {
        return "Merges experience orbs and caps projectiles, falling blocks and other non-mob entities.";
    }

    @Override
    protected int intervalTicks() {
        return interval;
    }

    @Override
    protected void onLoad() {
        // Clamps: interval at least 20 ticks, merge radius at least 0.5 blocks.
        interval = Math.max(20, cfg().getInt("check-interval-ticks", 40));

        mergeOrbs = cfg().getBoolean("merge-experience-orbs", true);
        double radius = Math.max(0.5, cfg().getDouble("merge-radius", 3.0));
        mergeRadiusSquared = radius * radius;

        removeVehicles = cfg().getBoolean("remove-vehicles", false);
        removeDisplays = cfg().getBoolean("remove-displays", false);

        ConfigurationSection capsSection = cfg().getConfigurationSection("caps");
        // Cleared and rebuilt on each load so every category has an entry.
        caps.clear();
        for (Category category : Category.values()) {
            caps.put(category, Scaled.of(capsSection, category.key, category.defaults));
        }

        // Buckets are recreated here so visit can add to any category without a null check.
        buckets.clear();
        for (Category category : Category.values()) {
            buckets.put(category, new ArrayList<>(16));
        }

        sweeper.reset();
    }

    @Override
    protected void run() {
        // Chunks are visited within the plugin's per-pass time budget and chunk limit.
        sweeper.sweep(plugin.getServer().getWorlds(), plugin.sweepBudgetNanos(),
                plugin.maxChunksPerPass(), this::visit);
    }

    private void visit(Chunk chunk) {
        for (List<Entity> bucket : buckets.values()) {
            bucket.clear();
        }

        boolean any = false;
        // categorise returns null for entities outside the five categories, which are ignored; any
        // records whether this chunk has work.
        for (Entity entity : chunk.getEntities()) {
            Category category = categorise(entity);
            if (category != null && entity.isValid()) {
                buckets.get(category).add(entity);
                any = true;
            }
        }
        if (!any) {
            return;
        }

        // Health is read per chunk, so caps can change between chunks within one sweep.
        HealthState state = health();

        // Merging runs before capping; absorbed orbs are removed, fail capBucket's isValid check
        // and are not counted.
        if (mergeOrbs) {
            mergeExperience(buckets.get(Category.EXPERIENCE_ORBS));
        }

        for (Category category : Category.values()) {
            if (!mayRemove(category)) {
                continue;
            }
            // Categories whose removal is off are skipped before their cap is read.
            int cap = caps.get(category).getIntOrUnlimited(state);
            if (cap == Integer.MAX_VALUE) {
                continue;
            }

            // Only non-zero removals touch the counters.
            int removed = capBucket(buckets.get(category), cap);
            if (removed > 0) {
                removedByCategory[category.ordinal()] += removed;
                countActions(removed);
            }
        }
    }

    /** Folds nearby orbs into earlier orbs in the list, keeping their experience. */
    private void mergeExperience(List<Entity> orbs) {
        int size = orbs.size();
        if (size < 2) {
            return;
        }

        for (int i = 0; i < size; i++) {
            // The instanceof pattern also checks the element type; orbs removed earlier in this
            // loop fail isValid and are skipped as both targets and donors.
            if (!(orbs.get(i) instanceof ExperienceOrb target) || !target.isValid()) {
                continue;
            }
            // Read once per target; merging changes only experience, not position.
            Location targetAt = target.getLocation();

            for (int j = i + 1; j < size; j++) {
                if (!(orbs.get(j) instanceof ExperienceOrb other) || !other.isValid()) {
                    continue;
                }
                Location otherAt = other.getLocation();
                double dx = targetAt.getX() - otherAt.getX();
                double dy = targetAt.getY() - otherAt.getY();
                double dz = targetAt.getZ() - otherAt.getZ();
                if (dx * dx + dy * dy + dz * dz > mergeRadiusSquared) {
                    continue;
                }

                // Skip the merge if the combined experience would overflow an int.
                int moved = other.getExperience();
                // For non-negative values an overflowing sum wraps negative, for example
                // Integer.MAX_VALUE plus 1, which this check catches.
                int combined = target.getExperience() + moved;
                if (combined < 0) {
                    continue;
                }
                target.setExperience(combined);
                other.remove();
                orbsMerged++;
                // experiencePreserved is a long, so the running total does not wrap the way a
                // single orb's int could.
                experiencePreserved += moved;
                countAction();
            }
        }
    }

    /** Removes eligible entities down to cap, oldest first. */
    private int capBucket(List<Entity> bucket, int cap) {
        List<Entity> removable = new ArrayList<>(bucket.size());
        // liveCount includes entities that cannot be removed, so named or mounted entities use up
        // cap space without being candidates.
        int liveCount = 0;
        for (Entity entity : bucket) {
            if (entity.isValid()) {
                liveCount++;
                if (isRemovable(entity)) {
                    removable.add(entity);
                }
            }
        }

        // Example: a cap of 8 with 12 live entities, 2 of them named, gives an excess of 4 and
        // removes the 4 oldest of the 10 removable; with 10 named, only 2 can go.
        int excess = liveCount - cap;
        if (excess <= 0 || removable.isEmpty()) {
            return 0;
        }

        // Sorted by ticks lived, highest first, so the oldest are removed.
        removable.sort((a, b) -> Integer.compare(b.getTicksLived(), a.getTicksLived()));
        int toRemove = Math.min(excess, removable.size());
        for (int i = 0; i < toRemove; i++) {
            removable.get(i).remove();
        }
        return toRemove;
    }

    /** Whether this category may be removed by its cap at all. */
    private boolean mayRemove(Category category) {
        // Categories other than vehicles and displays may always be capped.
        return switch (category) {
            case VEHICLES -> removeVehicles;
            case DISPLAYS -> removeDisplays;
            default -> true;
        };
    }

    /** Named entities and anything carrying passengers or riding a vehicle are never auto-removed. */
    private static boolean isRemovable(Entity entity) {
        if (entity.getCustomName() != null) {
            return false;
        }
        return entity.getPassengers().isEmpty() && entity.getVehicle() == null;
    }

    /**
     * Checks run in this order and the first match wins, so an entity matching several types goes
     * to the earliest category checked.
     */
    private static Category categorise(Entity entity) {
        if (entity instanceof ExperienceOrb) {
            return Category.EXPERIENCE_ORBS;
        }
        if (entity instanceof Projectile) {
            return Category.PROJECTILES;
        }
        if (entity instanceof FallingBlock) {
            return Category.FALLING_BLOCKS;
        }
        if (entity instanceof Vehicle) {
            return Category.VEHICLES;
        }
        if (entity instanceof Hanging || entity instanceof ArmorStand || entity instanceof Display) {
            return Category.DISPLAYS;
        }
        return null;
    }

    /**
     * Read-only access to the running count of merged orbs.
     */
    public long orbsMerged() {
        return orbsMerged;
    }

    @Override
    public void describe(List<String> lines) {
        HealthState state = health();
        StringBuilder limits = new StringBuilder("&7  caps: ");
        // An unlimited cap prints as off, and trailing spaces are trimmed from the joined line.
        for (Category category : Category.values()) {
            int cap = caps.get(category).getIntOrUnlimited(state);
            limits.append("&f").append(cap == Integer.MAX_VALUE ? "off" : cap)
                    .append(" &7").append(category.label).append("  ");
        }
        lines.add(limits.toString().trim());

        // Removals are summed across categories for display.
        long removed = 0;
        for (long value : removedByCategory) {
            removed += value;
        }
        lines.add("&7  orbs merged: &f" + orbsMerged + " &7(" + experiencePreserved + " xp kept)"
                + ", removed: &f" + removed + " &8(" + sweeper.summary() + ")");
    }
}
