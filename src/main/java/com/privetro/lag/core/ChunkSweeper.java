package com.privetro.lag.core;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Chunk;
import org.bukkit.World;

/**
 * Walks the loaded chunks of a list of worlds across several passes.
 * <p>
 * Each pass does as much as its {@code maxChunks} limit and a nanosecond budget
 * allow, records its position, and returns. The next pass resumes there, so a
 * full cycle over all worlds is spread over several short passes instead of one
 * long one.
 * <p>
 * The position is a world index plus an index into that world's
 * {@link World#getLoadedChunks()} array, which is fetched fresh on every pass.
 * {@code Chunk#isLoaded()} is still checked on every element before the visitor
 * sees it.
 */
public final class ChunkSweeper {

    /** The clock is read only when the visited count is a multiple of {@code CLOCK_CHECK_MASK + 1}. */
    private static final int CLOCK_CHECK_MASK = 0xF;

    /**
     * The cursor survives between calls. Each independent walk needs its own instance.
     */
    private int worldIndex;
    private int chunkIndex;
    private long cyclesCompleted;

    private double lastPassMillis;
    private int lastPassChunks;

    /**
     * What a single {@link #sweep} pass actually did.
     *
     * @param chunksVisited how many live chunks the visitor was given
     * @param cycleCompleted {@code true} when this pass wrapped past the final
     *                       world and the sweep is back at the start
     * @param nanosSpent how long the pass took
     */
    public record Result(int chunksVisited, boolean cycleCompleted, long nanosSpent) {

        public double millisSpent() {
            return nanosSpent / 1_000_000.0;
        }
    }

    /**
     * Walks loaded chunks until {@code maxChunks} or {@code budgetNanos} is reached,
     * or until the last world has been finished.
     * <p>
     * Inside a world the budget is checked against {@link System#nanoTime()} only
     * every {@code CLOCK_CHECK_MASK + 1} visited chunks; between worlds it is
     * checked every time.
     */
    public Result sweep(List<World> worlds, long budgetNanos, int maxChunks, Consumer<Chunk> visitor) {
        // An empty list returns at once and leaves the cursor and the last-pass figures untouched.
        if (worlds.isEmpty()) {
            return new Result(0, false, 0L);
        }

        final long start = System.nanoTime();
        int visited = 0;
        boolean cycleCompleted = false;

        // The world list can shrink between passes, and an index past its end restarts the cycle.
        if (worldIndex >= worlds.size()) {
            worldIndex = 0;
            chunkIndex = 0;
        }

        outer:
        while (visited < maxChunks) {
            // The array is fetched again each time. If fewer chunks are now loaded, chunkIndex may
            // already be past the end and the world is skipped. Chunks can be missed or seen twice
            // as the array changes.
            Chunk[] loaded = worlds.get(worldIndex).getLoadedChunks();

            while (chunkIndex < loaded.length) {
                // The index advances before the visit, so a break resumes after this chunk rather
                // than repeating it.
                Chunk chunk = loaded[chunkIndex++];
                if (chunk.isLoaded()) {
                    visitor.accept(chunk);
                    visited++;
                }
                // The clock is read when visited is 0, 16, 32 and so on. While visited sits on
                // such a value, for example over a run of unloaded chunks, it is read for every
                // element.
                if (visited >= maxChunks
                        || ((visited & CLOCK_CHECK_MASK) == 0 && System.nanoTime() - start >= budgetNanos)) {
                    break outer;
                }
            }

            chunkIndex = 0;
            // A pass stops at the end of a cycle even with budget left, so one pass never covers a
            // world twice.
            if (++worldIndex >= worlds.size()) {
                worldIndex = 0;
                cyclesCompleted++;
                cycleCompleted = true;
                break;
            }
            // The budget is checked between worlds on every call, whatever the visited count.
            if (System.nanoTime() - start >= budgetNanos) {
                break;
            }
        }

        long spent = System.nanoTime() - start;
        lastPassMillis = spent / 1_000_000.0;
        lastPassChunks = visited;

        return new Result(visited, cycleCompleted, spent);
    }

    /** Drops the cursor so the next sweep starts from the first loaded chunk. */
    public void reset() {
        worldIndex = 0;
        chunkIndex = 0;
    }

    public long cyclesCompleted() {
        return cyclesCompleted;
    }

    public double lastPassMillis() {
        return lastPassMillis;
    }

    public int lastPassChunks() {
        return lastPassChunks;
    }

    public String summary() {
        return String.format("%.2fms / %d chunks", lastPassMillis, lastPassChunks);
    }
}
