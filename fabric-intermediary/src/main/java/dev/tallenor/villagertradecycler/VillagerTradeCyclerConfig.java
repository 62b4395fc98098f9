/*
 * Holds two settings, operator bypass and request cooldown in ticks, and stores them as
 * pretty-printed JSON named villagertradecycler.json in the loader's config directory using Gson.
 * load writes defaults when the file is absent, returns defaults when parsing yields null or
 * fails, and clamps the cooldown it reads. save clamps before writing.
 */
package dev.tallenor.villagertradecycler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VillagerTradeCyclerConfig {
	public static final int MIN_REQUEST_COOLDOWN_TICKS = 0;
	public static final int DEFAULT_REQUEST_COOLDOWN_TICKS = 4;
	public static final int MAX_REQUEST_COOLDOWN_TICKS = 200;

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Logger LOGGER = LoggerFactory.getLogger(VillagerTradeCyclerConfig.class);
	private static final String CONFIG_FILE_NAME = "villagertradecycler.json";

	public boolean opBypass = false;
	public int requestCooldownTicks = DEFAULT_REQUEST_COOLDOWN_TICKS;

	public static VillagerTradeCyclerConfig load() {
		Path configPath = configPath();
		VillagerTradeCyclerConfig defaults = new VillagerTradeCyclerConfig();

		if (!Files.exists(configPath)) {
			defaults.save();
			return defaults;
		}

		try (Reader reader = Files.newBufferedReader(configPath)) {
			VillagerTradeCyclerConfig loaded = GSON.fromJson(reader, VillagerTradeCyclerConfig.class);
			// Gson returns null for empty input; defaults are returned and the file is not
			// rewritten.
			if (loaded == null) {
				return defaults;
			}

			loaded.normalize();
			return loaded;
		} catch (Exception exception) {
			LOGGER.warn("Failed to load config {}. Restoring defaults.", configPath, exception);
			return defaults;
		}
	}

	public void save() {
		Path configPath = configPath();
		normalize();

		try {
			// Creates the config directory if needed, so the first save succeeds.
			Files.createDirectories(configPath.getParent());

			try (Writer writer = Files.newBufferedWriter(configPath)) {
				GSON.toJson(this, writer);
			}
		} catch (Exception exception) {
			// A failed write is only logged; the in-memory values still hold.
			LOGGER.warn("Failed to save config {}", configPath, exception);
		}
	}

	void normalize() {
		// Clamps to 0..200, for example -5 becomes 0, 500 becomes 200 and 4 stays 4.
		requestCooldownTicks = Math.max(MIN_REQUEST_COOLDOWN_TICKS, Math.min(requestCooldownTicks, MAX_REQUEST_COOLDOWN_TICKS));
	}

	private static Path configPath() {
		return FabricLoader.getInstance().getConfigDir().resolve(CONFIG_FILE_NAME);
	}
}
