// Stand-in for FML's ModLoader: for each META-INF/neoforge.mods.toml it loads the mod's English lang file and client
// mixins, creates the mod's @Mod class with the mod's own event bus, then lets every mod register its payloads.
package net.neoforged.fml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class ModLoader {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern MIXIN_CONFIG = Pattern.compile("config\\s*=\\s*\"([^\"]+)\"");

    private ModLoader() {
    }

    public static void load() throws IOException, URISyntaxException, ReflectiveOperationException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<IEventBus> modBuses = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            String toml;
            try (InputStream stream = url.openStream()) {
                toml = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher modId = MOD_ID.matcher(toml);
            if (!modId.find()) {
                throw new IllegalStateException(url + " names no modId");
            }
            Component.loadLanguage(modId.group(1));
            Matcher mixinConfig = MIXIN_CONFIG.matcher(toml);
            while (mixinConfig.find()) {
                MenuScreens.addMixinConfig(mixinConfig.group(1));
            }
            IEventBus modBus = BusBuilder.builder().build();
            // Only a public constructor taking exactly one IEventBus is accepted here; FML also
            // accepts constructors taking a mod container or dist.
            modClass(Path.of(url.toURI()).getParent().getParent(), modId.group(1), loader).getConstructor(IEventBus.class).newInstance(modBus);
            modBuses.add(modBus);
        }
        NetworkRegistry.setup(modBuses.toArray(IEventBus[]::new));
    }

    private static Class<?> modClass(Path root, String modId, ClassLoader loader) throws IOException, ClassNotFoundException {
        // Scans every class file two folders above the toml, loading each without initialising it,
        // and the first @Mod with this id wins.
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                String name = root.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                Class<?> type = Class.forName(name, false, loader);
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) {
                    return type;
                }
            }
        }
        throw new ClassNotFoundException("No @Mod(\"" + modId + "\") under " + root);
    }
}
