/*
 * Implements the /lunarlag command: onCommand checks the base lunarlag.use permission, lower-cases
 * the first argument and dispatches it to one private method per subcommand, and onTabComplete
 * offers matching first and second arguments. Read-only views such as status, diagnose, entities,
 * history and modules need only that base permission. Subcommands that change state or cost server
 * time (profile, report, clear, gc, optimize, tp, reload, discord, redstone clear) also pass
 * through requireAdmin. Nearly all text goes through send or header, which translate '&' colour
 * codes before sending, while broadcast reaches every online player plus the console. The only
 * mutable field, clearScheduled, ties a delayed item clear to the command that started its
 * countdown.
 */
package com.privetro.lag.command;

import com.privetro.lag.LunarLag;
import com.privetro.lag.core.HealthState;
import com.privetro.lag.core.LagModule;
import com.privetro.lag.core.PerformanceMonitor;
import com.privetro.lag.diagnostics.Advisor;
import com.privetro.lag.diagnostics.JvmAudit;
import com.privetro.lag.diagnostics.LagDiagnostics;
import com.privetro.lag.diagnostics.SpikeRecorder;
import com.privetro.lag.modules.ItemOptimizerModule;
import com.privetro.lag.modules.RedstoneGuardModule;
import com.privetro.lag.notify.DiscordNotifier;
import com.privetro.lag.optimizer.ServerConfigOptimizer;
import com.privetro.lag.profiler.EventProfiler;
import com.privetro.lag.util.Text;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class LunarLagCommand implements CommandExecutor, TabCompleter {

    /**
     * First-argument completions offered by onTabComplete. The aliases diagnostics, spikes and
     * optimise are accepted by onCommand but are not offered here.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList(
            "status", "tps", "diagnose", "entities", "redstone", "profile", "report",
            "history", "jvm", "modules", "clear", "gc", "optimize", "tp", "discord", "reload", "help");

    /** Longest a profiling session may run. */
    private static final int MAX_PROFILE_SECONDS = 300;

    /**
     * Every subsystem these commands read or drive (monitor, advisor, diagnostics, modules,
     * profiler, notifier, optimizer, reports) is reached through this reference.
     */
    private final LunarLag plugin;
    /**
     * True from the moment a warned clear is scheduled until its delayed task starts running.
     * While it is set, a second warned clear is refused, so only one countdown can be pending at a
     * time.
     */
    private boolean clearScheduled;

    public LunarLagCommand(LunarLag plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so Bukkit never prints the command's usage line. Any unrecognised
     * subcommand falls through to help instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Base gate for every subcommand. Admin-only subcommands check lunarlag.admin again inside
        // their own methods.
        if (!sender.hasPermission("lunarlag.use")) {
            send(sender, plugin.message("no-permission", "&cYou do not have permission to do that."));
            return true;
        }

        // With no arguments the command shows status. Locale.ROOT keeps matching independent of
        // the server's default locale, so "STATUS" still becomes "status" on a Turkish-locale JVM.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);

        switch (sub) {
            case "status" -> status(sender);
            case "tps" -> tps(sender);
            case "diagnose", "diagnostics" -> diagnose(sender);
            case "entities" -> entities(sender);
            // Only "redstone clear" takes the admin-checked path. A bare "redstone" or any other
            // second word shows the read-only offender list.
            case "redstone" -> {
                if (args.length > 1 && args[1].equalsIgnoreCase("clear")) clearRedstoneOffenders(sender);
                else redstone(sender);
            }
            case "profile" -> profile(sender, args);
            case "report" -> report(sender);
            case "history", "spikes" -> history(sender);
            case "jvm" -> jvm(sender);
            case "discord" -> discord(sender, args);
            case "modules" -> modules(sender);
            case "clear" -> clear(sender, args);
            case "gc" -> gc(sender);
            case "optimize", "optimise" -> optimize(sender, args);
            case "tp" -> teleport(sender, args);
            case "reload" -> reload(sender);
            default -> help(sender);
        }
        return true;
    }

    // ---------------------------------------------------------------- status

    private void status(CommandSender sender) {
        // Averages and extremes all come from the one monitor instance, so every line of the panel
        // reflects the same sampling window.
        PerformanceMonitor monitor = plugin.monitor();
        HealthState state = monitor.state();
        Advisor.Census census = plugin.advisor().census();

        double tps = monitor.averageTps();
        double mspt = monitor.averageMspt();

        header(sender, "status");
        send(sender, "&7State &r" + state.colour() + state + " &8| &7held for &f"
                + duration(monitor.stateHeldSeconds()));

        // The same grade colour tints both the number and the filled part of the bar, so the two
        // always agree.
        String tpsColour = Text.gradeHigherIsBetter(tps, monitor.targetTps());
        send(sender, "&7TPS   " + tpsColour + Text.number(tps, 2)
                + " &8/ &f" + Text.number(monitor.targetTps(), 1)
                + "  " + Text.bar(tps, 20, 10, tpsColour, "&8")
                + " &8(low " + Text.number(monitor.lowestTps(), 2) + ")");

        // A negative average is how the monitor reports that MSPT is unavailable. In that case the
        // graded line and bar are replaced by a plain notice.
        if (mspt >= 0) {
            String msptColour = Text.gradeLowerIsBetter(mspt, monitor.targetMspt());
            send(sender, "&7MSPT  " + msptColour + Text.number(mspt, 1) + "ms"
                    + " &8/ &f" + Text.number(monitor.targetMspt(), 0) + "ms  "
                    + Text.bar(mspt, 50, 10, msptColour, "&8")
                    + " &8(peak " + Text.number(monitor.worstMspt(), 1) + "ms)");
        } else {
            send(sender, "&7MSPT  &8not reported by this server software");
        }

        // Heap use is graded against a fixed 85 percent threshold rather than a configured target.
        double heap = PerformanceMonitor.memoryUsedPercent();
        send(sender, "&7Heap  " + Text.gradeLowerIsBetter(heap, 85)
                + PerformanceMonitor.usedMemoryMb() + "&7/&f" + PerformanceMonitor.maxMemoryMb()
                + "MB &8(" + Text.number(heap, 0) + "%)");

        send(sender, "&7World &f" + census.chunks() + " &7chunks &8| &f" + census.living()
                + " &7mobs &8| &f" + census.items() + " &7items &8| &f"
                + Bukkit.getOnlinePlayers().size() + " &7players");

        send(sender, "&7Modules &f" + plugin.modules().runningCount() + "&7/&f"
                + plugin.modules().all().size() + " &7running &8| &7hotspots &f"
                + plugin.diagnostics().trackedChunks() + " &8| &7stalls &f"
                + plugin.spikes().totalSpikes());

        // Only running modules are described, and a module that adds nothing to the list gets no
        // heading. Stopped or silent modules therefore leave no trace in the status output.
        for (LagModule module : plugin.modules().all()) {
            if (!module.isRunning()) {
                continue;
            }
            List<String> lines = new ArrayList<>();
            module.describe(lines);
            if (lines.isEmpty()) {
                continue;
            }
            send(sender, "&8- &b" + module.id());
            for (String line : lines) {
                send(sender, line);
            }
        }

        send(sender, "&8Use &f/lunarlag diagnose&8 for what to actually fix.");
    }

    /**
     * One-line variant of status. Unlike status, it passes the average MSPT straight to formatMspt
     * without checking for a negative value first.
     */
    private void tps(CommandSender sender) {
        PerformanceMonitor monitor = plugin.monitor();
        double tps = monitor.averageTps();
        double mspt = monitor.averageMspt();
        send(sender,
                "&7TPS &r" + Text.gradeHigherIsBetter(tps, monitor.targetTps()) + Text.number(tps, 2)
                        + " &8| &7MSPT &r" + Text.gradeLowerIsBetter(mspt, monitor.targetMspt())
                        + PerformanceMonitor.formatMspt(mspt)
                        + " &8| &7state &r" + monitor.state().colour() + monitor.state()
                        + " &8(" + monitor.sampleSeconds() + "s average)");
    }

    // -------------------------------------------------------------- diagnose

    private void diagnose(CommandSender sender) {
        header(sender, "diagnose");

        Advisor.Census census = plugin.advisor().census();
        List<Advisor.Finding> findings = plugin.advisor().findings(census);

        send(sender, "&7What to fix, worst first:");
        // The numbering simply follows the order of the list returned by findings. Each finding's
        // severity colour is applied to both its number and its text.
        int n = 1;
        for (Advisor.Finding finding : findings) {
            send(sender, " " + finding.severity().colour() + n++ + ". &r"
                    + finding.severity().colour() + finding.text());
        }

        List<LagDiagnostics.Hotspot> hotspots = plugin.diagnostics().hotspots();
        if (hotspots.isEmpty()) {
            send(sender, "&7No busy chunks recorded yet. Counters need a minute of uptime.");
        } else {
            send(sender, "&7Busiest chunks &8(per second, smoothed)&7:");
            int rank = 1;
            for (LagDiagnostics.Hotspot hotspot : hotspots) {
                // Each hotspot shows only the rate of its worst metric plus its overall score, not
                // every metric it tracks.
                LagDiagnostics.Metric worst = hotspot.worstMetric();
                send(sender, " &8" + rank++ + ". &f" + hotspot.chunk() + " &8- &e"
                        + Text.number(hotspot.rate(worst), 1) + " " + worst.label()
                        + "/s &8(score " + Text.number(hotspot.score(), 0) + ")");
            }
            // The teleport hint is shown only to players, because teleport refuses console
            // senders.
            if (sender instanceof Player) {
                send(sender, "&8Use &f/lunarlag tp 1&8 to stand in the worst one.");
            }
        }

        // Lists the global rate for every Metric value in declaration order. The trailing two
        // spaces after the last entry are removed by the trim below.
        StringBuilder rates = new StringBuilder("&7Server-wide: ");
        for (LagDiagnostics.Metric metric : LagDiagnostics.Metric.values()) {
            rates.append("&f").append(Text.number(plugin.diagnostics().globalRate(metric), 1))
                    .append("&7 ").append(metric.label()).append("/s  ");
        }
        send(sender, rates.toString().trim());

        send(sender, "&8Suspect a plugin? &f/lunarlag profile 30&8 measures which one.");
    }

    // -------------------------------------------------------------- entities

    private void entities(CommandSender sender) {
        header(sender, "entities");
        Advisor.Census census = plugin.advisor().census();

        // Other entities are whatever remains after mobs, items and online players are subtracted.
        // For example, 500 entities minus 300 mobs, 120 items and 10 players gives 70 other.
        int others = census.entities() - census.living() - census.items()
                - Bukkit.getOnlinePlayers().size();
        send(sender, "&7Loaded: &f" + census.entities() + " &7entities across &f"
                + census.chunks() + " &7chunks");
        send(sender, "&7  &f" + census.living() + " &7mobs  &f" + census.items()
                + " &7items  &f" + others + " &7other  &f" + Bukkit.getOnlinePlayers().size()
                + " &7players");

        send(sender, "&7Most numerous types:");
        for (Advisor.TypeCount type : plugin.advisor().typeCensus(12)) {
            // Thresholds are strict: a count above 5000 is red, above 1000 is yellow. Exactly 1000
            // therefore stays white.
            String colour = type.count() > 5000 ? "&c" : type.count() > 1000 ? "&e" : "&f";
            send(sender, " &8- " + colour + type.count() + " &7"
                    + type.type().toLowerCase(Locale.ROOT));
        }

        send(sender, "&7Fullest chunks:");
        List<Advisor.ChunkLoad> fullest = plugin.advisor().fullestChunks(5);
        // Prints "none" rather than nothing, so the heading above is never left empty.
        if (fullest.isEmpty()) {
            send(sender, " &8none");
        } else {
            for (Advisor.ChunkLoad chunk : fullest) {
                // Per-chunk thresholds: more than 200 entities is red, more than 80 is yellow. The
                // centre block coordinates are appended so a player can travel there by hand.
                String colour = chunk.entities() > 200 ? "&c" : chunk.entities() > 80 ? "&e" : "&f";
                send(sender, " &8- " + colour + chunk.entities() + " &7entities at &f"
                        + chunk.chunk() + " &8(x" + chunk.chunk().centreX()
                        + " z" + chunk.chunk().centreZ() + ")");
            }
        }

        send(sender, "&8Mobs are capped by &fentity-limiter&8, drops by &fitem-optimizer&8,"
                + " everything else by &fmisc-entities&8.");
    }

    // --------------------------------------------------------------- redstone

    private void redstone(CommandSender sender) {
        // The pattern match does the null check and the cast together. A missing module, or one
        // registered under this id with another type, gets the not-available message.
        LagModule module = plugin.modules().get("redstone-guard");
        if (!(module instanceof RedstoneGuardModule guard)) {
            send(sender, "&cThe redstone-guard module is not available.");
            return;
        }

        header(sender, "redstone offenders");
        send(sender, "&7Throttled right now: &f" + guard.throttledChunks() + " &7chunk(s)");

        List<RedstoneGuardModule.Offender> offenders = guard.offenders();
        if (offenders.isEmpty()) {
            send(sender, "&aNothing has tripped the limiter yet.");
            return;
        }

        int rank = 1;
        for (RedstoneGuardModule.Offender offender : offenders) {
            // Trip counts map to colours as follows: 10 or more is red, 3 to 9 is yellow, and
            // fewer is grey. The rank number and the trip count share that colour.
            String colour = offender.trips() >= 10 ? "&c" : offender.trips() >= 3 ? "&e" : "&7";
            send(sender, " " + colour + rank++ + ". &f" + offender.chunk()
                    + " &8- " + colour + offender.trips() + " trips&8, peak &f"
                    + offender.worstRate() + "/s &8(" + offender.kind() + ")");
            // Second, indented line per offender. The last-trip time is rendered relative to now
            // by ago, which prints "never" for a non-positive timestamp.
            send(sender, "      &8likely culprit: &7" + offender.worstBlock()
                    + " &8- last tripped " + ago(offender.lastTrip()));
        }
        send(sender, "&8Coordinates above are the block seen tripping each chunk most often."
                + " Clear the list with &f/lunarlag redstone clear&8.");
    }

    // ------------------------------------------------------------------- jvm

    private void jvm(CommandSender sender) {
        header(sender, "jvm");
        for (JvmAudit.Note note : plugin.jvmAudit().audit()) {
            send(sender, " " + note.severity().colour() + "- " + note.text());
        }
    }

    // --------------------------------------------------------------- history

    private void history(CommandSender sender) {
        header(sender, "recent stalls");
        // The list is fetched before the enabled check, so a disabled recorder reports that it is
        // disabled even if it still holds spikes.
        List<SpikeRecorder.Spike> spikes = plugin.spikes().recent();
        if (!plugin.spikes().isEnabled()) {
            send(sender, "&7The spike recorder is disabled in config.yml.");
            return;
        }
        if (spikes.isEmpty()) {
            send(sender, "&aNo stalls recorded since startup.");
            return;
        }
        for (SpikeRecorder.Spike spike : spikes) {
            send(sender, " &8- &7" + spike.describe());
        }
        send(sender, "&8Full history in &fplugins/LunarLag/spikes.log&8.");
    }

    // --------------------------------------------------------------- modules

    private void modules(CommandSender sender) {
        header(sender, "modules");
        for (LagModule module : plugin.modules().all()) {
            // Three states: a running module shows "on"; an enabled but not running module shows
            // "error"; anything else shows "off".
            String state = module.isRunning() ? "&aon "
                    : module.isEnabled() ? "&cerror" : "&8off";
            send(sender, " " + state + " &b" + module.id() + " &8- &7" + module.description());
            send(sender, "      &8actions taken: " + module.actions());
        }
        send(sender, "&8Toggle any of them under &fmodules:&8 in config.yml,"
                + " then &f/lunarlag reload&8.");
    }

    // --------------------------------------------------------------- profile

    private void profile(CommandSender sender, String[] args) {
        if (!requireAdmin(sender)) {
            return;
        }
        EventProfiler profiler = plugin.profiler();

        // "stop" ends the session early and prints results straight to the caller. The start
        // callback's printing is not involved in this path.
        if (args.length > 1 && args[1].equalsIgnoreCase("stop")) {
            if (!profiler.isRunning()) {
                send(sender, "&7No profile is running.");
                return;
            }
            profiler.stop();
            printProfile(sender);
            return;
        }

        // Only one session may run at a time. The user must stop the current one before starting
        // another.
        if (profiler.isRunning()) {
            send(sender, "&eA profile is already running. &f/lunarlag profile stop&e to end it early.");
            return;
        }

        // Defaults to 30 seconds when no argument is given. Any non-integer argument other than
        // "stop" is rejected with a usage message.
        int seconds = 30;
        if (args.length > 1) {
            try {
                seconds = Integer.parseInt(args[1]);
            } catch (NumberFormatException ex) {
                send(sender, "&cUsage: /lunarlag profile [seconds|stop]");
                return;
            }
        }
        // Clamps the length into 5..MAX_PROFILE_SECONDS. For example, 2 becomes 5, 1000 becomes
        // 300, and -10 becomes 5.
        seconds = Math.max(5, Math.min(MAX_PROFILE_SECONDS, seconds));

        // Console also gets the results when a player started the profile.
        // The callback runs when the session ends and reuses the captured sender. If start returns
        // false, nothing is sent from here.
        boolean started = profiler.start(seconds, () -> {
            printProfile(sender);
            if (sender instanceof Player) {
                printProfile(Bukkit.getConsoleSender());
            }
        });

        // The confirmation lines are sent only when the profiler accepted the session.
        if (started) {
            send(sender, "&7Profiling &f" + profiler.wrappedListeners()
                    + "&7 listeners for &f" + seconds + "s&7."
                    + " Results will print here when it finishes.");
            send(sender, "&8This times every event handler on the server, so it costs a little"
                    + " while it runs. It stops itself.");
        }
    }

    /**
     * Shared by "profile stop" and the end-of-session callback. It checks for results first, so
     * calling it with nothing recorded prints a single notice.
     */
    private void printProfile(CommandSender sender) {
        EventProfiler profiler = plugin.profiler();
        if (!profiler.hasResults()) {
            send(sender, "&7No profile results available.");
            return;
        }
        header(sender, "profile results");
        send(sender, "&7Window &f" + Text.number(profiler.wallSeconds(), 1)
                + "s&7 across &f" + profiler.wrappedListeners() + "&7 listeners.");

        List<EventProfiler.Entry> byPlugin = profiler.byPlugin();
        if (byPlugin.isEmpty()) {
            send(sender, "&7Nothing fired during the window.");
            return;
        }

        send(sender, "&7Cost by plugin:");
        // The counter is compared before it is incremented, so entries are printed while shown is
        // 0 through 9. On the eleventh entry shown is 10 and the loop breaks, giving at most ten
        // plugins.
        int shown = 0;
        for (EventProfiler.Entry entry : byPlugin) {
            if (shown++ >= 10) {
                break;
            }
            // Each plugin's total is expressed as a percentage of the wall-clock window. Above 5
            // percent is red, above 1 percent is yellow, and anything lower is green.
            double percent = entry.percentOfWall(profiler.wallNanos());
            String colour = percent > 5 ? "&c" : percent > 1 ? "&e" : "&a";
            send(sender, " " + colour + Text.number(percent, 2) + "%&7 " + entry.plugin()
                    + " &8- " + Text.number(entry.totalMillis(), 0) + "ms over "
                    + entry.calls() + " calls");
        }

        send(sender, "&7Most expensive handlers:");
        shown = 0;
        // Same early-break pattern with a limit of 5, showing the first five entries in the order
        // entries returns them.
        for (EventProfiler.Entry entry : profiler.entries()) {
            if (shown++ >= 5) {
                break;
            }
            send(sender, " &8- &f" + entry.plugin() + " &7" + entry.event()
                    + " &8" + Text.number(entry.totalMillis(), 0) + "ms, avg "
                    + Text.number(entry.averageMicros(), 1) + "us, peak "
                    + Text.number(entry.maxMillis(), 1) + "ms");
        }

        send(sender, "&8Percentages are share of one server thread over the window."
                + " Anything above a few percent from a single plugin is worth a closer look.");
    }

    // --------------------------------------------------------------- discord

    private void discord(CommandSender sender, String[] args) {
        if (!requireAdmin(sender)) {
            return;
        }
        DiscordNotifier notifier = plugin.discord();

        // A false result from test is reported as a missing or unusable webhook URL. On true, any
        // delivery problem is left for the console to report.
        if (args.length > 1 && args[1].equalsIgnoreCase("test")) {
            if (!notifier.test()) {
                send(sender, "&cNo usable webhook URL is configured. Set &fdiscord.webhook-url"
                        + "&c in config.yml to a https://discord.com/api/webhooks/... address.");
                return;
            }
            send(sender, "&aTest message sent. If nothing arrives, the console will say why.");
            return;
        }

        // Without "test" (or with any other second word), only the status, the delivered count and
        // configuration hints are shown. The URL itself is not displayed.
        header(sender, "discord");
        send(sender, "&7Status: " + (notifier.isEnabled() ? "&aactive" : "&8off or muted"));
        send(sender, "&7Messages delivered: &f" + notifier.delivered());
        send(sender, "&8Configure under &fdiscord:&8 in config.yml, reload, then &f/lunarlag discord test&8.");
        send(sender, "&8The webhook URL is treated as a secret - it is never printed here or in reports.");
    }

    /**
     * Admin-only counterpart to redstone. It uses the same id lookup and type check before
     * clearing the offender list.
     */
    private void clearRedstoneOffenders(CommandSender sender) {
        if (!requireAdmin(sender)) {
            return;
        }
        LagModule module = plugin.modules().get("redstone-guard");
        if (module instanceof RedstoneGuardModule guard) {
            guard.clearOffenders();
            send(sender, "&aOffender list cleared.");
            return;
        }
        send(sender, "&cThe redstone-guard module is not available.");
    }

    private void report(CommandSender sender) {
        if (!requireAdmin(sender)) {
            return;
        }
        try {
            // A failed write is reported to the sender with the exception's message instead of
            // propagating out of the command.
            Path path = plugin.reports().write();
            send(sender, "&aReport written to &f" + path);
            send(sender, "&7It contains the JVM audit, tick history, entity census, hotspots,"
                    + " profiler output and stall log - everything needed to ask someone else for help.");
        } catch (IOException ex) {
            send(sender, "&cCould not write the report: " + ex.getMessage());
        }
    }

    // ----------------------------------------------------------------- clear

    private void clear(CommandSender sender, String[] args) {
        if (!requireAdmin(sender)) {
            return;
        }
        LagModule module = plugin.modules().get("item-optimizer");
        if (!(module instanceof ItemOptimizerModule items)) {
            send(sender, "&cThe item-optimizer module is not available.");
            return;
        }

        // The countdown is skipped entirely when "now" is given, when the module disables
        // warnings, or when its warning time is zero or negative.
        boolean immediate = args.length > 1 && args[1].equalsIgnoreCase("now");
        if (immediate || !items.warnBeforeClear() || items.warnSeconds() <= 0) {
            broadcastCleared(items.clearAll(true));
            return;
        }

        // This guard only applies to the warned path. An immediate clear still runs while a
        // countdown is pending, and the scheduled clear will also run when its delay ends.
        if (clearScheduled) {
            send(sender, "&eA clear is already counting down.");
            return;
        }
        int seconds = items.warnSeconds();
        // The flag is set before the warning is broadcast and the task is scheduled, so a repeat
        // command issued after this point sees the countdown.
        clearScheduled = true;
        broadcast(Text.fill(plugin.message("items-clearing",
                "&eGround items are being cleared in &6{seconds}s&e - pick up anything you want to keep."),
                "seconds", String.valueOf(seconds)));
        // The delay is in ticks, at 20 per second, so 30 seconds becomes 600 ticks. The 20L forces
        // long arithmetic.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The flag is reset before clearing, so a new countdown can be started as soon as this
            // one fires.
            clearScheduled = false;
            broadcastCleared(items.clearAll(true));
        }, seconds * 20L);
    }

    /**
     * Substitutes the removed count into the configurable items-cleared message before
     * broadcasting it.
     */
    private void broadcastCleared(int removed) {
        broadcast(Text.fill(plugin.message("items-cleared", "&7Removed &b{count} &7ground items."),
                "count", String.valueOf(removed)));
    }

    /**
     * The prefix is prepended and colours are translated once. The same finished line then goes to
     * every online player and to the console.
     */
    private void broadcast(String message) {
        String line = Text.colour(plugin.prefix() + message);
        for (Player online : Bukkit.getOnlinePlayers()) {
            online.sendMessage(line);
        }
        Bukkit.getConsoleSender().sendMessage(line);
    }

    private void gc(CommandSender sender) {
        if (!requireAdmin(sender)) {
            return;
        }
        // Used memory is sampled immediately before and after the request. The difference only
        // shows what happened to be reclaimed by the time of the second reading.
        long before = PerformanceMonitor.usedMemoryMb();
        System.gc();
        long after = PerformanceMonitor.usedMemoryMb();
        send(sender, "&7Requested a collection: &f" + before + "MB &8-> &f" + after
                + "MB &8(freed " + Math.max(0, before - after) + "MB)");
        send(sender, "&8The JVM decides whether to honour this, and collecting is not free."
                + " If you need it often, the heap is too small.");
    }

    // -------------------------------------------------------------- optimize

    private void optimize(CommandSender sender, String[] args) {
        if (!requireAdmin(sender)) {
            return;
        }
        ServerConfigOptimizer optimizer = plugin.optimizer();
        boolean apply = args.length > 1 && args[1].equalsIgnoreCase("apply");

        // Only writing is gated by isAllowed. A preview always runs, even when applying is not
        // allowed.
        if (apply && !optimizer.isAllowed()) {
            send(sender, "&cBlocked: set &fserver-config-optimizer.allow: true&c in config.yml first.");
            return;
        }

        ServerConfigOptimizer.Report report = apply ? optimizer.apply() : optimizer.preview();

        header(sender, apply ? "optimize (applied)" : "optimize (preview)");
        if (report.isEmpty()) {
            send(sender, "&aNothing to change - your server configs are already at or past these values.");
        } else {
            // Remembers the last file heading printed, so a heading appears only when the file
            // changes. Changes for one file must therefore be adjacent: the order A, A, B prints
            // two headings, while A, B, A prints three.
            String current = "";
            for (ServerConfigOptimizer.Change change : report.changes()) {
                if (!change.file().equals(current)) {
                    current = change.file();
                    send(sender, "&b" + current);
                }
                send(sender, "  &7" + change.path() + " &8" + change.from() + " &7-> &a" + change.to());
                send(sender, "      &8" + change.reason());
            }
        }

        // Skipped files are listed in both preview and apply mode, including when no changes are
        // proposed.
        for (ServerConfigOptimizer.Skipped skipped : report.skipped()) {
            send(sender, "&8skipped &7" + skipped.file() + " &8- " + skipped.reason());
        }

        // After applying, the restart notice is always shown. After a preview, the apply hint
        // appears only when there is something to apply.
        if (apply) {
            send(sender, "&eWritten. Backups sit next to each file."
                    + " &cA restart is required&e - these files are only read at boot.");
        } else if (!report.isEmpty()) {
            send(sender, "&7" + report.changes().size() + " change(s) proposed."
                    + " Run &f/lunarlag optimize apply&7 to write them.");
            send(sender, "&8Only settings your server version already has are touched,"
                    + " and values you have already tuned tighter are left alone.");
        }
    }

    // -------------------------------------------------------------------- tp

    private void teleport(CommandSender sender, String[] args) {
        // The player check comes before the admin check, so the console gets the "only a player"
        // message rather than a permission error.
        if (!(sender instanceof Player player)) {
            send(sender, "&cOnly a player can teleport.");
            return;
        }
        if (!requireAdmin(sender)) {
            return;
        }
        List<LagDiagnostics.Hotspot> hotspots = plugin.diagnostics().hotspots();
        if (hotspots.isEmpty()) {
            send(sender, "&7No hotspots recorded yet.");
            return;
        }
        // The index is 1-based to match the ranks printed by diagnose. Values outside 1..size are
        // refused before get(index - 1) is reached.
        int index = 1;
        if (args.length > 1) {
            try {
                index = Integer.parseInt(args[1]);
            } catch (NumberFormatException ex) {
                send(sender, "&cUsage: /lunarlag tp <number from /lunarlag diagnose>");
                return;
            }
        }
        if (index < 1 || index > hotspots.size()) {
            send(sender, "&cThere are only " + hotspots.size() + " hotspots listed.");
            return;
        }
        LagDiagnostics.Hotspot hotspot = hotspots.get(index - 1);
        // The world is looked up by the name stored in the chunk key. A world that is no longer
        // loaded gives a message instead of a null location.
        World world = Bukkit.getWorld(hotspot.chunk().world());
        if (world == null) {
            send(sender, "&cWorld " + hotspot.chunk().world() + " is not loaded.");
            return;
        }
        int x = hotspot.chunk().centreX();
        int z = hotspot.chunk().centreZ();
        // Standing one block above the highest block, with 0.5 added to x and z, places the player
        // centred on top of the chunk's centre column.
        int y = world.getHighestBlockYAt(x, z) + 1;
        player.teleport(new Location(world, x + 0.5, y, z + 0.5));
        send(sender, "&7Teleported to &f" + hotspot.chunk() + "&7 - "
                + Text.number(hotspot.score(), 0) + " score.");
    }

    private void reload(CommandSender sender) {
        if (!requireAdmin(sender)) {
            return;
        }
        // The running count below is read after the reload, so it reflects the newly applied
        // configuration.
        plugin.reloadEverything();
        send(sender, "&aReloaded. &f" + plugin.modules().runningCount() + "&7/&f"
                + plugin.modules().all().size() + " &7modules running.");
    }

    /**
     * Static text only. It lists the canonical names, not the aliases, and does not check which
     * permissions the sender holds.
     */
    private void help(CommandSender sender) {
        header(sender, "help");
        send(sender, " &f/lunarlag status &8- &7live TPS, MSPT and what each module is doing");
        send(sender, " &f/lunarlag tps &8- &7one-line performance summary");
        send(sender, " &f/lunarlag diagnose &8- &7ranked list of what is actually causing lag");
        send(sender, " &f/lunarlag entities &8- &7what is loaded, by type, and the fullest chunks");
        send(sender, " &f/lunarlag redstone &8- &7chunks that have tripped the redstone limiter");
        send(sender, " &f/lunarlag profile [secs] &8- &7measure which plugin is eating the tick");
        send(sender, " &f/lunarlag report &8- &7write a full shareable report to a file");
        send(sender, " &f/lunarlag history &8- &7recent stalls and what was happening");
        send(sender, " &f/lunarlag jvm &8- &7audit heap, garbage collector and startup flags");
        send(sender, " &f/lunarlag discord [test] &8- &7webhook alert status, and a test message");
        send(sender, " &f/lunarlag modules &8- &7every module and what it has done");
        send(sender, " &f/lunarlag tp <n> &8- &7teleport to hotspot number n");
        send(sender, " &f/lunarlag clear [now] &8- &7clear ground items, with a warning first");
        send(sender, " &f/lunarlag gc &8- &7request a garbage collection");
        send(sender, " &f/lunarlag optimize [apply] &8- &7tune spigot.yml, bukkit.yml, paper and server.properties");
        send(sender, " &f/lunarlag reload &8- &7re-read config.yml");
    }

    /**
     * When the sender lacks lunarlag.admin, this sends the configurable no-permission message
     * itself and returns false. Each caller then simply returns.
     */
    private boolean requireAdmin(CommandSender sender) {
        if (sender.hasPermission("lunarlag.admin")) {
            return true;
        }
        send(sender, plugin.message("no-permission", "&cYou do not have permission to do that."));
        return false;
    }

    /**
     * The struck-through padding on both sides frames the title. It is coloured the same way as
     * every send line.
     */
    private void header(CommandSender sender, String title) {
        sender.sendMessage(Text.colour("&8&m                    &r &bLunarLag &7" + title
                + " &8&m                    "));
    }

    /**
     * Every line is colour-translated here, so callers write raw '&' codes.
     */
    private void send(CommandSender sender, String message) {
        sender.sendMessage(Text.colour(message));
    }

    /**
     * A timestamp of zero or less is treated as "never happened". Otherwise, the milliseconds
     * elapsed since it are converted to whole seconds and formatted by duration.
     */
    private static String ago(long millis) {
        if (millis <= 0) {
            return "never";
        }
        return duration((System.currentTimeMillis() - millis) / 1000) + " ago";
    }

    /**
     * Uses three scales. For example, 45 gives "45s"; 125 gives "2m 5s"; and 3725 is 62 minutes,
     * giving "1h 2m" with the leftover seconds dropped.
     */
    private static String duration(long seconds) {
        if (seconds < 60) {
            return seconds + "s";
        }
        long minutes = seconds / 60;
        if (minutes < 60) {
            return minutes + "m " + (seconds % 60) + "s";
        }
        return (minutes / 60) + "h " + (minutes % 60) + "m";
    }

    /**
     * Uses the same base permission as onCommand, so unauthorised senders get no suggestions at
     * all.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("lunarlag.use")) {
            return List.of();
        }
        if (args.length == 1) {
            return filter(SUBCOMMANDS, args[0]);
        }
        if (args.length == 2) {
            // Second-argument hints depend on the lower-cased first word. The tp hints are fixed
            // at 1, 2 and 3, whatever the current number of hotspots.
            return switch (args[0].toLowerCase(Locale.ROOT)) {
                case "clear" -> filter(List.of("now"), args[1]);
                case "optimize", "optimise" -> filter(List.of("apply"), args[1]);
                case "profile" -> filter(List.of("15", "30", "60", "120", "stop"), args[1]);
                case "discord" -> filter(List.of("test"), args[1]);
                case "redstone" -> filter(List.of("clear"), args[1]);
                case "tp" -> filter(List.of("1", "2", "3"), args[1]);
                default -> List.of();
            };
        }
        return List.of();
    }

    /**
     * Only the typed prefix is lower-cased, so matching is case-insensitive because every option
     * is already lower-case. For example, "Di" matches diagnose and discord, and an empty prefix
     * returns every option.
     */
    private static List<String> filter(List<String> options, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String option : options) {
            if (option.startsWith(lower)) {
                out.add(option);
            }
        }
        return out;
    }
}
