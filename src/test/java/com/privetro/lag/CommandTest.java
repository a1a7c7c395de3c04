package com.privetro.lag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Location;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 3 to 21: each /lunarlag sub-command as it is typed at the console or by a player. */
class CommandTest {

    @TempDir
    Path dir;

    @Test
    void statusShowsStateReadingsCensusAndEachRunningModule() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.run("spawn zombie 3 1 65 1", "spawn item 2 1 65 1 STONE", "join ann 0 65 0 op");
            s.tick(20);
            String status = s.run("lunarlag");
            assertTrue(status.contains("State HEALTHY | held for"));
            assertTrue(status.contains("TPS   20.00 / 20.0  |||||||||| (low 20.00)"));
            assertTrue(status.contains("MSPT  ") && status.contains("ms / 40ms"));
            assertTrue(status.contains("World 1 chunks | 3 mobs | 2 items | 1 players"));
            assertTrue(status.contains("Modules 11/11 running | hotspots 1 | stalls 0"));
            assertTrue(status.contains("- entity-limiter\n  cap now: 96 per chunk, 32 per type, 16 per block"));
            assertTrue(s.run("lunarlag status").contains("State HEALTHY"));
        }
    }

    @Test
    void tpsIsOneLine() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.tick(20);
            assertTrue(s.run("lunarlag tps").matches("TPS 20\\.00 \\| MSPT \\d+\\.\\dms \\| state HEALTHY \\(10s average\\)\\n"));
        }
    }

    @Test
    void diagnoseListsFindingsWorstFirstThenBusiestChunksAndRates() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.run("redstone 1300 30 65 30", "explode 3 100 65 100");
            s.tick(20);
            String report = s.run("lunarlag diagnose");
            assertTrue(report.contains("1 chunk(s) have tripped the redstone limiter. Worst is world [1, 1]"));
            assertTrue(report.contains("Busiest chunks (per second, smoothed):\n 1. world [1, 1] - 21.7 redstone updates/s (score 22)"
                    + "\n 2. world [6, 6] - 0.1 explosions/s (score 3)"));
            assertTrue(report.contains("Server-wide: 21.7 redstone updates/s  0.0 piston moves/s"));
            List<String> numbered = report.lines().filter(line -> line.matches(" \\d+\\. .*")).toList();
            assertTrue(numbered.get(0).contains("Java 17"), "CRITICAL findings come first");
        }
    }

    @Test
    void entitiesCountsByKindAndTypeAndShowsTheFullestChunks() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.run("spawn zombie 5 1 65 1", "spawn cow 2 20 65 1", "spawn item 3 1 65 1 STONE", "spawn arrow 1 1 65 1");
            String list = s.run("lunarlag entities");
            assertTrue(list.contains("Loaded: 11 entities across 2 chunks"));
            assertTrue(list.contains("  7 mobs  3 items  1 other  0 players"));
            assertTrue(list.contains(" - 5 zombie\n"));
            assertTrue(list.contains(" - 9 entities at world [0, 0] (x8 z8)\n - 2 entities at world [1, 0] (x24 z8)"));
        }
    }

    @Test
    void redstoneListsOffendersAndClearEmptiesTheListAndFile() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.run("redstone 1300 30 65 30");
            String table = s.run("lunarlag redstone");
            assertTrue(table.contains("Throttled right now: 1 chunk(s)"));
            assertTrue(table.contains(" 1. world [1, 1] - 1 trips, peak 1201/s (redstone)"));
            assertTrue(table.contains("likely culprit: 30,65,30 REDSTONE_WIRE"));
            assertTrue(s.run("lunarlag redstone clear").contains("Offender list cleared."));
            assertTrue(s.run("lunarlag redstone").contains("Nothing has tripped the limiter yet."));
            assertFalse(Files.readString(dir.resolve("plugins/LunarLag/redstone-offenders.yml")).contains("offenders"));
        }
    }

    @Test
    void profileTimesEveryListenerAndPrintsCostsWhenDone() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            assertTrue(s.run("lunarlag profile 5").contains("Profiling 17 listeners for 5s."));
            assertTrue(s.run("lunarlag profile").contains("A profile is already running."));
            s.run("spawn zombie 5 1 65 1");
            String results = s.tick(100);
            assertTrue(results.contains("Cost by plugin:"));
            assertTrue(results.matches("(?s).*% LunarLag - \\d+ms over 22 calls.*"),
                    "four spawn listeners for five spawns, two for the chunk load");
            assertTrue(results.contains(" - LunarLag CreatureSpawnEvent "));
            assertTrue(s.run("lunarlag profile stop").contains("No profile is running."));
            assertTrue(s.run("lunarlag profile 5", "lunarlag profile stop").contains("Nothing fired during the window."));
        }
    }

    @Test
    void reportWritesEverySectionToAFile() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            String said = s.run("lunarlag report");
            Path file = Path.of(said.substring(said.indexOf("written to ") + 11, said.indexOf(".txt") + 4));
            assertTrue(file.startsWith(dir.resolve("plugins/LunarLag/reports")));
            String report = Files.readString(file);
            for (String section : List.of("LunarLag report", "Performance", "JVM", "Worlds", "Findings", "Busiest chunks",
                    "Event profiler", "Recent stalls", "LunarLag modules", "Installed plugins")) {
                assertTrue(report.contains("\n " + section + "\n") || report.contains(" " + section + "\n"), section);
            }
            assertTrue(report.contains("entity-limiter     running  actions 0"));
            assertTrue(report.endsWith("LunarLag 1.0.0\n"));
        }
    }

    @Test
    void historySaysNoneOrDisabled() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            assertTrue(s.run("lunarlag history").contains("No stalls recorded since startup."));
        }
        try (TestServer s = new TestServer(dir, "spike-recorder.enabled", false)) {
            assertTrue(s.run("lunarlag spikes").contains("The spike recorder is disabled in config.yml."));
        }
    }

    @Test
    void jvmPrintsTheAuditNotes() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            String notes = s.run("lunarlag jvm");
            assertTrue(notes.contains("- Running Java 17. Minecraft 1.21.11 requires Java 21 or newer."));
            assertTrue(notes.contains("- " + Runtime.getRuntime().availableProcessors() + " CPU core"));
            assertTrue(notes.contains("garbage collect"));
        }
    }

    @Test
    void modulesShowsEachStateAndActions() throws Exception {
        try (TestServer s = new TestServer(dir, "modules.memory.enabled", false)) {
            s.run("spawn zombie 40 1 65 1");
            String list = s.run("lunarlag modules");
            assertTrue(list.contains(" on  entity-limiter - Caps mobs per chunk"));
            assertTrue(list.contains("\n      actions taken: 8\n"));
            assertTrue(list.contains(" off memory - Warns on heap pressure"));
        }
    }

    @Test
    void clearCountsDownThenRemovesGroundItemsOrDoesItNow() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.run("join ann 0 65 0", "spawn item 1 1 65 1 STONE", "spawn item 1 1 65 1 SAND", "spawn item 1 1 65 1 DIRT",
                    "spawn item 1 40 65 1 DIRT");
            String warned = s.run("lunarlag clear");
            assertTrue(warned.contains("[to ann] [LunarLag] Ground items are being cleared in 10s"));
            assertTrue(warned.contains("\n[LunarLag] Ground items are being cleared in 10s"), "the console hears it too");
            assertTrue(s.run("lunarlag clear").contains("A clear is already counting down."));
            assertFalse(s.tick(199).contains("Removed"));
            assertTrue(s.tick(1).contains("[to ann] [LunarLag] Removed 4 ground items."));
            assertTrue(s.entities(EntityType.ITEM).isEmpty());
            s.run("spawn item 2 1 65 1 STONE");
            assertTrue(s.run("lunarlag clear now").contains("Removed 2 ground items."));
        }
    }

    @Test
    void gcReportsBeforeAndAfter() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            assertTrue(s.run("lunarlag gc").matches("(?s)Requested a collection: \\d+MB -> \\d+MB \\(freed \\d+MB\\).*"));
        }
    }

    @Test
    void optimizePreviewsAppliesWithBackupsOrIsBlocked() throws Exception {
        Files.writeString(dir.resolve("server.properties"), "# settings\nview-distance = 12\nmotd=hi\n");
        Files.writeString(dir.resolve("spigot.yml"),
                "world-settings:\n  default:\n    mob-spawn-range: 8\n    hopper-transfer: 8\n");
        try (TestServer s = new TestServer(dir)) {
            String preview = s.run("lunarlag optimize");
            assertTrue(preview.contains("spigot.yml\n  world-settings.default.mob-spawn-range 8 -> 6"));
            assertTrue(preview.contains("server.properties\n  view-distance 12 -> 8"));
            assertTrue(preview.contains("skipped bukkit.yml - file not found at "));
            assertTrue(preview.contains("2 change(s) proposed."));
            assertEquals("# settings\nview-distance = 12\nmotd=hi\n", Files.readString(dir.resolve("server.properties")));

            assertTrue(s.run("lunarlag optimize apply").contains("Written. Backups sit next to each file."));
            assertEquals("# settings\nview-distance=8\nmotd=hi\n", Files.readString(dir.resolve("server.properties")));
            assertTrue(Files.readString(dir.resolve("spigot.yml")).contains("mob-spawn-range: 6"));
            try (Stream<Path> files = Files.list(dir)) {
                assertEquals(2, files.filter(f -> f.getFileName().toString().contains(".lunarlag-backup-")).count());
            }
            assertTrue(s.run("lunarlag optimize").contains("Nothing to change"));
        }
        try (TestServer s = new TestServer(dir, "server-config-optimizer.allow", false)) {
            assertTrue(s.run("lunarlag optimise apply").contains("Blocked: set server-config-optimizer.allow: true"));
        }
    }

    @Test
    void tpTakesAPlayerToAHotspot() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.run("join ann 0 65 0 op", "explode 3 100 65 -20");
            s.tick(20);
            assertTrue(s.run("lunarlag tp 1").contains("Only a player can teleport."));
            assertTrue(s.run("as ann lunarlag tp").contains("[to ann] Teleported to world [6, -2] - 3 score."));
            Location at = s.player("ann").getLocation();
            assertEquals(104.5, at.getX());
            assertEquals(65, at.getY());
            assertEquals(-23.5, at.getZ());
        }
    }

    @Test
    void reloadRereadsTheConfig() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            Path config = dir.resolve("plugins/LunarLag/config.yml");
            Files.writeString(config, Files.readString(config).replace("  memory:\n    enabled: true",
                    "  memory:\n    enabled: false").replace("prefix: '&8[&bLunarLag&8] &7'", "prefix: '<LL> '"));
            assertEquals("<LL> Removed 0 ground items.\n", s.run("lunarlag reload", "lunarlag clear now")
                    .replaceFirst("(?s).*Reloaded. 10/11 modules running.\n", ""));
        }
    }

    @Test
    void helpAnswersHelpAndAnyUnknownSubCommand() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            String help = s.run("lunarlag help");
            assertTrue(help.contains(" /lunarlag optimize [apply] - tune spigot.yml, bukkit.yml, paper and server.properties"));
            assertEquals(17, help.lines().count());
            assertEquals(help, s.run("/ll bogus"));
        }
    }

    @Test
    void tabCompletesSubCommandsAndTheirArguments() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            PluginCommand command = s.server.getPluginCommand("lunarlag");
            org.bukkit.command.CommandSender console = s.server.getConsoleSender();
            assertEquals(17, command.tabComplete(console, "lunarlag", new String[] {""}).size());
            assertEquals(List.of("redstone", "report", "reload"), command.tabComplete(console, "ll", new String[] {"RE"}));
            assertEquals(List.of("stop"), command.tabComplete(console, "ll", new String[] {"profile", "s"}));
            assertEquals(List.of("now"), command.tabComplete(console, "ll", new String[] {"clear", ""}));
            assertEquals(List.of(), command.tabComplete(console, "ll", new String[] {"gc", ""}));
            s.run("join bob");
            assertEquals(List.of(), command.tabComplete(s.player("bob"), "ll", new String[] {""}));
            assertTrue(s.run("complete lunarlag optimize ").contains("Suggestions: [apply]"));
        }
    }

    @Test
    void refusesWithoutUseAndAdminOnlyWithoutAdmin() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.run("join bob");
            String refusal = "[to bob] You do not have permission to do that.\n";
            assertEquals(refusal, s.run("as bob lunarlag status"));
            s.run("perm bob lunarlag.use true");
            assertTrue(s.run("as bob lunarlag status").contains("[to bob] State HEALTHY"));
            for (String admin : List.of("gc", "report", "clear now", "redstone clear", "profile", "optimize", "reload",
                    "discord", "tp 1")) {
                assertEquals(refusal, s.run("as bob lunarlag " + admin), admin);
            }
        }
    }
}
