/*
 * Stand-in for a Paper server (none can be had here): loads one plug-in jar, ticks at 20 per second on
 * one main thread, keeps worlds, entities and players, and takes console lines. It does the host's part
 * for LunarLag and no more.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInServer implements Server {

    private static final long TICK_NANOS = 50_000_000L;
    /** How many recent ticks the average tick time covers. */
    private static final int RECENT_TICKS = 20;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final File root;
    private final PrintStream out;
    private final Logger logger = Logger.getAnonymousLogger();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final List<World> worlds = new ArrayList<>();
    final Map<String, Entities.Gamer> players = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, PermissionDefault> permissionDefaults = new HashMap<>();
    private final Console console = new Console(this);
    private final ConsoleCommandSender consoleSender = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            print(strip(message));
        }

        @Override
        public boolean hasPermission(String name) {
            // Always true, even for a permission whose default is not op, which the server's
            // console, as an operator, would lack.
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    private final long[] tickNanos = new long[RECENT_TICKS];
    private long ticks;
    /** End times of the ticks of the last 15 minutes, for getTPS. */
    private final Deque<Long> tickEnds = new ArrayDeque<>();
    private volatile int lagMillis;
    private final BlockingQueue<String> pending = new LinkedBlockingQueue<>();
    private volatile boolean running = true;

    /** A server rooted in {@code root} (the plug-in's data folder is root/plugins/NAME), printing to {@code out}. */
    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.SEVERE ? "ERROR"
                        : record.getLevel() == Level.WARNING ? "WARN" : record.getLevel().getName();
                StringBuilder line = new StringBuilder("[" + LocalTime.now().format(TIME) + " " + level + "]: "
                        + strip(record.getMessage()));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append(System.lineSeparator()).append(trace.toString().stripTrailing());
                }
                print(line.toString());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
        worlds.add(new StandInWorld(this, "world"));
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar paper-api-standin-1.0-server.jar <plugin jar>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File("."), System.out);
        server.loadPlugin(new File(args[0]));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    server.pending.add(line);
                }
            } catch (java.io.IOException ignored) {
                // End of input stops the server like "stop" does.
            }
            server.pending.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        server.print("Stand-in server running. Type help for the console verbs, stop to end.");
        server.run();
    }

    /** The main thread: console lines between ticks, 20 ticks a second, or fewer when ticks run long. */
    private void run() throws InterruptedException {
        long next = System.nanoTime();
        while (running) {
            for (String line = pending.poll(); line != null && running; line = pending.poll()) {
                console(line);
            }
            if (!running) {
                break;
            }
            tick();
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } else {
                next = System.nanoTime();
            }
        }
    }

    /** Loads plugin.yml and the main class from a jar or a classes folder, then enables the plug-in. */
    public JavaPlugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) {
            throw new IllegalArgumentException(file + " holds no plugin.yml");
        }
        PluginDescriptionFile description;
        try (InputStream in = yml.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(root, "plugins/" + description.getName()));
        for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            Object aliases = entry.getValue().get("aliases");
            if (aliases instanceof List<?> list) {
                command.setAliases(list.stream().map(String::valueOf).toList());
            } else if (aliases != null) {
                command.setAliases(List.of(String.valueOf(aliases)));
            }
            Object permission = entry.getValue().get("permission");
            command.setPermission(permission == null ? null : String.valueOf(permission));
            commands.put(command.getName().toLowerCase(Locale.ROOT), command);
            for (String alias : command.getAliases()) {
                commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
            }
        }
        for (Permission permission : description.getPermissions()) {
            permissionDefaults.put(permission.getName(), permission.getDefault());
        }
        pluginManager.add(plugin);
        logger.info("Enabling " + description.getName() + " v" + description.getVersion());
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException | LinkageError ex) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + description.getName(), ex);
            pluginManager.disablePlugin(plugin);
        }
        return plugin;
    }

    /** One tick: the added lag, due tasks, then every entity a tick older. */
    public void tick() {
        long start = System.nanoTime();
        if (lagMillis > 0) {
            try {
                Thread.sleep(lagMillis);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        scheduler.tick(this);
        for (World world : worlds) {
            ((StandInWorld) world).tickEntities();
        }
        long end = System.nanoTime();
        tickNanos[(int) (ticks++ % RECENT_TICKS)] = end - start;
        tickEnds.addLast(end);
        while (tickEnds.peekFirst() < end - 900_000_000_000L) {
            tickEnds.pollFirst();
        }
    }

    /** Steps several ticks at once, without waiting between them. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            tick();
        }
    }

    /** Runs one console line: a verb of the stand-in, or a plug-in command as the console. */
    public void console(String line) {
        if (!line.isBlank() && !console.run(line.stripLeading())) {
            dispatchCommand(consoleSender, line.trim());
        }
    }

    /** Disables the plug-ins and ends the main loop. */
    public void shutdown() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            pluginManager.disablePlugin(plugin);
        }
        running = false;
        print("Stopped.");
    }

    void setLag(int millis) {
        lagMillis = Math.max(0, millis);
    }

    StandInScheduler scheduler() {
        return scheduler;
    }

    PermissionDefault permissionDefault(String node) {
        return permissionDefaults.getOrDefault(node, PermissionDefault.OP);
    }

    Map<String, PluginCommand> commands() {
        return commands;
    }

    void print(String line) {
        out.println(line);
    }

    static String strip(String text) {
        return text == null ? "null" : text.replaceAll("(?i)\u00a7[0-9a-fk-or]", "");
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // Any thread may dispatch here, while the server checks that a command comes from the main
        // thread and throws otherwise.
        String[] parts = commandLine.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"help\" for help.");
            return false;
        }
        if (!command.testPermissionSilent(sender)) {
            sender.sendMessage("\u00a7cI'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        try {
            return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException ex) {
            logger.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' in "
                    + command.getPlugin().getName(), ex);
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command.");
            return true;
        }
    }

    @Override
    public String getName() {
        return "Paper stand-in";
    }

    @Override
    public String getVersion() {
        return "1.0 (MC: 1.21.4)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A new, changeable list on each call, where the server hands back a read-only view of its
        // players.
        List<Player> online = new ArrayList<>();
        for (World world : worlds) {
            online.addAll(world.getPlayers());
        }
        return online;
    }

    @Override
    public int getMaxPlayers() {
        // Fixed at 20, where the server takes max-players from server.properties.
        return 20;
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds);
    }

    @Override
    public World getWorld(String name) {
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public Entity getEntity(UUID uuid) {
        for (World world : worlds) {
            for (Entity entity : world.getEntities()) {
                if (entity.getUniqueId().equals(uuid)) {
                    return entity;
                }
            }
        }
        return null;
    }

    @Override
    public int getViewDistance() {
        // Fixed at 10, where the server reads view-distance from server.properties.
        return 10;
    }

    @Override
    public int getSimulationDistance() {
        // Fixed at 10, where the server reads simulation-distance from server.properties.
        return 10;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return consoleSender;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /** Ticks completed per second over the last 1, 5 and 15 minutes (or since the first tick), at most 20. */
    @Override
    public double[] getTPS() {
        double[] tps = new double[3];
        long now = System.nanoTime();
        long[] windows = {60, 300, 900};
        for (int i = 0; i < 3; i++) {
            long from = now - windows[i] * 1_000_000_000L;
            List<Long> ends = tickEnds.stream().filter(end -> end >= from).toList();
            // Tick intervals between the first and last tick in the window.
            double seconds = ends.size() < 2 ? 0 : (ends.get(ends.size() - 1) - ends.get(0)) / 1e9;
            tps[i] = seconds <= 0 ? 20.0 : Math.min(20.0, (ends.size() - 1) / seconds);
        }
        return tps;
    }

    /** Mean duration of the last 20 ticks, in milliseconds. */
    @Override
    public double getAverageTickTime() {
        int counted = (int) Math.min(ticks, RECENT_TICKS);
        long sum = 0;
        for (int i = 0; i < counted; i++) {
            sum += tickNanos[i];
        }
        return counted == 0 ? 0.0 : sum / (counted * 1_000_000.0);
    }
}
