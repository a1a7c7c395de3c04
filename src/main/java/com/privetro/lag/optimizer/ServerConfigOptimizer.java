package com.privetro.lag.optimizer;

import com.privetro.lag.LunarLag;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Tunes the server's own configuration files.
 *
 * <p>This edits {@code spigot.yml}, {@code bukkit.yml} and the Paper world defaults
 * through the YAML API, and {@code server.properties} line by line.
 *
 * <ul>
 *   <li>It is <b>not additive</b>. A key the optimizer wants to set and which is not
 *       present is skipped, not added.
 *   <li>A change only happens when the recommendation counts as an improvement over
 *       the current value.
 *   <li>{@link #preview()} changes nothing; {@link #apply()} writes, backing each
 *       file up first when backups are enabled.
 * </ul>
 */
public final class ServerConfigOptimizer {
  /**
   * One change made to one file.
   *
   * @param file which config file it was in
   * @param path the key that was set
   * @param from the previous value
   * @param to the new value
   * @param reason why, taken from the recommendation
   */
  public record Change(String file, String path, String from, String to, String reason) {}

  /**
   * A file that was skipped, and why.
   *
   * @param file config file concerned
   * @param reason why nothing happened
   */
  public record Skipped(String file, String reason) {}

  /**
   * The outcome of a preview or an apply.
   *
   * @param changes changes that were made, or would be made
   * @param skipped files that were skipped, with the reason
   * @param applied whether this was an apply rather than a preview
   */
  public record Report(List<Change> changes, List<Skipped> skipped, boolean applied) {
    /** True when there was nothing to do. */
    public boolean isEmpty() {
      // Skipped files do not count, so a report holding only skipped entries is still empty.
      return changes.isEmpty();
    }
  }

  /**
   * The stamp has one-second resolution. Two backups of the same file within one second share a
   * name, and the later copy replaces the earlier one.
   */
  private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

  private final LunarLag plugin;

  public ServerConfigOptimizer(LunarLag plugin) {
    this.plugin = plugin;
  }

  /** True when the master safety switch permits any of this to run. */
  public boolean isAllowed() {
    // An absent key means allowed; only an explicit false turns the optimizer off.
    return plugin.getConfig().getBoolean("server-config-optimizer.allow", true);
  }

  /**
   * Describes what would change, without touching anything.
   *
   * @return the full diff against the current files
   */
  public Report preview() {
    return run(false);
  }

  /**
   * Writes the changes, backing each file up first when backups are enabled.
   *
   * @return what was done
   */
  public Report apply() {
    return run(true);
  }

  /**
   * Files are processed in a fixed order and independently. A missing or unwritable file is
   * recorded in skipped and the remaining files still run.
   */
  private Report run(boolean write) {
    List<Change> changes = new ArrayList<>();
    List<Skipped> skipped = new ArrayList<>();
    File root = serverRoot();
    boolean backup = plugin.getConfig().getBoolean("server-config-optimizer.backup", true);

    if (enabled("spigot-yml")) {
      tuneYaml(new File(root, "spigot.yml"), "spigot.yml", spigot(), changes, skipped, write, backup);
    }
    if (enabled("bukkit-yml")) {
      tuneYaml(new File(root, "bukkit.yml"), "bukkit.yml", bukkit(), changes, skipped, write, backup);
    }
    if (enabled("paper-world-defaults")) {
      tuneYaml(
          new File(root, "config/paper-world-defaults.yml"),
          "paper-world-defaults.yml",
          paperWorldDefaults(),
          changes,
          skipped,
          write,
          backup);
    }
    if (enabled("server-properties")) {
      tuneProperties(new File(root, "server.properties"), changes, skipped, write, backup);
    }
    // applied mirrors write, so a preview report always says false.
    return new Report(changes, skipped, write);
  }

  private boolean enabled(String key) {
    // Each file is on unless its switch is explicitly false.
    return plugin.getConfig().getBoolean("server-config-optimizer.files." + key, true);
  }

  /** The server root, derived from the plugin folder rather than the working directory. */
  private File serverRoot() {
    // A data folder at <root>/plugins/<name> gives the plugins folder as its parent and the server
    // root as its grandparent.
    File dataFolder = plugin.getDataFolder().getAbsoluteFile();
    File plugins = dataFolder.getParentFile();
    File root = plugins == null ? null : plugins.getParentFile();
    // The working directory is used only when the data folder has no grandparent.
    return root == null ? new File(".").getAbsoluteFile() : root;
  }

  private void tuneYaml(
      File file,
      String label,
      List<Recommendation> recommendations,
      List<Change> changes,
      List<Skipped> skipped,
      boolean write,
      boolean backup) {
    // A missing file is recorded as skipped rather than raised as an error.
    if (!file.isFile()) {
      skipped.add(new Skipped(label, "file not found at " + file.getPath()));
      return;
    }
    YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
    // Changes are gathered per file and reach the report only after a successful write, so a
    // failed save lists the file as skipped with none of its changes.
    List<Change> pending = new ArrayList<>();
    for (Recommendation recommendation : recommendations) {
      if (!yaml.contains(recommendation.path())) {
        // Keys that are not present are never added.
        continue;
      }
      Object current = yaml.get(recommendation.path());
      if (!recommendation.improvesOn(current)) {
        continue;
      }
      pending.add(
          new Change(
              label,
              recommendation.path(),
              String.valueOf(current),
              String.valueOf(recommendation.value()),
              recommendation.reason()));
      // In a preview the loaded YAML is never modified. In an apply, values change in memory only
      // until the save below.
      if (write) {
        yaml.set(recommendation.path(), recommendation.value());
      }
    }
    // With nothing to change, the file is neither backed up nor rewritten, and it does not appear
    // in skipped either.
    if (pending.isEmpty()) {
      return;
    }
    if (write) {
      try {
        // The backup runs before the save, so if copying fails the exception skips the save and
        // the original file is untouched.
        if (backup) {
          backup(file);
        }
        yaml.save(file);
      } catch (IOException ex) {
        skipped.add(new Skipped(label, "could not write: " + ex.getMessage()));
        return;
      }
    }
    changes.addAll(pending);
  }

  private void tuneProperties(
      File file, List<Change> changes, List<Skipped> skipped, boolean write, boolean backup) {
    String label = "server.properties";
    if (!file.isFile()) {
      skipped.add(new Skipped(label, "file not found at " + file.getPath()));
      return;
    }
    List<String> lines;
    try {
      // Copied into an ArrayList so that lines.set below works whatever kind of list readAllLines
      // returns.
      lines = new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
    } catch (IOException ex) {
      skipped.add(new Skipped(label, "could not read: " + ex.getMessage()));
      return;
    }

    // Keyed by path. If a path occurred twice, the later recommendation would replace the earlier
    // one.
    Map<String, Recommendation> wanted = new LinkedHashMap<>();
    for (Recommendation recommendation : serverProperties()) {
      wanted.put(recommendation.path(), recommendation);
    }

    List<Change> pending = new ArrayList<>();
    for (int i = 0; i < lines.size(); i++) {
      String line = lines.get(i);
      String trimmed = line.trim();
      if (trimmed.isEmpty() || trimmed.startsWith("#")) {
        continue;
      }
      // Splitting at the first '=' keeps any later '=' as part of the value.
      int split = trimmed.indexOf('=');
      if (split < 0) {
        continue;
      }
      // Trimming around the key lets "view-distance = 10" match "view-distance".
      String key = trimmed.substring(0, split).trim();
      Recommendation recommendation = wanted.get(key);
      if (recommendation == null) {
        continue;
      }
      // The value stays a string and improvesOn parses it. A blank value is never replaced by a
      // numeric recommendation, but it does differ from an exact one.
      String current = trimmed.substring(split + 1).trim();
      if (!recommendation.improvesOn(current)) {
        continue;
      }
      // A key that appears on several lines is checked and rewritten on each of them, giving one
      // change per line.
      pending.add(
          new Change(
              label, key, current, String.valueOf(recommendation.value()), recommendation.reason()));
      // The rewritten line loses its original spacing: "view-distance = 10" becomes
      // "view-distance=8".
      if (write) {
        // Rewrite only this line, so ordering, comments and blank lines survive.
        lines.set(i, key + "=" + recommendation.value());
      }
    }
    if (pending.isEmpty()) {
      return;
    }
    if (write) {
      try {
        if (backup) {
          backup(file);
        }
        // Files.write truncates the file and joins the lines with the platform line separator,
        // ending with one after the last line.
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
      } catch (IOException ex) {
        skipped.add(new Skipped(label, "could not write: " + ex.getMessage()));
        return;
      }
    }
    changes.addAll(pending);
  }

  private void backup(File file) throws IOException {
    // The backup sits beside the original as <name>.lunarlag-backup-<stamp>, so each apply adds
    // one more copy per changed file.
    File target =
        new File(file.getParentFile(), file.getName() + ".lunarlag-backup-" + LocalDateTime.now().format(STAMP));
    Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    plugin.getLogger().info("Backed up " + file.getName() + " to " + target.getName());
  }

  // ------------------------------------------------------------------ spigot.yml

  private List<Recommendation> spigot() {
    // Only paths under the default world section are targeted. LOWER entries leave any range
    // already below the recommendation as it is.
    String base = "world-settings.default.";
    List<Recommendation> list = new ArrayList<>();

    // Entity activation: the AI of anything beyond this range stops ticking.
    list.add(
        Recommendation.lower(
            base + "entity-activation-range.animals",
            16,
            "Animals stop ticking further out; herds are the bulk of most entity counts."));
    list.add(
        Recommendation.lower(
            base + "entity-activation-range.monsters",
            24,
            "Still well beyond bow range, so combat is unaffected."));
    list.add(
        Recommendation.lower(
            base + "entity-activation-range.raiders",
            48,
            "Raids need range, but not the default."));
    list.add(
        Recommendation.lower(
            base + "entity-activation-range.misc",
            8,
            "Item frames, boats and armour stands do nothing useful at distance."));
    list.add(
        Recommendation.lower(
            base + "entity-activation-range.water",
            12,
            "Fish are numerous and rarely the point."));
    list.add(
        Recommendation.lower(
            base + "entity-activation-range.villagers",
            16,
            "Villager AI is the single most expensive mob brain in the game."));
    list.add(
        Recommendation.lower(
            base + "entity-activation-range.flying-monsters",
            48,
            "Phantoms and ghasts still find you."));
    // A YAML false matches by string form, so only true is replaced.
    list.add(
        Recommendation.exact(
            base + "entity-activation-range.tick-inactive-villagers",
            false,
            "Inactive villagers no longer run their full brain every tick."));

    // Entity tracking: who is told about an entity. Fewer packets per player.
    list.add(
        Recommendation.lower(
            base + "entity-tracking-range.players", 48, "Fewer position packets per player per tick."));
    list.add(
        Recommendation.lower(
            base + "entity-tracking-range.animals",
            32,
            "Fewer entity updates sent for things off in the distance."));
    list.add(
        Recommendation.lower(
            base + "entity-tracking-range.monsters", 48, "As above, for hostiles."));
    list.add(Recommendation.lower(base + "entity-tracking-range.misc", 16, "As above, for props."));
    list.add(
        Recommendation.lower(base + "entity-tracking-range.other", 64, "As above, for everything else."));

    // Merging: fewer entities exist at all.
    list.add(
        Recommendation.higher(
            base + "merge-radius.item",
            3.5,
            "Ground items combine sooner, so fewer entities exist at all."));
    list.add(
        Recommendation.higher(
            base + "merge-radius.exp",
            4.0,
            "Same idea for experience orbs, which farms produce by the thousand."));

    // Spawning: less of the expensive, short-lived kind.
    list.add(
        Recommendation.lower(
            base + "mob-spawn-range",
            6,
            "Mobs spawn closer in, so fewer are created outside anyone's view."));

    // Hoppers are a classic hidden cost.
    list.add(
        Recommendation.higher(
            base + "hopper-transfer", 8, "Hoppers move items on a slower cadence."));
    // hopper-transfer and hopper-check are tick intervals, so higher means less often. At 20 ticks
    // per second, 8 ticks is 0.4 seconds.
    list.add(
        Recommendation.higher(
            base + "hopper-check",
            8,
            "The default of 1 makes every hopper poll its neighbour every tick."));

    list.add(
        Recommendation.lower(
            base + "arrow-despawn-rate",
            300,
            "Skeleton arrows clear out faster."));
    return list;
  }

  // ------------------------------------------------------------------ bukkit.yml

  private List<Recommendation> bukkit() {
    List<Recommendation> list = new ArrayList<>();

    // Spawn limits.
    list.add(Recommendation.lower("spawn-limits.monsters", 50, "The default of 70 per player is far more than anyone fights."));
    list.add(Recommendation.lower("spawn-limits.animals", 8, "Farms breed their own; the world does not need to."));
    list.add(Recommendation.lower("spawn-limits.water-animals", 4, "Ocean mobs add up fast."));
    list.add(Recommendation.lower("spawn-limits.water-ambient", 2, "Ambient fish, purely decorative."));
    list.add(Recommendation.lower("spawn-limits.ambient", 1, "Bats."));

    // Spawn *attempts* are repeated too and are cheaper, but not free.
    list.add(Recommendation.higher("ticks-per.animal-spawns", 400, "Animal spawn attempts run every 20 seconds instead of every second."));
    // Values under ticks-per are intervals in ticks. At 20 ticks per second, 400 is 20 seconds and
    // 6000 is 5 minutes.
    list.add(Recommendation.higher("ticks-per.monster-spawns", 4, "Hostile spawn attempts every 4 ticks instead of every tick."));

    // Saving is the most visible stutter a world can produce.
    list.add(Recommendation.higher("ticks-per.autosave", 6000, "Autosave every 5 minutes. Frequent autosaves are a visible stutter."));

    // Chunk unloading churn.
    list.add(Recommendation.higher("chunk-gc.period-in-ticks", 400, "Unused chunks are collected less often but in larger, cheaper batches."));
    return list;
  }

  // ------------------------------------------- config/paper-world-defaults.yml

  private List<Recommendation> paperWorldDefaults() {
    List<Recommendation> list = new ArrayList<>();

    // Chunks.
    list.add(Recommendation.lower("chunks.max-auto-save-chunks-per-tick", 8, "Spreads world saving over more ticks instead of spiking one."));
    list.add(Recommendation.exact("chunks.prevent-moving-into-unloaded-chunks", true, "Stops players dragging chunk generation along behind them at speed."));

    // The biggest single multiplier on crowded farms.
    list.add(Recommendation.lower("collisions.max-entity-collisions", 2, "Collision checks are quadratic in a crowd; this is what makes mob stacks hurt."));

    // Entity despawning: hard ranges.
    list.add(Recommendation.lower("entities.spawning.despawn-ranges.monster.hard", 96, "Hostiles despawn at 96 blocks rather than 128."));
    list.add(Recommendation.lower("entities.spawning.despawn-ranges.creature.hard", 96, "As above, for passives."));
    list.add(Recommendation.lower("entities.spawning.despawn-ranges.ambient.hard", 96, "As above, for ambient mobs."));
    list.add(Recommendation.exact("entities.spawning.per-player-mob-spawns", true, "Spawn caps counted per player, so one AFK farm cannot starve everyone else's spawns."));

    // Armour stands are commonly a hidden cost on furniture-heavy worlds.
    list.add(Recommendation.exact("entities.armor-stands.tick", false, "Decorative armour stands stop ticking. Safe unless a plugin animates them."));
    list.add(Recommendation.exact("entities.armor-stands.do-collision-entity-lookups", false, "Armour stands stop scanning for entities to collide with."));

    // Explosions.
    list.add(Recommendation.exact("environment.optimize-explosions", true, "Cheaper explosion ray casting, with near-identical results."));

    // Hoppers.
    list.add(Recommendation.exact("hopper.ignore-occluding-blocks", true, "Hoppers skip the container check through solid blocks."));

    // Redstone: Alternate Current reimplements it for a large speedup.
    list.add(Recommendation.exact("misc.redstone-implementation", "ALTERNATE_CURRENT", "Alternate Current is dramatically faster than vanilla redstone and behaves the same."));

    // Tick rates for things nobody needs precisely.
    list.add(Recommendation.higher("tick-rates.mob-spawner", 2, "Spawners check for space every other tick."));
    list.add(Recommendation.higher("tick-rates.grass-spread", 4, "Grass spreads slower, nobody notices."));
    list.add(Recommendation.higher("tick-rates.sensor.villager.secondarypoisensor", 80, "Villagers look for workstations less often."));
    list.add(Recommendation.higher("tick-rates.behavior.villager.validatenearbypoi", 120, "Villagers re-check their claimed workstation less often."));

    // Per-chunk entity save limits prevent one farm from writing an unloadable chunk.
    list.add(Recommendation.cap("chunks.entity-per-chunk-save-limit.experience_orb", 50, "Caps orbs written per chunk, so a crashed farm cannot produce an unloadable chunk."));
    // A cap replaces a negative (unlimited) value as well as anything above it. With a cap of 20,
    // -1 and 100 both become 20, while 15 stays.
    list.add(Recommendation.cap("chunks.entity-per-chunk-save-limit.arrow", 20, "As above, for arrows."));
    list.add(Recommendation.cap("chunks.entity-per-chunk-save-limit.snowball", 20, "As above, for snowballs."));
    list.add(Recommendation.cap("chunks.entity-per-chunk-save-limit.ender_pearl", 20, "As above, for pearls."));
    list.add(Recommendation.cap("chunks.entity-per-chunk-save-limit.fireball", 10, "As above, for fireballs."));
    list.add(Recommendation.cap("chunks.entity-per-chunk-save-limit.small_fireball", 10, "As above."));
    return list;
  }

  // ---------------------------------------------------------- server.properties

  private List<Recommendation> serverProperties() {
    List<Recommendation> list = new ArrayList<>();
    // LOWER, so a view distance already below 8 is left as it is.
    list.add(
        Recommendation.lower(
            "view-distance", 8, "The single biggest server-wide cost per player. LunarLag tunes this per player at runtime too."));
    list.add(
        Recommendation.lower(
            "simulation-distance", 6, "Entities and redstone only tick within this radius of a player."));
    list.add(
        Recommendation.lower(
            "entity-broadcast-range-percentage", 75, "Entity updates are sent over a shorter range."));
    // The file holds text, so "false" in any letter case already matches. Any other text,
    // including a blank value, is replaced.
    list.add(
        Recommendation.exact(
            "sync-chunk-writes",
            false,
            "Chunk writes go to the OS instead of blocking the server thread. Big win on Linux."));
    // Any threshold below 512, negative ones included, is raised to 512.
    list.add(
        Recommendation.higher(
            "network-compression-threshold",
            512,
            "Fewer, larger packets. Lower CPU cost per packet on a well-connected host."));
    return list;
  }
}
