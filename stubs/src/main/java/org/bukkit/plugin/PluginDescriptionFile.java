/* Stand-in for the Paper server API (no registry here serves it): only what LunarLag calls, under the real names. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** What a plug-in's plugin.yml says about it. */
public final class PluginDescriptionFile {

    /**
     * Keeps only name, version, main, the command settings and each permission's default (OP when
     * unset) from plugin.yml; unlike Bukkit, it reads no other keys and no permission children or
     * descriptions, and it does not check which characters the name uses.
     */
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        if (!(root instanceof Map<?, ?> map) || map.get("name") == null || map.get("main") == null
                || map.get("version") == null) {
            throw new InvalidDescriptionException("plugin.yml needs name, version and main");
        }
        this.name = String.valueOf(map.get("name"));
        this.version = String.valueOf(map.get("version"));
        this.main = String.valueOf(map.get("main"));
        if (map.get("commands") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> entry : declared.entrySet()) {
                Map<String, Object> settings = new LinkedHashMap<>();
                if (entry.getValue() instanceof Map<?, ?> raw) {
                    raw.forEach((key, value) -> settings.put(String.valueOf(key), value));
                }
                commands.put(String.valueOf(entry.getKey()), settings);
            }
        }
        if (map.get("permissions") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> entry : declared.entrySet()) {
                PermissionDefault value = PermissionDefault.OP;
                if (entry.getValue() instanceof Map<?, ?> raw && raw.get("default") != null) {
                    PermissionDefault named = PermissionDefault.getByName(String.valueOf(raw.get("default")));
                    if (named == null) {
                        throw new InvalidDescriptionException("unknown default for " + entry.getKey());
                    }
                    value = named;
                }
                permissions.add(new Permission(String.valueOf(entry.getKey()), value));
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }
}
