/* Stand-in for a Paper server (none can be had here): one entity class per kind LunarLag tells apart. */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Display;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Vehicle;
import org.bukkit.inventory.ItemStack;

/**
 * Entities here keep plain fields and leave out the server's checks and events, so teleport and
 * addPassenger, for example, always report success.
 */
final class Entities {

    private Entities() {
    }

    /** A new entity of this type at this place, not yet in its world. */
    static Base create(EntityType type, Location at) {
        return switch (type) {
            case WOLF, CAT, HORSE -> new Pet(type, at);
            case ITEM -> new Drop(at, new ItemStack(Material.COBBLESTONE));
            case EXPERIENCE_ORB -> new Orb(at);
            case ARROW, SNOWBALL -> new Shot(type, at);
            case FALLING_BLOCK -> new Falling(at);
            case MINECART, BOAT -> new Cart(type, at);
            case ITEM_FRAME, PAINTING, ARMOR_STAND, ITEM_DISPLAY, TEXT_DISPLAY -> new Prop(type, at);
            case TNT -> new Tnt(at);
            case PLAYER -> throw new IllegalArgumentException("Players join; they are not spawned.");
            default -> new Creature(type, at);
        };
    }

    /** What every entity holds: place, type, age, name, riding and whether it is still in the world. */
    static class Base implements Entity {
        final EntityType type;
        final UUID id = UUID.randomUUID();
        final List<Entity> passengers = new ArrayList<>();
        Location location;
        Entity vehicle;
        String customName;
        int ticksLived;
        boolean valid;
        boolean dead;
        boolean persistent;

        Base(EntityType type, Location at) {
            this.type = type;
            this.location = at.clone();
        }

        @Override
        public Location getLocation() {
            return location.clone();
        }

        @Override
        public Location getLocation(Location loc) {
            // Only the world and x, y, z are copied, so the yaw and pitch already in loc stay as
            // they were, whereas Bukkit copies those too.
            loc.setWorld(location.getWorld());
            loc.setX(location.getX());
            loc.setY(location.getY());
            loc.setZ(location.getZ());
            return loc;
        }

        @Override
        public boolean teleport(Location to) {
            // Always returns true, even for a dead entity or one carrying passengers, which the
            // server refuses to move.
            location = to.clone();
            location.getChunk();
            return true;
        }

        @Override
        public World getWorld() {
            return location.getWorld();
        }

        @Override
        public EntityType getType() {
            return type;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public int getTicksLived() {
            return ticksLived;
        }

        @Override
        public void setTicksLived(int value) {
            ticksLived = value;
        }

        @Override
        public boolean isValid() {
            return valid && !dead;
        }

        @Override
        public boolean isDead() {
            return dead;
        }

        @Override
        public void remove() {
            valid = false;
            dead = true;
            ((StandInWorld) getWorld()).entities.remove(this);
        }

        @Override
        public String getCustomName() {
            return customName;
        }

        @Override
        public void setCustomName(String name) {
            customName = name;
        }

        @Override
        public List<Entity> getPassengers() {
            return new ArrayList<>(passengers);
        }

        @Override
        public boolean addPassenger(Entity passenger) {
            // Always returns true and does not take the passenger off an earlier vehicle, whereas
            // the server dismounts it first and can refuse the ride.
            passengers.add(passenger);
            ((Base) passenger).vehicle = this;
            return true;
        }

        @Override
        public Entity getVehicle() {
            return vehicle;
        }

        @Override
        public boolean isPersistent() {
            return persistent;
        }

        @Override
        public void setPersistent(boolean persistent) {
            this.persistent = persistent;
        }

        @Override
        public void sendMessage(String message) {
        }

        @Override
        public boolean hasPermission(String name) {
            // Always false, even for a permission whose default is true, which a server entity
            // would hold.
            return false;
        }

        @Override
        public String getName() {
            // Without a custom name this gives the type's lower-case enum name, such as
            // armor_stand, and not the server's display name for the type.
            return customName != null ? customName : type.name().toLowerCase(Locale.ROOT);
        }
    }

    static class Creature extends Base implements Mob {
        boolean aware = true;
        boolean leashed;

        Creature(EntityType type, Location at) {
            super(type, at);
        }

        @Override
        public boolean isLeashed() {
            return leashed;
        }

        @Override
        public boolean isAware() {
            return aware;
        }

        @Override
        public void setAware(boolean aware) {
            this.aware = aware;
        }
    }

    static final class Pet extends Creature implements Tameable {
        boolean tamed;

        Pet(EntityType type, Location at) {
            super(type, at);
        }

        @Override
        public boolean isTamed() {
            return tamed;
        }

        @Override
        public void setTamed(boolean tame) {
            tamed = tame;
        }
    }

    static final class Drop extends Base implements Item {
        ItemStack stack;
        int pickupDelay = 10;
        UUID owner;

        Drop(Location at, ItemStack stack) {
            super(EntityType.ITEM, at);
            this.stack = stack;
        }

        @Override
        public ItemStack getItemStack() {
            return stack.clone();
        }

        @Override
        public void setItemStack(ItemStack stack) {
            this.stack = stack.clone();
        }

        @Override
        public int getPickupDelay() {
            return pickupDelay;
        }

        @Override
        public void setPickupDelay(int delay) {
            pickupDelay = delay;
        }

        @Override
        public UUID getOwner() {
            return owner;
        }

        @Override
        public void setOwner(UUID owner) {
            this.owner = owner;
        }
    }

    static final class Orb extends Base implements ExperienceOrb {
        int experience = 1;

        Orb(Location at) {
            super(EntityType.EXPERIENCE_ORB, at);
        }

        @Override
        public int getExperience() {
            return experience;
        }

        @Override
        public void setExperience(int value) {
            experience = value;
        }
    }

    static final class Shot extends Base implements Projectile {
        Shot(EntityType type, Location at) {
            super(type, at);
        }
    }

    static final class Falling extends Base implements FallingBlock {
        Falling(Location at) {
            super(EntityType.FALLING_BLOCK, at);
        }
    }

    static final class Cart extends Base implements Vehicle {
        Cart(EntityType type, Location at) {
            super(type, at);
        }
    }

    /** Hanging entities, armour stands and displays, which LunarLag caps as one kind. */
    static final class Prop extends Base implements Hanging, Display {
        Prop(EntityType type, Location at) {
            super(type, at);
        }
    }

    static final class Tnt extends Base implements TNTPrimed {
        Tnt(Location at) {
            super(EntityType.TNT, at);
        }
    }

    /** A player: a position, a ping, op or not, permissions set from the console, and distances. */
    static final class Gamer extends Base implements Player {
        private final StandInServer server;
        final Map<String, Boolean> permissions = new HashMap<>();
        final String name;
        boolean op;
        int ping;
        int viewDistance;
        int simulationDistance;

        Gamer(StandInServer server, String name, Location at, int ping, boolean op) {
            super(EntityType.PLAYER, at);
            this.server = server;
            this.name = name;
            this.ping = ping;
            this.op = op;
            this.viewDistance = server.getViewDistance();
            this.simulationDistance = server.getSimulationDistance();
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void sendMessage(String message) {
            server.print("[to " + name + "] " + StandInServer.strip(message));
        }

        /** A permission set from the console wins; then the plugin.yml default, which for an undeclared one is op. */
        @Override
        public boolean hasPermission(String node) {
            Boolean set = permissions.get(node);
            return set != null ? set : server.permissionDefault(node).getValue(op);
        }

        @Override
        public boolean isOp() {
            return op;
        }

        @Override
        public boolean isLeashed() {
            return false;
        }

        @Override
        public int getPing() {
            return ping;
        }

        @Override
        public int getViewDistance() {
            return viewDistance;
        }

        @Override
        public void setViewDistance(int distance) {
            if (distance != viewDistance) {
                viewDistance = distance;
                server.print(name + " view distance is now " + distance);
            }
        }

        @Override
        public int getSimulationDistance() {
            return simulationDistance;
        }

        @Override
        public void setSimulationDistance(int distance) {
            if (distance != simulationDistance) {
                simulationDistance = distance;
                server.print(name + " simulation distance is now " + distance);
            }
        }
    }
}
