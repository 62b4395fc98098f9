// Stand-in for Mod Menu's ModMenuApi: the "modmenu" entrypoint, asked for a mod's config screen.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    /**
     * Abstract here; Mod Menu supplies a default.
     */
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
