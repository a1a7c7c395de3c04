/*
 * Stand-in for a Paper server (none can be had here): console verbs that stand in for gameplay. Each fires
 * the events a server fires for it and prints how many went ahead and how many a plug-in cancelled or held.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.entity.SpawnerSpawnEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Maps each console verb to the matching event calls on the plug-in manager; a line that is no
 * verb returns false so it is tried as a command, and a runtime error from a missing or malformed
 * argument is printed, not thrown. Unlike Paper, which broadcasts whatever quit message the
 * listeners leave set, quit prints a fixed line, so a plug-in's setQuitMessage shows nothing here.
 */
final class Console {

    private static final String HELP = String.join(System.lineSeparator(),
            "Console verbs (x y z are block coordinates in world \"world\"; any plugin command runs as the console):",
            "  join <name> [x y z] [ping=<ms>] [op]     a player joins",
            "  quit <name>                              the player leaves (PlayerQuitEvent)",
            "  move <name> <x> <y> <z>                  the player walks there",
            "  perm <name> <node> <true|false>          sets one permission of a player",
            "  as <name> <command line>                 runs a command as that player",
            "  complete <command line>                  tab completion of a command line",
            "  block <x> <y> <z> <material>             places a block",
            "  spawn <type> <n> <x> <y> <z> [extras]    extras: a spawn reason (default NATURAL), MATERIAL[:amount]",
            "                                           for items, a number of experience for orbs, named, tamed,",
            "                                           leashed, persistent, riding, age=<ticks>",
            "  redstone <n> <x> <y> <z>                 n redstone changes at the block",
            "  piston <n> <x> <y> <z> [retract]         n piston moves",
            "  explode <n> <x> <y> <z> [block]          n explosions of primed TNT (or of a block)",
            "  hopper <n> <x> <y> <z> [pickup]          n hopper transfers (or hopper pickups)",
            "  spawner <n> <x> <y> <z> [type]           n spawner spawns (zombie by default)",
            "  lag <ms>                                 adds that much work to every tick; lag 0 ends it",
            "  stop                                     disables the plug-in and exits");

    private final StandInServer server;

    Console(StandInServer server) {
        this.server = server;
    }

    /** Runs a verb; false when the line is not one, so it goes to the commands. */
    boolean run(String line) {
        String[] a = line.replaceFirst("^/", "").split("\\s+");
        try {
            switch (a[0].toLowerCase(Locale.ROOT)) {
                case "help" -> server.print(HELP);
                case "stop" -> server.shutdown();
                case "lag" -> {
                    server.setLag(Integer.parseInt(a[1]));
                    server.print("Every tick now takes " + a[1] + "ms more.");
                }
                case "join" -> join(a);
                case "quit" -> {
                    Entities.Gamer player = player(a[1]);
                    server.getPluginManager().callEvent(new PlayerQuitEvent(player, player.name + " left the game"));
                    player.remove();
                    server.players.remove(player.name);
                    server.print(player.name + " left the game");
                }
                case "move" -> {
                    player(a[1]).teleport(at(a, 2));
                    server.print(a[1] + " moved to " + a[2] + " " + a[3] + " " + a[4]);
                }
                case "perm" -> {
                    player(a[1]).permissions.put(a[2], Boolean.parseBoolean(a[3]));
                    server.print(a[1] + " " + a[2] + " = " + Boolean.parseBoolean(a[3]));
                }
                case "as" -> server.dispatchCommand(player(a[1]), line.split("\\s+", 3)[2]);
                case "complete" -> complete(line.substring(line.indexOf(' ') + 1));
                case "block" -> {
                    Block block = world().getBlockAt(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
                    block.setType(Material.valueOf(a[4].toUpperCase(Locale.ROOT)));
                    server.print("Placed " + block.getType() + ".");
                }
                case "spawn" -> spawn(a);
                case "redstone" -> redstone(a);
                case "piston" -> {
                    Block block = placed(a, Material.PISTON);
                    boolean retract = a.length > 5 && a[5].equalsIgnoreCase("retract");
                    report(count(a), "piston moves", () -> retract ? new BlockPistonRetractEvent(block)
                            : new BlockPistonExtendEvent(block));
                }
                case "explode" -> {
                    Location at = at(a, 2);
                    boolean block = a.length > 5 && a[5].equalsIgnoreCase("block");
                    report(count(a), "explosions", () -> block
                            ? new BlockExplodeEvent(world().getBlockAt(at.getBlockX(), at.getBlockY(), at.getBlockZ()), new ArrayList<>())
                            : new EntityExplodeEvent(Entities.create(EntityType.TNT, at), at, new ArrayList<>()));
                }
                case "hopper" -> {
                    Location at = placed(a, Material.HOPPER).getLocation();
                    Inventory hopper = () -> at;
                    Location below = at.clone();
                    below.setY(at.getY() - 1);
                    Inventory chest = () -> below;
                    boolean pickup = a.length > 5 && a[5].equalsIgnoreCase("pickup");
                    report(count(a), "hopper transfers", () -> pickup
                            ? new InventoryPickupItemEvent(hopper, (Entities.Drop) Entities.create(EntityType.ITEM, at))
                            : new InventoryMoveItemEvent(hopper, new ItemStack(Material.COBBLESTONE), chest));
                }
                case "spawner" -> spawner(a);
                default -> {
                    return false;
                }
            }
        } catch (RuntimeException ex) {
            server.print("Could not run '" + line + "': " + ex + ". Type help for the verbs.");
        }
        return true;
    }

    private World world() {
        return server.getWorlds().get(0);
    }

    private Location at(String[] a, int from) {
        return new Location(world(), Double.parseDouble(a[from]), Double.parseDouble(a[from + 1]),
                Double.parseDouble(a[from + 2]));
    }

    private static int count(String[] a) {
        return Integer.parseInt(a[1]);
    }

    private Entities.Gamer player(String name) {
        Entities.Gamer player = server.players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " is online");
        }
        return player;
    }

    /** The block at a[2..4], set to {@code kind} when nothing is placed there yet. */
    private Block placed(String[] a, Material kind) {
        Block block = world().getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
        if (block.getType() == Material.AIR || block.getType() == Material.GRASS_BLOCK || block.getType() == Material.STONE) {
            block.setType(kind);
        }
        return block;
    }

    private void join(String[] a) {
        Location at = new Location(world(), 0.5, StandInWorld.GROUND + 1, 0.5);
        int ping = 20;
        boolean op = false;
        List<String> rest = new ArrayList<>(Arrays.asList(a).subList(2, a.length));
        if (rest.size() >= 3 && rest.get(0).matches("-?[0-9.]+")) {
            at = new Location(world(), Double.parseDouble(rest.get(0)), Double.parseDouble(rest.get(1)),
                    Double.parseDouble(rest.get(2)));
            rest = rest.subList(3, rest.size());
        }
        for (String extra : rest) {
            if (extra.startsWith("ping=")) {
                ping = Integer.parseInt(extra.substring(5));
            } else if (extra.equalsIgnoreCase("op")) {
                op = true;
            }
        }
        Entities.Gamer player = new Entities.Gamer(server, a[1], at, ping, op);
        ((StandInWorld) world()).add(player);
        server.players.put(a[1], player);
        server.print(a[1] + " joined the game" + (op ? " (op)" : "") + ", ping " + ping + "ms");
    }

    private void complete(String commandLine) {
        String[] parts = commandLine.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = server.commands().get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            server.print("Unknown command.");
            return;
        }
        server.print("Suggestions: " + command.tabComplete(server.getConsoleSender(), parts[0],
                Arrays.copyOfRange(parts, 1, parts.length)));
    }

    private void spawn(String[] a) {
        EntityType type = EntityType.valueOf(a[1].toUpperCase(Locale.ROOT));
        int n = Integer.parseInt(a[2]);
        Location at = at(a, 3);
        int went = 0;
        for (int i = 0; i < n; i++) {
            Entities.Base entity = Entities.create(type, at);
            SpawnReason reason = SpawnReason.NATURAL;
            for (String extra : Arrays.asList(a).subList(Math.min(6, a.length), a.length)) {
                reason = extra(entity, extra, reason);
            }
            if (spawnOne(entity, reason)) {
                went++;
            }
        }
        server.print("Spawned " + type.name().toLowerCase(Locale.ROOT) + ": " + went + " went ahead, "
                + (n - went) + " cancelled.");
    }

    /** Applies one extra of the spawn verb, and returns the spawn reason it leaves in force. */
    private SpawnReason extra(Entities.Base entity, String extra, SpawnReason reason) {
        String upper = extra.toUpperCase(Locale.ROOT);
        switch (extra.toLowerCase(Locale.ROOT)) {
            case "named" -> entity.customName = "Named " + entity.getName();
            case "tamed" -> ((Entities.Pet) entity).tamed = true;
            case "leashed" -> ((Entities.Creature) entity).leashed = true;
            case "persistent" -> entity.persistent = true;
            case "riding" -> {
                Entities.Base cart = Entities.create(EntityType.MINECART, entity.location);
                if (spawnOne(cart, reason)) {
                    cart.addPassenger(entity);
                }
            }
            default -> {
                if (extra.startsWith("age=")) {
                    entity.ticksLived = Integer.parseInt(extra.substring(4));
                } else if (extra.matches("[0-9]+")) {
                    ((Entities.Orb) entity).experience = Integer.parseInt(extra);
                } else if (Arrays.stream(SpawnReason.values()).anyMatch(r -> r.name().equals(upper))) {
                    return SpawnReason.valueOf(upper);
                } else {
                    String[] item = upper.split(":");
                    ((Entities.Drop) entity).stack = new ItemStack(Material.valueOf(item[0]),
                            item.length > 1 ? Integer.parseInt(item[1]) : 1);
                }
            }
        }
        return reason;
    }

    /** Fires the spawn event a server fires for this kind, and adds the entity unless it was cancelled. */
    private boolean spawnOne(Entities.Base entity, SpawnReason reason) {
        entity.getLocation().getChunk();
        EntitySpawnEvent event = entity instanceof LivingEntity living ? new CreatureSpawnEvent(living, reason)
                : entity instanceof Entities.Drop drop ? new ItemSpawnEvent(drop) : new EntitySpawnEvent(entity);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        ((StandInWorld) entity.getWorld()).add(entity);
        return true;
    }

    private void spawner(String[] a) {
        Location at = placed(a, Material.SPAWNER).getLocation();
        at.setY(at.getY() + 1);
        EntityType type = a.length > 5 ? EntityType.valueOf(a[5].toUpperCase(Locale.ROOT)) : EntityType.ZOMBIE;
        int went = 0;
        for (int i = 0; i < count(a); i++) {
            Entities.Base mob = Entities.create(type, at);
            SpawnerSpawnEvent event = new SpawnerSpawnEvent(mob);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled() && spawnOne(mob, SpawnReason.SPAWNER)) {
                went++;
            }
        }
        server.print("Spawner spawns: " + went + " went ahead, " + (count(a) - went) + " cancelled.");
    }

    private void redstone(String[] a) {
        Block block = placed(a, Material.REDSTONE_WIRE);
        int n = count(a);
        int held = 0;
        for (int i = 0; i < n; i++) {
            int old = i % 2 == 0 ? 0 : 15;
            BlockRedstoneEvent event = new BlockRedstoneEvent(block, old, 15 - old);
            server.getPluginManager().callEvent(event);
            if (event.getNewCurrent() == old) {
                held++;
            }
        }
        server.print("Redstone changes: " + (n - held) + " went ahead, " + held + " held.");
    }

    private void report(int n, String what, java.util.function.Supplier<Event> events) {
        int cancelled = 0;
        for (int i = 0; i < n; i++) {
            Event event = events.get();
            server.getPluginManager().callEvent(event);
            if (((Cancellable) event).isCancelled()) {
                cancelled++;
            }
        }
        server.print(Character.toUpperCase(what.charAt(0)) + what.substring(1) + ": " + (n - cancelled)
                + " went ahead, " + cancelled + " cancelled.");
    }
}
