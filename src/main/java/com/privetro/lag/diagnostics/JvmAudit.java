/*
 * Inspects the running JVM and host and returns Notes graded with the same severities Advisor
 * uses. audit() reads the launch arguments once and joins them into one space-separated string. It
 * passes that string and the runtime objects to five checks run in a fixed order: Java version,
 * heap size, garbage collector and its share of uptime, startup flags, and CPU cores. Every check
 * appends at least one note, GOOD ones included, so the result is never empty.
 */
package com.privetro.lag.diagnostics;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the JVM and the machine and judges whether this server is even set up
 * to survive its player count.
 *
 * Garbage collection, the choice of collector and the heap size are outside
 * what a plugin can change from inside the server, so these notes only report.
 */
public final class JvmAudit {

    public record Note(Advisor.Severity severity, String text) {}

    /**
     * Entries containing '=' are matched by name only, up to and including the '=', so any value
     * counts as present; the others must appear as written.
     */
    private static final String[] RECOMMENDED_FLAGS = {
            "-XX:+UseG1GC",
            "-XX:+AlwaysPreTouch",
            "-XX:+PerfDisableSharedMem",
            "-XX:+ParallelRefProcEnabled",
            "-XX:MaxGCPauseMillis=200",
            "-XX:G1NewSizePercent=30",
            "-XX:G1HeapRegionSize=8M"
    };

    public List<Note> audit() {
        List<Note> notes = new ArrayList<>();
        Runtime runtime = Runtime.getRuntime();
        RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
        List<String> args = rt.getInputArguments();
        // Joining lets every check use plain substring search instead of walking the argument
        // list.
        String joined = String.join(" ", args);

        javaVersion(notes);
        heap(notes, runtime, joined);
        collector(notes, rt);
        flags(notes, joined);
        cpu(notes);
        return notes;
    }

    private void javaVersion(List<Note> notes) {
        // feature() is the major release number, for example 21 for any Java 21 build; below 21 is
        // critical, above 21 a note, and exactly 21 good.
        int major = Runtime.version().feature();
        if (major < 21) {
            notes.add(new Note(Advisor.Severity.CRITICAL,
                    "Running Java " + major + ". Minecraft 1.21.11 requires Java 21 or newer."));
        } else if (major > 21) {
            notes.add(new Note(Advisor.Severity.NOTE,
                    "Java " + major + ". Newer than required, which is fine, but Java 21 is the most widely tested."));
        } else {
            notes.add(new Note(Advisor.Severity.GOOD, "Java 21."));
        }
    }

    private void heap(List<Note> notes, Runtime runtime, String args) {
        // maxMemory() is in bytes, and dividing by 1024*1024 gives whole MB, rounded down.
        long maxMb = runtime.maxMemory() / (1024 * 1024);
        long initialMb = parseSize(args, "-Xms");

        // Under 3000MB is critical, 3000 to 5999MB a warning, and 6000MB or more good.
        if (maxMb < 3000) {
            notes.add(new Note(Advisor.Severity.CRITICAL,
                    "Max heap is only " + maxMb + "MB. Anything below about 4GB will spend its life "
                            + "collecting garbage on a populated server."));
        } else if (maxMb < 6000) {
            notes.add(new Note(Advisor.Severity.WARNING,
                    "Max heap is " + maxMb + "MB. Workable for a small server, tight for anything with "
                            + "plugins and a big world."));
        } else {
            notes.add(new Note(Advisor.Severity.GOOD, "Max heap " + maxMb + "MB."));
        }

        // Warns only when -Xms was given and differs from the max heap by more than 5% of it: a
        // max of 8192 with -Xms4G (4096) differs by 4096, far over 409.6, so it warns.
        if (initialMb > 0 && Math.abs(initialMb - maxMb) > maxMb * 0.05) {
            notes.add(new Note(Advisor.Severity.WARNING,
                    "-Xms is " + initialMb + "MB but -Xmx is " + maxMb + "MB. Set them equal. A heap that "
                            + "grows and shrinks pauses the server to do it, and you paid for the memory "
                            + "either way."));
        }
    }

    private void collector(List<Note> notes, RuntimeMXBean rt) {
        String gc = "unknown";
        long collections = 0;
        long collectionMillis = 0;
        // Each matching bean overwrites gc, so the label comes from the last bean that matched; a
        // name matching no pattern leaves the previous label.
        for (GarbageCollectorMXBean b : ManagementFactory.getGarbageCollectorMXBeans()) {
            String name = b.getName().toLowerCase(Locale.ROOT);
            if (name.contains("g1")) {
                gc = "G1";
            } else if (name.contains("zgc") || name.contains("z ")) {
                gc = "ZGC";
            } else if (name.contains("shenandoah")) {
                gc = "Shenandoah";
            } else if (name.contains("ps ") || name.contains("parallel")) {
                gc = "Parallel";
            } else if (name.contains("marksweepcompact") || name.contains("copy")) {
                gc = "Serial";
            }
            // Both getters can return -1 when a figure is unavailable, so only positive values are
            // added.
            if (b.getCollectionCount() > 0) {
                collections += b.getCollectionCount();
            }
            if (b.getCollectionTime() > 0) {
                collectionMillis += b.getCollectionTime();
            }
        }

        // Any identified collector other than Serial or Parallel, that is G1, ZGC or Shenandoah,
        // falls to the default and is reported as good.
        switch (gc) {
            case "Serial" -> notes.add(new Note(Advisor.Severity.CRITICAL,
                    "Serial garbage collector is in use. It stops the world for every collection. "
                            + "Switch to G1 with -XX:+UseG1GC."));
            case "Parallel" -> notes.add(new Note(Advisor.Severity.WARNING,
                    "Parallel collector is in use. It has good throughput but long pauses, which read as "
                            + "lag spikes. G1 is the better fit for a game server."));
            case "unknown" -> notes.add(new Note(Advisor.Severity.NOTE,
                    "Could not identify the garbage collector."));
            default -> notes.add(new Note(Advisor.Severity.GOOD, gc + " garbage collector."));
        }

        // Uptime is floored at 1ms so the division cannot be by zero. Example: 60000ms of
        // collection over 600000ms of uptime is exactly 10%, not above 10, so it is a warning
        // rather than critical.
        long uptime = Math.max(1, rt.getUptime());
        double gcPct = (collectionMillis * 100.0) / uptime;
        if (gcPct > 10) {
            notes.add(new Note(Advisor.Severity.CRITICAL, String.format(
                    "%.1f%% of uptime has been spent in garbage collection (%d collections, %ds total). "
                            + "This is a memory problem wearing a lag costume.", gcPct, collections,
                    collectionMillis / 1000)));
        } else if (gcPct > 5) {
            notes.add(new Note(Advisor.Severity.WARNING,
                    String.format("%.1f%% of uptime spent in garbage collection. Worth watching.", gcPct)));
        } else {
            notes.add(new Note(Advisor.Severity.GOOD,
                    String.format("%.1f%% of uptime in garbage collection across %d collections.", gcPct,
                            collections)));
        }
    }

    private void flags(List<Note> notes, String args) {
        // Reported as a note only; it does not change how the other flags are graded.
        if (args.contains("-XX:+DisableExplicitGC")) {
            notes.add(new Note(Advisor.Severity.NOTE,
                    "-XX:+DisableExplicitGC is set, so the memory module cannot request collections and "
                            + "/lunarlag gc will do nothing. That is a defensible choice - just know it."));
        }

        List<String> missing = new ArrayList<>();
        for (String flag : RECOMMENDED_FLAGS) {
            // For -XX:MaxGCPauseMillis=200 the key becomes -XX:MaxGCPauseMillis=, so
            // -XX:MaxGCPauseMillis=100 also counts as present.
            String key = flag.contains("=") ? flag.substring(0, flag.indexOf('=') + 1) : flag;
            if (!args.contains(key)) {
                missing.add(flag);
            }
        }
        // With seven recommended flags, six or seven missing both count as untuned, so one flag
        // alone still gets the warning. Fewer missing gives a note naming them, and none missing
        // is good.
        if (missing.size() >= RECOMMENDED_FLAGS.length - 1) {
            notes.add(new Note(Advisor.Severity.WARNING,
                    "No GC tuning flags detected. The standard tuned Minecraft startup flags measurably "
                            + "shorten pauses. Search for Aikar flags and use the generator for your heap size."));
        } else if (!missing.isEmpty()) {
            notes.add(new Note(Advisor.Severity.NOTE,
                    "Partially tuned startup flags. Missing: " + String.join(" ", missing)));
        } else {
            notes.add(new Note(Advisor.Severity.GOOD, "Tuned GC flags are present."));
        }
    }

    private void cpu(List<Note> notes) {
        int cores = Runtime.getRuntime().availableProcessors();
        // Two cores or fewer warns; three or more is good.
        if (cores <= 2) {
            notes.add(new Note(Advisor.Severity.WARNING,
                    cores + " CPU core(s) available. The main thread wants one good core to itself, and "
                            + "chunk generation and GC want the rest."));
        } else {
            notes.add(new Note(Advisor.Severity.GOOD, cores + " CPU cores available."));
        }
    }

    /** Parses sizes like 4G, 512M or 1048576k from JVM flags. Returns MB, or -1 if absent. */
    private static long parseSize(String args, String flag) {
        // Only the first occurrence of the flag in the joined arguments is read.
        int idx = args.indexOf(flag);
        if (idx < 0) {
            return -1;
        }
        int start = idx + flag.length();
        StringBuilder digits = new StringBuilder();
        int i = start;
        // Collects the digits right after the flag; a flag with no digits returns -1, the same as
        // an absent one.
        while (i < args.length() && Character.isDigit(args.charAt(i))) {
            digits.append(args.charAt(i));
            i++;
        }
        if (digits.isEmpty()) {
            return -1;
        }
        long value = Long.parseLong(digits.toString());
        // The character after the digits is the unit, and a space, other letter or end of string
        // falls to the default, which treats the number as bytes: -Xms4G gives 4096, -Xms512m 512,
        // -Xms1048576k 1024, and -Xms1073741824 1024.
        char unit = i < args.length() ? Character.toLowerCase(args.charAt(i)) : 'b';
        return switch (unit) {
            case 'g' -> value * 1024;
            case 'm' -> value;
            case 'k' -> value / 1024;
            default -> value / (1024 * 1024);
        };
    }
}
