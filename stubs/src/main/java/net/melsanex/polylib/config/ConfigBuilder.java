// Stand-in for PolyLib's ConfigBuilder: keeps one config type in config/<name>.json5 under the
// working directory, read and written by Jankson (relocated into this jar), comments included.
package net.melsanex.polylib.config;

import blue.endless.jankson.Jankson;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class ConfigBuilder {

    private final Jankson jankson = Jankson.builder().build();
    private final Path path;
    private ConfigData configData;

    /**
     * A missing file is first written from the type's defaults. A file that can't be read or
     * parsed leaves getConfigData() null.
     */
    public ConfigBuilder(String name, Class<? extends ConfigData> type) {
        path = Path.of("config", name + ".json5");
        try {
            if (Files.notExists(path)) {
                save(type.getDeclaredConstructor().newInstance());
            }
            configData = jankson.fromJson(Files.readString(path), type);
        } catch (Exception unreadable) {
            configData = null;
        }
    }

    public ConfigData getConfigData() {
        return configData;
    }

    public void save(ConfigData data) {
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, jankson.toJson(data).toJson(true, true));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
