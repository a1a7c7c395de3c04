/*
 * Checks start and stop. Enabling writes the built config.yml once, reports every module running
 * and hooks their listeners, and an edited config survives a restart. Disabling saves redstone
 * offenders, stops the profiler and leaves no listener or scheduled task of the plug-in behind.
 */
package com.privetro.lag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.HandlerList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 and 2, and the stand-in server's moving parts: enabling, a console command, a verb's event. */
class StartStopTest {

    @TempDir
    Path dir;

    @Test
    void enableWritesTheConfigOnceAndStartsEveryModule() throws Exception {
        Path config = dir.resolve("plugins/LunarLag/config.yml");
        try (TestServer s = new TestServer(dir)) {
            assertTrue(s.output().contains(
                    "[LunarLag] Holding a target of 20.0 TPS / 40.0ms per tick with 11 of 11 modules running."));
            // The written config matches the built file exactly.
            assertEquals(Files.readString(Path.of("target/classes/config.yml")), Files.readString(config));
            assertTrue(s.run("lunarlag tps").contains("TPS 20.00 | MSPT n/a | state HEALTHY (10s average)"));
            // With default limits, only 32 of 40 plain spawns get in.
            assertEquals("Spawned zombie: 32 went ahead, 8 cancelled.",
                    s.run("spawn zombie 40 1 65 1").trim(), "the entity limiter's listener refuses spawns");
        }
        // The next server has no overrides, so TestServer leaves this edited file in place.
        Files.writeString(config, Files.readString(config).replace("  memory:\n    enabled: true", "  memory:\n    enabled: false"));
        try (TestServer s = new TestServer(dir)) {
            assertTrue(s.output().contains("with 10 of 11 modules running."), "an edited config is kept");
        }
    }

    @Test
    void disableSavesOffendersAndLeavesNoListenerOrTaskBehind() throws Exception {
        // Closed by hand so the plug-in's state can be checked after shutdown.
        TestServer s = new TestServer(dir);
        // 1300 changes trip the redstone guard in chunk [1, 1], and a 30-second profile is still
        // running when the server closes.
        s.run("redstone 1300 30 65 30", "lunarlag profile 30");
        s.close();
        assertFalse(s.plugin.isEnabled());
        assertFalse(s.plugin.profiler().isRunning());
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(
                dir.resolve("plugins/LunarLag/redstone-offenders.yml").toFile());
        // The saved x is the chunk coordinate, 30 / 16 = 1.
        assertEquals(1, saved.getInt("offenders.0.x"));
        assertEquals("30,65,30 REDSTONE_WIRE", saved.getString("offenders.0.block"));
        assertTrue(HandlerList.getHandlerLists().stream().allMatch(list -> Arrays.stream(list.getRegisteredListeners())
                .noneMatch(listener -> listener.getPlugin() == s.plugin)));
        assertEquals("", s.tick(100), "no task of the plug-in runs any more");
    }
}
