package com.privetro.lag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

import standin.StandInServer;

/** Boots the stand-in server in a folder with LunarLag loaded from the built classes, as a server loads it. */
final class TestServer implements AutoCloseable {

    final Path root;
    final StandInServer server;
    final LunarLag plugin;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /** Each override is a config path and its value, written into config.yml before enabling. */
    TestServer(Path root, Object... overrides) throws Exception {
        this.root = root;
        if (overrides.length > 0) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(new File("target/classes/config.yml"));
            for (int i = 0; i < overrides.length; i += 2) {
                config.set((String) overrides[i], overrides[i + 1]);
            }
            config.save(root.resolve("plugins/LunarLag/config.yml").toFile());
        }
        server = new StandInServer(root.toFile(), new PrintStream(buffer, true, StandardCharsets.UTF_8));
        plugin = (LunarLag) server.loadPlugin(new File("target/classes"));
    }

    /** Runs console lines and returns what they printed. */
    String run(String... lines) {
        output();
        for (String line : lines) {
            server.console(line);
        }
        return output();
    }

    /** Steps ticks and returns what they printed. */
    String tick(int ticks) {
        output();
        server.tick(ticks);
        return output();
    }

    /** Everything printed since the last call. */
    String output() {
        synchronized (buffer) {
            String text = buffer.toString(StandardCharsets.UTF_8);
            buffer.reset();
            return text;
        }
    }

    World world() {
        return server.getWorlds().get(0);
    }

    /** The entities of one type in the world, in spawn order. */
    List<Entity> entities(EntityType type) {
        return world().getEntities().stream().filter(entity -> entity.getType() == type).toList();
    }

    Player player(String name) {
        return server.getOnlinePlayers().stream().filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
    }

    @Override
    public void close() {
        server.shutdown();
    }
}
