/*
 * Loads and stores the mod's settings as pretty-printed JSON in the Fabric config directory.
 * load() writes defaults when the file is absent or parses to null, and on any read or parse
 * exception moves the bad file aside before writing defaults. Each path in load() calls save(),
 * which clamps the cooldown through normalize() before writing, so a written file holds a cooldown
 * within 0 to 200 ticks.
 */
package dev.tallenor.villagertradecycler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VillagerTradeCyclerConfig {
	public static final int MIN_REQUEST_COOLDOWN_TICKS = 0;
	public static final int DEFAULT_REQUEST_COOLDOWN_TICKS = 4;
	public static final int MAX_REQUEST_COOLDOWN_TICKS = 200;

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Logger LOGGER = LoggerFactory.getLogger(VillagerTradeCyclerConfig.class);
	private static final DateTimeFormatter BACKUP_TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
	private static final String CONFIG_FILE_NAME = "villagertradecycler.json";

	public boolean opBypass = false;
	public int requestCooldownTicks = DEFAULT_REQUEST_COOLDOWN_TICKS;

	public static VillagerTradeCyclerConfig load() {
		final Path configPath = configPath();
		final VillagerTradeCyclerConfig defaults = new VillagerTradeCyclerConfig();

		if (!Files.exists(configPath)) {
			defaults.save();
			return defaults;
		}

		try (Reader reader = Files.newBufferedReader(configPath)) {
			// Gson builds the object through the implicit no-argument constructor, so keys missing
			// from the JSON keep their field defaults.
			final VillagerTradeCyclerConfig loaded = GSON.fromJson(reader, VillagerTradeCyclerConfig.class);
			// Gson returns null for an empty file rather than throwing.
			if (loaded == null) {
				LOGGER.warn("Config {} was empty. Falling back to defaults.", configPath);
				defaults.save();
				return defaults;
			}

			loaded.normalize();
			// Rewriting the file stores the clamped cooldown and adds any keys the file lacked.
			loaded.save();
			return loaded;
		} catch (Exception exception) {
			LOGGER.warn("Failed to load config {}. Restoring defaults.", configPath, exception);
			// The backup must run before defaults.save(), or the broken contents would be
			// overwritten and lost.
			backupBrokenConfig(configPath);
			defaults.save();
			return defaults;
		}
	}

	public void save() {
		final Path configPath = configPath();
		normalize();

		try {
			Files.createDirectories(configPath.getParent());
			try (Writer writer = Files.newBufferedWriter(configPath)) {
				GSON.toJson(this, writer);
			}
		} catch (Exception exception) {
			LOGGER.warn("Failed to save config {}", configPath, exception);
		}
	}

	void normalize() {
		this.requestCooldownTicks = clampRequestCooldownTicks(this.requestCooldownTicks);
	}

	/**
	 * For example, 500 becomes 200 and -3 becomes 0; values from 0 to 200 pass through unchanged.
	 */
	static int clampRequestCooldownTicks(final int rawTicks) {
		return Math.max(MIN_REQUEST_COOLDOWN_TICKS, Math.min(rawTicks, MAX_REQUEST_COOLDOWN_TICKS));
	}

	private static void backupBrokenConfig(final Path configPath) {
		try {
			if (!Files.exists(configPath)) {
				return;
			}

			Files.createDirectories(configPath.getParent());
			final String backupFileName = CONFIG_FILE_NAME.replace(".json", "") + ".broken-"
					+ LocalDateTime.now().format(BACKUP_TIMESTAMP) + ".json";
			final Path backupPath = configPath.resolveSibling(backupFileName);
			// Backups made within the same second share a name, so REPLACE_EXISTING lets the later
			// one overwrite the earlier.
			Files.move(configPath, backupPath, StandardCopyOption.REPLACE_EXISTING);
			LOGGER.warn("Backed up broken config to {}", backupPath);
		} catch (Exception backupException) {
			LOGGER.warn("Failed to backup broken config {}", configPath, backupException);
		}
	}

	private static Path configPath() {
		return FabricLoader.getInstance().getConfigDir().resolve(CONFIG_FILE_NAME);
	}
}
