/*
 * Reads and writes the mod's settings as pretty-printed JSON in the loader's config directory
 * using Gson. A missing file is created from defaults. A file that fails to read or parse, or that
 * parses to null (for example an empty file), yields defaults and is left unchanged. Fields absent
 * from the JSON keep their initializer values.
 */
package dev.tallenor.villagertradecycler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VillagerTradeCyclerConfig {
    public static final int DEFAULT_REQUEST_COOLDOWN_TICKS = 4;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Logger LOGGER = LoggerFactory.getLogger(VillagerTradeCyclerConfig.class);
    private static final String CONFIG_FILE_NAME = VillagerTradeCycler.MOD_ID + ".json";

    /**
     * opBypass lets gamemaster-level players reroll locked villagers; a cooldown of 0 or less
     * disables throttling.
     */
    public boolean opBypass = false;
    public int requestCooldownTicks = DEFAULT_REQUEST_COOLDOWN_TICKS;

    public static VillagerTradeCyclerConfig load() {
        Path path = FMLPaths.CONFIGDIR.get().resolve(CONFIG_FILE_NAME);
        VillagerTradeCyclerConfig defaults = new VillagerTradeCyclerConfig();
        if (!Files.exists(path)) {
            defaults.save();
            return defaults;
        }

        try (Reader reader = Files.newBufferedReader(path)) {
            VillagerTradeCyclerConfig loaded = GSON.fromJson(reader, VillagerTradeCyclerConfig.class);
            return loaded == null ? defaults : loaded;
        } catch (Exception exception) {
            LOGGER.warn("Failed to load config {}. Restoring defaults.", path, exception);
            return defaults;
        }
    }

    public void save() {
        Path path = FMLPaths.CONFIGDIR.get().resolve(CONFIG_FILE_NAME);
        // The cooldown is clamped to 0..200 before writing, so 500 becomes 200 and -3 becomes 0.
        // Values read from an existing file go through load only and are not clamped.
        requestCooldownTicks = Math.max(0, Math.min(requestCooldownTicks, 200));
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(this, writer);
            }
        } catch (Exception exception) {
            LOGGER.warn("Failed to save config {}", path, exception);
        }
    }
}
