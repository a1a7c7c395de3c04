/*
 * Checks each LunarLag module by booting a fresh TestServer, feeding it console lines that join
 * players, spawn entities or fire redstone, hopper, spawner and explosion events, and then
 * stepping ticks. Config overrides travel as path and value pairs, and CRITICAL with the helper
 * with builds pairs that several tests share. Event commands report at once how many actions went
 * ahead or were cancelled. Removal, freezing, unloading and tuning happen only in sweeps, so ticks
 * must pass before the world or the lunarlag status text is checked. Health is graded only after a
 * second of ticks, which is why some tests call tick(20) before their next step.
 */
package com.privetro.lag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 27 to 37: each module through the events and sweeps it reacts to, and its limits per health state. */
class ModulesTest {

    /** Thresholds that put a server running at 20 TPS in CRITICAL health after its first second. */
    static final Object[] CRITICAL = {"health.good-tps", 30, "health.strained-tps", 25, "health.critical-tps", 21};

    /**
     * JUnit injects a fresh folder for each test method. A method that starts two servers reuses
     * it, and the second server's overrides rewrite config.yml from the built defaults.
     */
    @TempDir
    Path dir;

    /**
     * Returns a new array of base followed by more and leaves base untouched, so CRITICAL can be
     * extended by several tests; with(CRITICAL, "modules.hopper-optimizer.pause-when-critical",
     * true) has eight elements, the three threshold pairs and then the new pair.
     */
    static Object[] with(Object[] base, Object... more) {
        Object[] all = java.util.Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return all;
    }

    @Test
    void everyModuleTightensItsLimitsWhenCritical() throws Exception {
        try (TestServer s = new TestServer(dir, CRITICAL)) {
            // Twenty ticks make one second at 20 TPS, enough for health to be measured against the
            // CRITICAL thresholds.
            s.tick(20);
            String status = s.run("lunarlag status");
            // The state line plus ten module rows as status prints them under CRITICAL.
            for (String line : List.of("State CRITICAL", "cap now: 28 per chunk, 10 per type, 6 per block",
                    "cap now: 40 per chunk, age out: 120s",
                    "caps: 12 experience orbs  8 projectiles  16 falling blocks  8 vehicles  48 displays",
                    "freeze beyond: 40 blocks", "limits: 250/chunk/sec redstone, 30/chunk/sec pistons",
                    "limit now: 120/chunk/sec", "needs a player within 32 blocks, chunk cap 12",
                    "limits: 6/chunk/sec explosions, 10/chunk/sec TNT", "unloading: beyond 8 chunks",
                    "handing out: view 4, sim 4")) {
                // The expected row is also the failure message, so a broken run names the row that
                // went missing.
                assertTrue(status.contains(line), line);
            }
        }
    }

    @Test
    void entityLimiterRefusesNaturalSpawnsIntoAFullChunkAndTrimsTheYoungest() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            // CUSTOM spawns are not refused, so all 41 zombies land in chunk [0, 0]: 16 aged 100
            // ticks, 20 plain and 5 named.
            s.run("spawn zombie 16 1 65 1 CUSTOM age=100", "spawn zombie 10 2 65 2 CUSTOM", "spawn zombie 10 2 65 3 CUSTOM",
                    "spawn zombie 5 3 65 3 CUSTOM named");
            // A spawn with no reason given is refused because the chunk is already full, and
            // PATROL on the next line is refused the same way.
            assertEquals("Spawned zombie: 0 went ahead, 1 cancelled.\n", s.run("spawn zombie 1 4 65 4"));
            assertEquals("Spawned zombie: 0 went ahead, 1 cancelled.\n", s.run("spawn zombie 1 4 65 4 PATROL"));
            // BREEDING gets through even into the full chunk, bringing the count to 42.
            assertEquals("Spawned zombie: 1 went ahead, 0 cancelled.\n", s.run("spawn zombie 1 4 65 4 BREEDING"));
            s.tick(40);
            List<Entity> zombies = s.entities(EntityType.ZOMBIE);
            // 42 − 37 = 5 removed by the sweep, matching the status line below.
            assertEquals(37, zombies.size());
            assertEquals(5, zombies.stream().filter(z -> z.getCustomName() != null).count(), "named ones are spared");
            // The 16 spawned at age 100 are past 100 ticks by now and all of them survive, so the
            // five removed came from the younger, unnamed zombies.
            assertEquals(16, zombies.stream().filter(z -> z.getTicksLived() > 100).count(), "the oldest are kept");
            assertTrue(s.run("lunarlag status").contains("removed: 5 total (0 crammed)"));
        }
    }

    @Test
    void entityLimiterSparesProtectedMobsOnACrammedBlock() throws Exception {
        try (TestServer s = new TestServer(dir, "modules.entity-limiter.per-block-cap.healthy", 2)) {
            // All seven mobs stand on block 5 65 5 under a per-block cap of 2: three plain
            // zombies, then a persistent, a leashed and a riding one, and a tamed wolf.
            s.run("spawn zombie 3 5 65 5 CUSTOM", "spawn zombie 1 5 65 5 CUSTOM persistent", "spawn zombie 1 5 65 5 CUSTOM leashed",
                    "spawn zombie 1 5 65 5 CUSTOM riding", "spawn wolf 1 5 65 5 CUSTOM tamed");
            s.tick(40);
            // Filtering on LivingEntity keeps the wolf, which entities(ZOMBIE) would miss.
            List<Entity> mobs = s.world().getEntities().stream().filter(e -> e instanceof LivingEntity).toList();
            // 7 − 5 = 2 removed. The leashed, riding and tamed mobs are kept over the cap.
            assertEquals(5, mobs.size(), "two first come, then the leashed, riding and tamed ones");
            // No survivor is persistent, so the persistent zombie was one of the two crammed
            // removals under the default settings.
            assertTrue(mobs.stream().noneMatch(Entity::isPersistent), "persistence protects only when configured");
            assertTrue(s.run("lunarlag status").contains("removed: 2 total (2 crammed)"));
        }
    }

    @Test
    void itemOptimizerMergesAgesOutAndCapsDropsSparingProtectedOnes() throws Exception {
        // Items age out after 2 seconds and each chunk holds at most 2. The entry sword is enough
        // to protect DIAMOND_SWORD below.
        try (TestServer s = new TestServer(dir, "modules.item-optimizer.despawn-seconds.healthy", 2,
                "modules.item-optimizer.per-chunk-cap.healthy", 2,
                "modules.item-optimizer.protected-materials", List.of("sword"))) {
            // The three dirt drops lie at separate blocks of chunk [0, 0] and get a ten-tick head
            // start, which makes them the oldest items there.
            s.run("spawn item 1 1 65 1 DIRT", "spawn item 1 5 65 5 DIRT", "spawn item 1 9 65 9 DIRT");
            s.tick(10);
            // Three stacks of 10 diamonds share one block and merge. The sword and the stone both
            // start at age 1000, past the 2-second limit, but only the stone, alone in chunk [2,
            // 2], is unprotected.
            s.run("spawn item 3 14 65 2 DIAMOND:10", "spawn item 1 14 65 14 DIAMOND_SWORD age=1000",
                    "spawn item 1 40 65 40 STONE age=1000");
            s.tick(30);
            Map<Material, Integer> left = new TreeMap<>();
            for (Entity entity : s.entities(EntityType.ITEM)) {
                left.merge(((Item) entity).getItemStack().getType(), ((Item) entity).getItemStack().getAmount(), Integer::sum);
            }
            // Diamonds sum to 30 in one entity, so there were two merges. Removed 3 means the
            // stone plus two of the three dirt drops; the sword outlives its age and the cap. Map
            // equality compares entries only, so the TreeMap can match Map.of.
            assertEquals(Map.of(Material.DIRT, 1, Material.DIAMOND, 30, Material.DIAMOND_SWORD, 1), left);
            assertEquals(3, s.entities(EntityType.ITEM).size());
            assertTrue(s.run("lunarlag status").contains("merged 2, removed 3"));
        }
    }

    @Test
    void miscEntitiesMergeOrbsKeepingExperienceAndCapProjectiles() throws Exception {
        // Projectiles are capped at 2 per chunk and vehicles at 1.
        try (TestServer s = new TestServer(dir, "modules.misc-entities.caps.projectiles.healthy", 2,
                "modules.misc-entities.caps.vehicles.healthy", 1)) {
            // Three orbs of 5 xp at one spot, six arrows with one of them named, and three boats,
            // which is over the vehicle cap.
            s.run("spawn experience_orb 3 4 65 4 5", "spawn arrow 1 10 65 10 named", "spawn arrow 5 10 65 10",
                    "spawn boat 3 12 65 12");
            s.tick(40);
            List<Entity> orbs = s.entities(EntityType.EXPERIENCE_ORB);
            assertEquals(1, orbs.size());
            // 3 × 5 = 15: the two absorbed orbs pass their 10 xp to the survivor instead of losing
            // it.
            assertEquals(15, ((ExperienceOrb) orbs.get(0)).getExperience());
            List<Entity> arrows = s.entities(EntityType.ARROW);
            // Six arrows are cut to the cap of 2, so 4 are removed, and the named arrow is among
            // those kept.
            assertEquals(2, arrows.size());
            assertTrue(arrows.stream().anyMatch(a -> a.getCustomName() != null), "named ones are spared");
            assertEquals(3, s.entities(EntityType.BOAT).size(), "vehicles stay unless remove-vehicles is on");
            // Removed 4 counts the arrows alone, since the boats stay.
            assertTrue(s.run("lunarlag status").contains("orbs merged: 2 (10 xp kept), removed: 4"));
        }
    }

    @Test
    void mobAiFreezesMobsFarFromPlayersAndThawsThemOnApproach() throws Exception {
        // Mobs more than 32 blocks from every player freeze, except creepers.
        try (TestServer s = new TestServer(dir, "modules.mob-ai.freeze-distance.healthy", 32,
                "modules.mob-ai.never-freeze", List.of("creeper"))) {
            // ann stands at the origin. The first zombie and the creeper are roughly 280 blocks
            // away, and the second zombie about 7.
            s.run("join ann 0 65 0", "spawn zombie 1 200 65 200", "spawn creeper 1 200 65 210", "spawn zombie 1 5 65 5");
            s.tick(40);
            List<Entity> zombies = s.entities(EntityType.ZOMBIE);
            // entities lists in spawn order, so index 0 is the zombie at 200 65 200.
            Mob far = (Mob) zombies.get(0);
            Mob near = (Mob) zombies.get(1);
            assertFalse(far.isAware());
            assertTrue(near.isAware());
            // The creeper is as far away as the frozen zombie but stays aware through
            // never-freeze.
            assertTrue(((Mob) s.entities(EntityType.CREEPER).get(0)).isAware());
            assertTrue(s.run("lunarlag status").contains("freeze beyond: 32 blocks, currently frozen: 1"));
            // Block 200 lies in chunk 200 / 16 = 12, so this unloads the frozen zombie's chunk
            // before ann travels there.
            s.world().getChunkAt(12, 12).unload(true);
            s.tick(40);
            s.run("move ann 200 65 200");
            s.tick(40);
            // The far zombie wakes once ann stands by it, even though its chunk was unloaded while
            // it was frozen. The zombie at 5 65 5 is now about 276 blocks away and freezes.
            assertTrue(far.isAware());
            assertFalse(near.isAware());
        }
    }

    @Test
    void redstoneGuardThrottlesAChunkAlertsAndBreaksTheClock() throws Exception {
        // Caps of 100 redstone changes and 10 piston moves per chunk per second, with clock
        // breaking switched on.
        try (TestServer s = new TestServer(dir, "modules.redstone-guard.max-updates-per-chunk-per-second.healthy", 100,
                "modules.redstone-guard.max-piston-moves-per-chunk-per-second.healthy", 10,
                "modules.redstone-guard.break-offending-clocks", true)) {
            // The op ann receives the throttle alerts. The repeater at 30 65 30 sits in chunk [1,
            // 1].
            s.run("join ann 0 65 0 op", "block 30 65 30 repeater");
            String tripped = s.run("redstone 120 30 65 30");
            // 120 changes in one second: the first 100 pass and the 101st trips the limit, as the
            // alert's 101/sec shows.
            assertTrue(tripped.contains("Redstone changes: 100 went ahead, 20 held."));
            // While throttled the chunk gets a quarter of its cap, 100 / 4 = 25 per second, for 15
            // seconds.
            assertTrue(tripped.contains("[to ann] [LunarLag] redstone throttled at world [1, 1] - 101/sec. Down to ~25/sec for 15s."));
            // The break shows up in the next tick's output rather than in the event's, and it
            // leaves air where the repeater stood.
            assertTrue(s.tick(1).contains("[LunarLag] Broke offending redstone component at world [1, 1]."));
            assertEquals(Material.AIR, s.world().getBlockAt(30, 65, 30).getType());
            // 1 + 19 = 20 ticks start a new second that is still inside the 15-second throttle.
            s.tick(19);
            // 31 65 31 is in the same chunk [1, 1], so only 25 of 40 pass.
            assertEquals("Redstone changes: 25 went ahead, 15 held.\n", s.run("redstone 40 31 65 31"), "throttled to 25%");
            String pistons = s.run("piston 15 100 65 100");
            assertTrue(pistons.contains("Piston moves: 10 went ahead, 5 cancelled."));
            // Chunk [6, 6] trips its own piston cap of 10 at the 11th move. A quarter of 10 is
            // 2.5, shown as ~2.
            assertTrue(pistons.contains("[to ann] [LunarLag] piston throttled at world [6, 6] - 11/sec. Down to ~2/sec"));
            String table = s.run("lunarlag redstone");
            // The table keeps one row per tripped chunk, with its trip count, peak rate and kind.
            assertTrue(table.contains("world [6, 6] - 1 trips, peak 11/s (piston)"));
            assertTrue(table.contains("world [1, 1] - 1 trips, peak 101/s (redstone)"));
        }
    }

    @Test
    void hopperOptimizerCapsTransfersPerSecondAndPausesWhenCritical() throws Exception {
        try (TestServer s = new TestServer(dir, "modules.hopper-optimizer.max-transfers-per-chunk-per-second.healthy", 5)) {
            // Eight transfers in one second against a cap of 5: 5 pass and 3 are cancelled.
            assertEquals("Hopper transfers: 5 went ahead, 3 cancelled.\n", s.run("hopper 8 8 65 8"));
            s.tick(20);
            // A new second resets the count. Pickups count against the same cap, so 6 of them give
            // 5 passed and 1 cancelled.
            assertEquals("Hopper transfers: 5 went ahead, 1 cancelled.\n", s.run("hopper 6 8 65 8 pickup"));
        }
        try (TestServer s = new TestServer(dir, with(CRITICAL, "modules.hopper-optimizer.pause-when-critical", true))) {
            // Within the first second the state is not yet CRITICAL, so all three transfers pass.
            assertEquals("Hopper transfers: 3 went ahead, 0 cancelled.\n", s.run("hopper 3 8 65 8"));
            s.tick(20);
            // After a second at 20 TPS the state is CRITICAL and every transfer is paused.
            assertEquals("Hopper transfers: 0 went ahead, 3 cancelled.\n", s.run("hopper 3 8 65 8"));
        }
    }

    @Test
    void spawnerGuardNeedsANearbyPlayerAndRoomInTheChunk() throws Exception {
        try (TestServer s = new TestServer(dir, "modules.spawner-guard.require-player-within.healthy", 16,
                "modules.spawner-guard.max-mobs-in-chunk.healthy", 2)) {
            // With nobody online, both spawns are cancelled.
            assertEquals("Spawner spawns: 0 went ahead, 2 cancelled.\n", s.run("spawner 2 8 64 8"));
            s.run("join ann 8 65 8");
            // ann stands a block above the spawner. The first 2 spawns reach the chunk cap of 2,
            // and the next 2 are cancelled.
            assertEquals("Spawner spawns: 2 went ahead, 2 cancelled.\n", s.run("spawner 4 8 64 8"));
            // Blocked 4 counts both kinds of refusal: 2 without a player plus 2 over the cap.
            assertTrue(s.run("lunarlag status").contains("needs a player within 16 blocks, chunk cap 2, blocked: 4"));
        }
    }

    @Test
    void explosionGuardCapsExplosionsAndPrimedTntPerChunkPerSecond() throws Exception {
        try (TestServer s = new TestServer(dir, "modules.explosion-guard.max-explosions-per-chunk-per-second.healthy", 2,
                "modules.explosion-guard.max-tnt-spawns-per-chunk-per-second.healthy", 3)) {
            s.run("join ann 0 65 0 op");
            // The op ann also gets an alert line, which the filter drops before the count line is
            // compared.
            assertEquals("Explosions: 2 went ahead, 1 cancelled.\n", s.run("explode 3 8 65 8 block").lines()
                    .filter(line -> !line.startsWith("[to ann]")).findFirst().orElseThrow() + "\n");
            // The count does not reset between commands within the same second and chunk, so this
            // explosion is refused.
            assertTrue(s.run("explode 1 8 65 8").contains("Explosions: 0 went ahead, 1 cancelled."));
            String tnt = s.run("spawn tnt 5 8 65 8");
            // Five primed TNT in chunk [0, 0] against a cap of 3: 3 pass and 2 are cancelled, with
            // an alert to ann.
            assertTrue(tnt.contains("Spawned tnt: 3 went ahead, 2 cancelled."));
            assertTrue(tnt.contains("[to ann] [LunarLag] TNT rate limited at world [0, 0] - over 3 primed per second."));
            s.tick(20);
            assertEquals("Explosions: 2 went ahead, 0 cancelled.\n", s.run("explode 2 8 65 8"));
            // 1 + 1 refused explosions and 2 refused TNT.
            assertTrue(s.run("lunarlag status").contains("blocked: 2 explosions, 2 TNT"));
        }
    }

    @Test
    void chunkOptimizerUnloadsChunksFarFromPlayersOnceOldEnough() throws Exception {
        // Unload chunks more than 2 chunks from every player, checking every 40 ticks.
        Object[] far = {"modules.chunk-optimizer.unload-distance-chunks.healthy", 2,
                "modules.chunk-optimizer.check-interval-ticks", 40};
        // A minimum loaded age of 0 lets a chunk unload on the first sweep that finds it.
        try (TestServer s = new TestServer(dir, with(far, "modules.chunk-optimizer.minimum-loaded-seconds", 0))) {
            s.run("spawn zombie 1 200 65 200");
            s.tick(40);
            // Only the zombie's chunk [12, 12] is loaded, and with no player online it stays.
            assertEquals(1, s.world().getLoadedChunks().length, "a world without players is left alone");
            // ann loads chunk [0, 0]. The zombie at 40 65 40 lies in chunk [2, 2], exactly 2 away.
            s.run("join ann 0 65 0", "spawn zombie 1 40 65 40");
            s.tick(40);
            // Chunk [12, 12] is unloaded and takes its zombie with it, while [0, 0] and [2, 2]
            // stay.
            assertEquals(2, s.world().getLoadedChunks().length, "the chunks within 2 of the player stay");
            assertEquals(1, s.entities(EntityType.ZOMBIE).size());
            assertTrue(s.run("lunarlag status").contains("unloading: beyond 2 chunks, last sweep 1, total 1"));
        }
        // These overrides leave out minimum-loaded-seconds, so the rewritten config.yml carries
        // its built default.
        try (TestServer s = new TestServer(dir, far)) {
            s.run("join ann 0 65 0", "spawn zombie 1 200 65 200");
            s.tick(40);
            assertEquals(2, s.world().getLoadedChunks().length, "younger than minimum-loaded-seconds");
        }
    }

    @Test
    void networkTuningSetsDistancesByHealthAndPingAndRestoresThem() throws Exception {
        // Closed by hand rather than in try, because the restore messages are read after shutdown.
        TestServer s = new TestServer(dir);
        // ann joins with ping 300, and cat gets the bypass permission, so cat is never tuned.
        s.run("join ann 0 65 0 ping=300", "join bob", "join cat", "perm cat lunarlag.bypass.viewdistance true");
        String tuned = s.tick(100);
        // ann, the high-ping player, drops to view 8 while the server hands out 10. bob is lowered
        // only in simulation distance, and cat gets no line.
        assertEquals("ann view distance is now 8\nann simulation distance is now 8\nbob simulation distance is now 8\n", tuned);
        assertTrue(s.run("lunarlag status").contains("handing out: view 10, sim 8 (2 players tuned)"));
        s.close();
        // Shutdown puts each tuned distance back to 10. The pattern drops bracketed log lines and
        // the Stopped. line, leaving only per-player messages.
        assertEquals("ann view distance is now 10\nann simulation distance is now 10\nbob simulation distance is now 10\n",
                s.output().replaceAll("(?m)^(\\[.*|Stopped\\.)\\n", ""));
    }

    @Test
    void memoryWarnsAdminsAndRequestsACollectionAtMostOncePerInterval() throws Exception {
        // Thresholds of 1 percent make any heap use trip both the warning and the collection
        // request at each 40-tick check.
        try (TestServer s = new TestServer(dir, "modules.memory.warn-above-percent", 1, "modules.memory.gc-above-percent", 1,
                "modules.memory.check-interval-ticks", 40)) {
            s.run("join ann 0 65 0 op");
            String first = s.tick(40);
            assertTrue(first.contains("[to ann] [LunarLag] Heap at "));
            assertTrue(first.contains("[LunarLag] Requested GC at "));
            // The next check, 40 ticks later, does not request another collection, so the count
            // stays at 1.
            assertFalse(s.tick(40).contains("Requested GC"));
            assertTrue(s.run("lunarlag status").contains("collections requested: 1"));
        }
    }
}
