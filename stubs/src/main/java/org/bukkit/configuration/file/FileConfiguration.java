// Stand-in for the server API's YAML configuration, read and written with SnakeYAML: the values
// of the file, with the defaults behind them.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();
    private final Map<String, Object> defaults = new LinkedHashMap<String, Object>();
    private final Options options = new Options();

    public static class Options {
        private String header;
        private boolean copyHeader, copyDefaults;

        public Options header(String header) {
            this.header = header;
            return this;
        }

        public Options copyHeader(boolean copyHeader) {
            this.copyHeader = copyHeader;
            return this;
        }

        public Options copyDefaults(boolean copyDefaults) {
            this.copyDefaults = copyDefaults;
            return this;
        }
    }

    public Options options() {
        return options;
    }

    public void addDefault(String path, Object value) {
        defaults.put(path, value);
    }

    /**
     * Paths are flat keys here, where Bukkit splits them at dots into nested sections.
     */
    public Object get(String path) {
        return values.containsKey(path) ? values.get(path) : defaults.get(path);
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    /**
     * Where a stored value has the wrong type, Bukkit falls back to the default's value; this
     * stub's getBoolean and getInt give false and 0 instead.
     */
    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(get(path));
    }

    public int getInt(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public void load(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Map<String, Object> loaded = new Yaml().load(reader);
            if (loaded != null) {
                values.putAll(loaded);
            }
        }
    }

    // Writes the header when copyHeader is on, and the defaults missing from the file when
    // copyDefaults is on; values already set are kept.
    public void save(File file) throws IOException {
        Map<String, Object> all = new LinkedHashMap<String, Object>();
        if (options.copyDefaults) {
            all.putAll(defaults);
        }
        all.putAll(values);
        StringBuilder text = new StringBuilder();
        if (options.copyHeader && options.header != null) {
            for (String line : options.header.split("\n")) {
                text.append(("# " + line).trim()).append('\n');
            }
            text.append('\n');
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        text.append(new Yaml(dumper).dump(all));
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
    }
}
