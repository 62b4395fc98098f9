/*
 * Client settings screen for the two config values. The constructor copies the current config into
 * fields, and the checkbox and text field update those fields as the user edits. Only the save
 * button writes them back through VillagerTradeCycler.saveConfig; cancel drops the edits by
 * returning to the parent screen. The widget-building and render methods compute the same centered
 * origin, so the widgets line up with the panel drawn behind them.
 */
package dev.tallenor.villagertradecycler.compat;

import dev.tallenor.villagertradecycler.VillagerTradeCycler;
import dev.tallenor.villagertradecycler.VillagerTradeCyclerConfig;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_4286;
import net.minecraft.class_437;
import net.minecraft.class_7919;

public final class VillagerTradeCyclerConfigScreen extends class_437 {
	private static final int CONTENT_WIDTH = 324;
	private static final int CONTENT_PADDING = 14;
	private static final int PANEL_BACKGROUND = 0x9A000000;
	private static final int PANEL_BORDER = 0xAA4E6A85;

	private final class_437 parent;
	private boolean opBypass;
	private int requestCooldownTicks;
	private class_342 cooldownInput;

	public VillagerTradeCyclerConfigScreen(class_437 parent) {
		super(class_2561.method_43471("screen.villagertradecycler.config.title"));
		this.parent = parent;

		// getConfig loads from disk if no config has been loaded yet.
		VillagerTradeCyclerConfig config = VillagerTradeCycler.getConfig();
		this.opBypass = config.opBypass;
		this.requestCooldownTicks = config.requestCooldownTicks;
	}

	@Override
	protected void method_25426() {
		// With a width of 400, contentX is 200 - 162 = 38; contentY sits 76 above the vertical
		// center.
		int contentX = field_22789 / 2 - CONTENT_WIDTH / 2;
		int contentY = field_22790 / 2 - 76;

		method_37063(class_4286.method_54787(
				class_2561.method_43471("screen.villagertradecycler.config.op_bypass"),
				field_22793
			)
			.method_54789(contentX + CONTENT_PADDING, contentY + 43)
			.method_54794(opBypass)
			.method_54793(class_7919.method_47407(class_2561.method_43471("screen.villagertradecycler.config.op_bypass.tooltip")))
			.method_54791((checkbox, value) -> opBypass = value)
			.method_54788());

		cooldownInput = method_37063(new class_342(
			field_22793,
			contentX + CONTENT_PADDING,
			contentY + 82,
			80,
			20,
			class_2561.method_43471("screen.villagertradecycler.config.request_cooldown_ticks")
		));
		cooldownInput.method_1852(Integer.toString(requestCooldownTicks));
		// Each edit passes through validateCooldown, which updates only the field, not the saved
		// config.
		cooldownInput.method_1863(this::validateCooldown);

		// The two 156-wide buttons span center-162 to center-6 and center+6 to center+162,
		// covering the 324 content width with a 12-pixel gap, just below the 109-high panel.
		method_37063(class_4185.method_46430(
				class_2561.method_43471("screen.villagertradecycler.config.save"),
				button -> saveAndClose()
			)
			.method_46434(field_22789 / 2 - 162, contentY + 119, 156, 20)
			.method_46431());

		method_37063(class_4185.method_46430(
				class_2561.method_43471("screen.villagertradecycler.config.cancel"),
				button -> method_25419()
			)
			.method_46434(field_22789 / 2 + 6, contentY + 119, 156, 20)
			.method_46431());
	}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
		int contentX = field_22789 / 2 - CONTENT_WIDTH / 2;
		int contentY = field_22790 / 2 - 76;
		// The panel is drawn before super so the widgets render on top of it; the labels are drawn
		// afterwards.
		fillPanel(graphics, contentX, contentY, CONTENT_WIDTH, 109);

		super.method_25394(graphics, mouseX, mouseY, delta);

		graphics.method_27535(field_22793, field_22785, contentX + CONTENT_PADDING, contentY + 10, 0xFFFFFF);
		graphics.method_27535(
			field_22793,
			class_2561.method_43471("screen.villagertradecycler.config.op_bypass"),
			contentX + CONTENT_PADDING,
			contentY + 30,
			0x77B2FF
		);
		graphics.method_27535(
			field_22793,
			class_2561.method_43471("screen.villagertradecycler.config.request_cooldown_ticks"),
			contentX + 104,
			contentY + 88,
			0xB8B8B8
		);
	}

	@Override
	public void method_25419() {
		// Goes back to the parent screen; nothing is saved along this path.
		if (field_22787 != null) {
			field_22787.method_1507(parent);
		}
	}

	private void saveAndClose() {
		VillagerTradeCycler.saveConfig(opBypass, requestCooldownTicks);
		method_25419();
	}

	// Invalid input falls back to the default cooldown
	private void validateCooldown(String raw) {
		try {
			// Examples: " 12 " gives 12, "500" gives 200, "-3" gives 0, and "abc" or "" gives 4.
			// The field's text is not rewritten, so it can differ from what will be saved.
			int value = Integer.parseInt(raw.trim());
			requestCooldownTicks = Math.max(
				VillagerTradeCyclerConfig.MIN_REQUEST_COOLDOWN_TICKS,
				Math.min(value, VillagerTradeCyclerConfig.MAX_REQUEST_COOLDOWN_TICKS)
			);
		} catch (NumberFormatException ignored) {
			requestCooldownTicks = VillagerTradeCyclerConfig.DEFAULT_REQUEST_COOLDOWN_TICKS;
		}
	}

	private static void fillPanel(class_332 graphics, int x, int y, int width, int height) {
		// Fills the whole rectangle, then draws four 1-pixel border strips along its edges.
		graphics.method_25294(x, y, x + width, y + height, PANEL_BACKGROUND);
		graphics.method_25294(x, y, x + width, y + 1, PANEL_BORDER);
		graphics.method_25294(x, y + height - 1, x + width, y + height, PANEL_BORDER);
		graphics.method_25294(x, y, x + 1, y + height, PANEL_BORDER);
		graphics.method_25294(x + width - 1, y, x + width, y + height, PANEL_BORDER);
	}
}
