/*
 * Exercises the shared parts the modules rest on: the chunk sweeper, the advisor's findings, the
 * server-config optimizer, command argument checks and the listener profiler. Each runs against a
 * LunarLag plug-in booted in a fresh TestServer. ChunkSweeper is driven by hand over the test
 * world, while the others are reached through the plug-in's accessors or console commands.
 */
package com.privetro.lag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privetro.lag.core.ChunkSweeper;
import com.privetro.lag.diagnostics.Advisor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.RegisteredListener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The parts the jobs rest on, through the plug-in as the stand-in server loads it. */
class PartsTest {

    @TempDir
    Path dir;

    @Test
    void chunkSweeperResumesWithinItsLimitsAndEndsACycle() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            World world = s.world();
            // Loads chunks 0 to 19 along x. These twenty are the only loaded chunks, since 19 are
            // seen after one is dropped.
            for (int i = 0; i < 20; i++) {
                world.getChunkAt(i, 0);
            }
            List<World> worlds = List.of(world);
            ChunkSweeper sweeper = new ChunkSweeper();
            List<Chunk> seen = new ArrayList<>();
            // An unreachable deadline leaves the cap of 8 chunks per call as the only limit. Each
            // call resumes where the last one stopped.
            ChunkSweeper.Result first = sweeper.sweep(worlds, Long.MAX_VALUE, 8, seen::add);
            assertEquals(8, first.chunksVisited());
            assertFalse(first.cycleCompleted());
            // Index 12 is still ahead of the cursor after 8 visits, so this cycle shrinks to 19
            // chunks.
            world.getLoadedChunks()[12].unload(true);
            ChunkSweeper.Result second = sweeper.sweep(worlds, Long.MAX_VALUE, 8, seen::add);
            assertEquals(8, second.chunksVisited());
            ChunkSweeper.Result third = sweeper.sweep(worlds, Long.MAX_VALUE, 8, seen::add);
            // 20 − 1 − 8 − 8 = 3 chunks are left for the third call, which ends the cycle.
            assertEquals(3, third.chunksVisited(), "an unloaded chunk is no longer walked");
            assertTrue(third.cycleCompleted());
            // seen holds 19 entries, all different, so no chunk repeats and the dropped one is
            // never handed out.
            assertEquals(19, new HashSet<>(seen).size(), "each chunk once per cycle");
            assertEquals(1, sweeper.cyclesCompleted());

            // A deadline of 0 has already passed, yet 16 chunks are visited before the time check
            // stops the walk.
            assertEquals(16, sweeper.sweep(worlds, 0, 100, c -> { }).chunksVisited(), "the clock is read every 16th");
            // reset moves the cursor back to the start, so the next single visit returns the same
            // first chunk as before.
            sweeper.reset();
            List<Chunk> again = new ArrayList<>();
            sweeper.sweep(worlds, Long.MAX_VALUE, 1, again::add);
            assertEquals(seen.get(0), again.get(0));
            // An empty world list gives zero visits and no completed cycle.
            assertEquals(new ChunkSweeper.Result(0, false, 0L), sweeper.sweep(List.of(), 1, 1, c -> { }));
        }
    }

    @Test
    void advisorRanksFindingsBySeverityThenSection() throws Exception {
        try (TestServer s = new TestServer(dir, "modules.memory.enabled", false)) {
            // Judging by the texts checked below, the census holds 20000 entities, 9000 living,
            // 4000 ground items and 2500 chunks loaded with nobody online.
            List<Advisor.Finding> findings = s.plugin.advisor().findings(new Advisor.Census(20000, 9000, 4000, 2500));
            List<String> texts = findings.stream().map(Advisor.Finding::text).toList();
            assertTrue(texts.get(0).startsWith("9000 living entities are loaded."));
            assertTrue(texts.get(1).startsWith("Running Java 17."), "the JVM section comes last among equals");
            int items = texts.indexOf("4000 ground items are loaded. Run /lunarlag clear, or lower item-optimizer.per-chunk-cap.");
            // The other-entities count is derived as 20000 − 9000 − 4000 = 7000, and that finding
            // comes right after the item one.
            assertTrue(items > 1 && texts.get(items + 1).startsWith("7000 non-mob, non-item entities are loaded."));
            assertTrue(texts.contains("2500 chunks are loaded with nobody online. Something is pinning them."));
            // Switching memory off adds this note, which ranks last.
            assertEquals("Disabled modules: memory.", texts.get(texts.size() - 1));
            // Severity never moves backwards through the list in its natural order.
            for (int i = 1; i < findings.size(); i++) {
                assertFalse(findings.get(i).severity().compareTo(findings.get(i - 1).severity()) < 0);
            }
        }
    }

    @Test
    void optimizerOnlyImprovesExistingKeysInSwitchedOnFiles() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("spigot.yml"), "world-settings:\n  default:\n    mob-spawn-range: 8\n");
        Files.writeString(dir.resolve("bukkit.yml"), "spawn-limits:\n  monsters: 70\nticks-per:\n  autosave: 12000\n");
        Files.writeString(dir.resolve("config/paper-world-defaults.yml"),
                "chunks:\n  entity-per-chunk-save-limit:\n    arrow: -1\n    snowball: 8\nmisc:\n  redstone-implementation: VANILLA\n");
        Files.writeString(dir.resolve("server.properties"), "sync-chunk-writes=FALSE\nnetwork-compression-threshold=256\n");
        // Backups are off and the spigot file is switched off, so spigot.yml must come back
        // unchanged.
        try (TestServer s = new TestServer(dir, "server-config-optimizer.backup", false,
                "server-config-optimizer.files.spigot-yml", false)) {
            String applied = s.run("lunarlag optimize apply");
            // Four values change: bukkit monsters 70 to 50, paper arrow -1 to 20, redstone VANILLA
            // to ALTERNATE_CURRENT, and compression 256 to 512. The whole output is the failure
            // message.
            assertEquals(4, applied.lines().filter(line -> line.contains(" -> ")).count(), applied);
            assertEquals("world-settings:\n  default:\n    mob-spawn-range: 8\n", Files.readString(dir.resolve("spigot.yml")));
            assertEquals("spawn-limits:\n  monsters: 50\nticks-per:\n  autosave: 12000\n", Files.readString(dir.resolve("bukkit.yml")));
            String paper = Files.readString(dir.resolve("config/paper-world-defaults.yml"));
            // snowball 8 is already under the cap of 20, so it stays.
            assertTrue(paper.contains("arrow: 20\n    snowball: 8\n") && paper.contains("redstone-implementation: ALTERNATE_CURRENT"));
            assertFalse(paper.contains("fireball"), "keys are never added");
            // sync-chunk-writes FALSE already matches the recommended false in another letter
            // case, so it stays.
            assertEquals("sync-chunk-writes=FALSE\nnetwork-compression-threshold=512\n",
                    Files.readString(dir.resolve("server.properties")));
            try (Stream<Path> files = Stream.concat(Files.list(dir), Files.list(dir.resolve("config")))) {
                // With backups off, no file with backup in its name appears in either folder.
                assertTrue(files.noneMatch(f -> f.toString().contains("backup")));
            }
        }
    }

    @Test
    void commandsRefuseBadNumbersAndMissingHotspots() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.run("join ann 0 65 0 op");
            // Before any hotspot is recorded, tp answers that none exist.
            assertTrue(s.run("as ann lunarlag tp 1").contains("[to ann] No hotspots recorded yet."));
            s.run("explode 3 100 65 100");
            // Three explosions and a second of ticks record a single hotspot.
            s.tick(20);
            assertTrue(s.run("as ann lunarlag tp one").contains("Usage: /lunarlag tp <number from /lunarlag diagnose>"));
            assertTrue(s.run("as ann lunarlag tp 2").contains("There are only 1 hotspots listed."));
            // Hotspot numbers start at 1, so both 2 and 0 fall outside a one-entry list.
            assertTrue(s.run("as ann lunarlag tp 0").contains("There are only 1 hotspots listed."));
            assertTrue(s.run("lunarlag profile soon").contains("Usage: /lunarlag profile [seconds|stop]"));
            // A request of 1 second is raised to the 5-second minimum.
            assertTrue(s.run("lunarlag profile 1").contains("listeners for 5s."), "at least five seconds");
        }
    }

    @Test
    void profilerWrapsEveryListenerInPlaceAndRestoresThem() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            List<List<RegisteredListener>> before = registered();
            // Starting a profile swaps each registered listener for a ProfiledListener at the same
            // index of the same list.
            s.run("lunarlag profile 30");
            List<List<RegisteredListener>> during = registered();
            assertEquals(before.size(), during.size());
            for (int i = 0; i < before.size(); i++) {
                assertEquals(before.get(i).size(), during.get(i).size());
                for (int j = 0; j < before.get(i).size(); j++) {
                    RegisteredListener was = before.get(i).get(j);
                    RegisteredListener now = during.get(i).get(j);
                    assertEquals("ProfiledListener", now.getClass().getSimpleName());
                    // The wrapper reports the wrapped listener, its priority and its
                    // ignore-cancelled flag unchanged, so dispatch order and filtering stay as
                    // they were.
                    assertEquals(List.of(was.getListener(), was.getPriority(), was.isIgnoringCancelled()),
                            List.of(now.getListener(), now.getPriority(), now.isIgnoringCancelled()));
                }
            }
            s.run("lunarlag profile stop");
            // Stopping puts back the same listeners in the same order.
            assertEquals(before, registered());
        }
    }

    /** Every non-empty handler list, in its calling order. */
    private static List<List<RegisteredListener>> registered() {
        // Empty lists are dropped, so snapshots compare only lists that hold listeners.
        return HandlerList.getHandlerLists().stream().map(list -> Arrays.asList(list.getRegisteredListeners()))
                .filter(list -> !list.isEmpty()).toList();
    }
}
