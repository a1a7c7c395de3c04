package com.privetro.lag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privetro.lag.diagnostics.ChunkKey;
import com.privetro.lag.diagnostics.LagDiagnostics;
import com.privetro.lag.diagnostics.LagDiagnostics.Metric;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import standin.WebhookReceiver;

/** Jobs 22 to 26: what keeps running as the worlds change. */
class ActivityTest {

    @TempDir
    Path dir;

    static long count(String text, String part) {
        return text.lines().filter(line -> line.contains(part)).count();
    }

    @Test
    void healthWorsensAtOnceAndRecoversOneStepPerRecoveryPeriod() throws Exception {
        try (TestServer s = new TestServer(dir, "health.sample-seconds", 1, "health.recovery-seconds", 2)) {
            s.run("join ann 0 65 0 op", "join bob", "perm bob lunarlag.use true");
            s.tick(20);
            s.run("lag 60");
            String worse = s.tick(20);
            assertTrue(worse.contains("[LunarLag] Server health HEALTHY -> CRITICAL (TPS 20.00, MSPT 5"));
            assertTrue(worse.contains("[to ann] [LunarLag] Server is CRITICAL (TPS 20.00, MSPT 5"));
            assertFalse(worse.contains("[to bob]"), "only admins are alerted");
            s.run("lag 0");
            String log = s.tick(20);
            assertFalse(log.contains("Server health"), "one healthier second is not the recovery period");
            log += s.tick(20) + s.tick(40) + s.tick(40) + s.tick(40);
            assertEquals(3, count(log, "Server health"), "a listener hears only real changes: " + log);
            assertTrue(log.indexOf("CRITICAL -> STRAINED") < log.indexOf("STRAINED -> GOOD"));
            assertTrue(log.indexOf("STRAINED -> GOOD") < log.indexOf("GOOD -> HEALTHY"));
            assertEquals(3, count(log, "Throttles relaxing."));
            assertTrue(log.contains("[to ann] [LunarLag] Server recovered - back at target. Throttles releasing."));
            assertFalse(log.contains("[to ann] [LunarLag] Server is GOOD"), "GOOD raises no alert");
        }
        StandInServer spigot = new StandInServer(dir.resolve("spigot").toFile(), new PrintStream(OutputStream.nullOutputStream())) {
            @Override
            public double[] getTPS() {
                return new double[0];
            }
        };
        LunarLag plugin = (LunarLag) spigot.loadPlugin(new File("target/classes"));
        spigot.console("lag 100");
        spigot.tick(20);
        assertTrue(plugin.monitor().averageTps() <= 10.0, "with no TPS reported, ticks per real second count");
        spigot.shutdown();
    }

    @Test
    void aStallIsRecordedLoggedToFileAndCooledDown() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.tick(41);
            s.run("lag 450");
            s.tick(1);
            s.run("lag 0");
            s.tick(19);
            String history = s.run("lunarlag history");
            assertTrue(history.matches("(?s).* - \\d\\d:\\d\\d:\\d\\d  stall \\d{3,}ms  tps 20\\.00  mspt \\d+\\.\\dms  0 players"
                    + "  0 chunks  busiest: none recorded\\n.*"), history);
            List<String> log = Files.readAllLines(dir.resolve("plugins/LunarLag/spikes.log"));
            assertEquals(1, log.size());
            assertTrue(log.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d  stall \\d{3,}ms .*"));

            s.run("lag 450");
            s.tick(1);
            s.run("lag 0");
            s.tick(19);
            assertEquals(1, count(s.run("lunarlag history"), "  stall "), "a second stall inside the cooldown is dropped");
            assertTrue(s.run("lunarlag status").contains("stalls 1"));
        }
        try (TestServer s = new TestServer(dir, "spike-recorder.stall-threshold-ms", 10_000, "spike-recorder.mspt-threshold", 10,
                "spike-recorder.cooldown-seconds", 1, "spike-recorder.keep", 1)) {
            s.tick(40);
            s.run("lag 20");
            s.tick(80);
            String history = s.run("lunarlag history");
            assertEquals(1, count(history, "  stall "), "MSPT over its threshold is a stall too; one is kept: " + history);
            assertTrue(s.run("lunarlag status").contains("stalls 2"));
        }
    }

    @Test
    void heatMapSmoothsPerChunkRatesPrunesColdChunksAndRanksByWeight() throws Exception {
        try (TestServer s = new TestServer(dir, "modules.redstone-guard.max-piston-moves-per-chunk-per-second.healthy", 100)) {
            s.run("redstone 30 8 65 8", "piston 6 8 65 8", "hopper 6 8 65 8", "spawner 6 8 65 8", "spawn cow 6 8 65 8 BREEDING",
                    "explode 6 8 65 8", "redstone 600 50 65 50", "explode 1 300 65 300");
            s.tick(20);
            ChunkKey busy = new ChunkKey("world", 0, 0);
            LagDiagnostics heat = s.plugin.diagnostics();
            Map<Metric, Integer> counts = Map.of(Metric.REDSTONE, 30, Metric.PISTON, 6, Metric.HOPPER, 6, Metric.SPAWNER, 6,
                    Metric.SPAWN, 12, Metric.CHUNK_LOAD, 1, Metric.EXPLOSION, 6);
            counts.forEach((metric, n) -> assertEquals(n / 60.0, heat.smoothedRate(busy, metric), 1e-9, metric.name()));
            assertEquals(2, heat.trackedChunks(), "the chunk with two events went cold at once");
            List<LagDiagnostics.Hotspot> hot = heat.hotspots();
            assertEquals(new ChunkKey("world", 3, 3), hot.get(0).chunk());
            assertEquals(Metric.REDSTONE, hot.get(0).worstMetric());
            assertEquals(busy, hot.get(1).chunk());
            assertEquals(Metric.EXPLOSION, hot.get(1).worstMetric(), "an explosion weighs 60 redstone updates");
            s.tick(20);
            assertEquals(30 / 60.0 * 59 / 60, heat.smoothedRate(busy, Metric.REDSTONE), 1e-9);
            assertEquals(630 / 60.0 * 59 / 60, heat.globalRate(Metric.REDSTONE), 1e-9);
        }
    }

    @Test
    void alertsReachOnlyAdminsOncePerKindAndCooldown() throws Exception {
        try (TestServer s = new TestServer(dir, "modules.explosion-guard.max-explosions-per-chunk-per-second.healthy", 1)) {
            s.run("join ann 0 65 0 op", "join bob", "perm bob lunarlag.use true");
            String said = s.run("explode 3 8 65 8", "explode 2 40 65 8");
            assertEquals(1, count(said, "[to ann] [LunarLag] Explosions rate limited at world [0, 0] - over 1 per second."));
            assertEquals(1, count(said, "[to ann] [LunarLag] Explosions rate limited at world [2, 0]"));
            assertFalse(said.contains("[to bob]"));
            s.tick(20);
            assertEquals("Explosions: 1 went ahead, 1 cancelled.\n", s.run("explode 2 8 65 8"), "still cooling down");
        }
        try (TestServer s = new TestServer(dir, "alerts.in-game", false)) {
            s.run("join ann 0 65 0 op");
            assertFalse(s.run("explode 3 8 65 8").contains("[to ann]"));
        }
    }

    @Test
    void discordHearsOfHealthChangesStallsAndRedstoneTrips() throws Exception {
        WebhookReceiver receiver = WebhookReceiver.start(0);
        try (TestServer s = new TestServer(dir, "discord.enabled", true, "discord.webhook-url", receiver.url(),
                "health.sample-seconds", 1)) {
            s.run("redstone 1300 30 65 30");
            s.tick(40);
            s.run("lag 60");
            s.tick(20);
            s.run("lag 450");
            s.tick(1);
            s.run("lag 0");
            s.tick(19);
            DiscordNotifierTest.await(() -> receiver.bodies().size() == 3);
            List<String> bodies = receiver.bodies();
            assertEquals("{\"content\":\"**LunarLag** redstone throttled at world [1, 1] - 1201/sec around REDSTONE_WIRE"
                    + " at 30,65,30.\"}", bodies.get(0));
            assertTrue(bodies.get(1).startsWith("{\"content\":\"**LunarLag** Server health is now **CRITICAL** (TPS 20.00"));
            assertTrue(bodies.get(2).contains("Stall recorded: 20"), bodies.get(2));
        } finally {
            receiver.stop();
        }
    }
}
