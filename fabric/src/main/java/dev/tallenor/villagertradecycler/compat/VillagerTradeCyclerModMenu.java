/*
 * Gives Mod Menu a factory that builds a VillagerTradeCyclerConfigScreen with the current screen
 * as its parent.
 */
package dev.tallenor.villagertradecycler.compat;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class VillagerTradeCyclerModMenu implements ModMenuApi {
	@Override
	public ConfigScreenFactory<?> getModConfigScreenFactory() {
		return VillagerTradeCyclerConfigScreen::new;
	}
}
