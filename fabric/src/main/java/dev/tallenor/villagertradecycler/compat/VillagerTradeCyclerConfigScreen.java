/*
 * Provides a screen for editing the op bypass flag and the request cooldown. The constructor
 * copies the current config into pending fields, and the checkbox and edit box write into those
 * fields. Validation of the cooldown text turns the save button on or off. Save passes the pending
 * values to saveConfig and returns to the parent screen; cancel returns without saving. The layout
 * is recomputed from the screen's centre on each init and render.
 */
package dev.tallenor.villagertradecycler.compat;

import dev.tallenor.villagertradecycler.VillagerTradeCycler;
import dev.tallenor.villagertradecycler.VillagerTradeCyclerConfig;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class VillagerTradeCyclerConfigScreen extends Screen {
	private static final int CONTENT_WIDTH = 324;
	private static final int HEADER_HEIGHT = 42;
	private static final int SETTINGS_HEIGHT = 112;
	private static final int BUTTON_WIDTH = 156;
	private static final int CONTENT_PADDING = 14;
	private static final int INPUT_WIDTH = 80;
	private static final int INPUT_HEIGHT = 20;
	private static final int TITLE_COLOR = 0xFFFFFF;
	private static final int VALUE_COLOR = 0xB8B8B8;
	private static final int SECTION_COLOR = 0x77B2FF;
	private static final int ERROR_COLOR = 0xFF5555;
	private static final int PANEL_BACKGROUND = 0x9A000000;
	private static final int PANEL_BORDER = 0xAA4E6A85;
	private static final int PANEL_DIVIDER = 0x99445D73;
	private static final Component TITLE = Component.translatable("screen.villagertradecycler.config.title");
	private static final Component SUBTITLE = Component.translatable("screen.villagertradecycler.config.subtitle");
	private final Screen parent;
	/**
	 * Pending values, written to the config only by saveAndClose.
	 */
	private boolean opBypass;
	private int requestCooldownTicks;
	/**
	 * Empty while the input is valid; the render step draws it only when it is not empty.
	 */
	private Component validationMessage = Component.empty();
	private EditBox cooldownTicksInput;
	private Button saveButton;

	public VillagerTradeCyclerConfigScreen(Screen parent) {
		super(TITLE);
		this.parent = parent;
		var config = VillagerTradeCycler.getConfig();
		this.opBypass = config.opBypass;
		this.requestCooldownTicks = config.requestCooldownTicks;
	}

	@Override
	protected void init() {
		// Example at 480 by 270: left is 240 - 162 = 78, top is 135 - 98 = 37, settingsTop is 37 +
		// 42 + 10 = 89, and the buttons sit at 89 + 112 + 12 = 213.
		var left = contentLeft();
		var top = contentTop();
		var settingsTop = top + HEADER_HEIGHT + 10;

		this.addRenderableWidget(Checkbox.builder(Component.translatable("screen.villagertradecycler.config.op_bypass"), this.font)
			.pos(left + CONTENT_PADDING, settingsTop + 26)
			.maxWidth(CONTENT_WIDTH - CONTENT_PADDING * 2)
			.selected(this.opBypass)
			.tooltip(Tooltip.create(Component.translatable("screen.villagertradecycler.config.op_bypass.tooltip")))
			.onValueChange((checkbox, value) -> this.opBypass = value)
			.build());

		this.cooldownTicksInput = this.addRenderableWidget(new EditBox(
			this.font,
			left + CONTENT_PADDING,
			settingsTop + 74,
			INPUT_WIDTH,
			INPUT_HEIGHT,
			Component.translatable("screen.villagertradecycler.config.request_cooldown_ticks")
		));
		// Three characters at most, so no value above 999 can be typed.
		this.cooldownTicksInput.setMaxLength(3);
		this.cooldownTicksInput.setValue(Integer.toString(this.requestCooldownTicks));
		// Runs on every edit, and updates requestCooldownTicks only when the text is valid.
		this.cooldownTicksInput.setResponder(this::validateCooldownInput);
		this.cooldownTicksInput.setTooltip(Tooltip.create(Component.translatable("screen.villagertradecycler.config.request_cooldown_ticks.tooltip", VillagerTradeCyclerConfig.MIN_REQUEST_COOLDOWN_TICKS, VillagerTradeCyclerConfig.MAX_REQUEST_COOLDOWN_TICKS)));

		var buttonY = settingsTop + SETTINGS_HEIGHT + 12;
		this.saveButton = this.addRenderableWidget(Button.builder(Component.translatable("screen.villagertradecycler.config.save"), button -> this.saveAndClose())
			.bounds(this.width / 2 - BUTTON_WIDTH - 6, buttonY, BUTTON_WIDTH, 20)
			.build());

		this.addRenderableWidget(Button.builder(Component.translatable("screen.villagertradecycler.config.cancel"), button -> this.onClose())
			.bounds(this.width / 2 + 6, buttonY, BUTTON_WIDTH, 20)
			.build());
		// The value was set before the responder was attached, so validation runs once here to
		// show any error and set the save button's initial state.
		this.validateCooldownInput(this.cooldownTicksInput.getValue());
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		// Background and panels are drawn before the widgets, and the labels after them, so each
		// layer sits on top of the one before.
		this.extractMenuBackground(graphics);
		this.extractPanels(graphics);

		super.extractRenderState(graphics, mouseX, mouseY, delta);

		var left = contentLeft();
		var top = contentTop();
		var settingsTop = top + HEADER_HEIGHT + 10;
		graphics.text(this.font, this.title, left + CONTENT_PADDING, top + 9, TITLE_COLOR);
		graphics.text(this.font, SUBTITLE, left + CONTENT_PADDING, top + 21, VALUE_COLOR);
		graphics.text(this.font, Component.translatable("screen.villagertradecycler.config.section.general"), left + CONTENT_PADDING, settingsTop + 10, SECTION_COLOR);
		graphics.text(this.font, Component.translatable("screen.villagertradecycler.config.section.cooldown"), left + CONTENT_PADDING, settingsTop + 58, SECTION_COLOR);
		graphics.text(this.font, Component.translatable("screen.villagertradecycler.config.request_cooldown_ticks"), left + CONTENT_PADDING + INPUT_WIDTH + 10, settingsTop + 80, VALUE_COLOR);
		graphics.text(this.font, Component.translatable("screen.villagertradecycler.config.request_cooldown_ticks.range", VillagerTradeCyclerConfig.MIN_REQUEST_COOLDOWN_TICKS, VillagerTradeCyclerConfig.MAX_REQUEST_COOLDOWN_TICKS), left + CONTENT_PADDING + INPUT_WIDTH + 10, settingsTop + 92, VALUE_COLOR);

		if (!this.validationMessage.getString().isEmpty()) {
			graphics.text(this.font, this.validationMessage, left + CONTENT_PADDING, settingsTop + 97, ERROR_COLOR);
		}
	}

	@Override
	public void onClose() {
		if (this.minecraft != null) {
			this.minecraft.setScreen(this.parent);
		}
	}

	private void saveAndClose() {
		VillagerTradeCycler.saveConfig(this.opBypass, this.requestCooldownTicks);
		this.onClose();
	}

	/**
	 * Trims, parses and range-checks the text: " 20 " parses to 20, while "abc" or an empty field
	 * is invalid. Invalid text keeps the last valid pending value but disables saving, so an
	 * out-of-range number is never saved.
	 */
	private void validateCooldownInput(String raw) {
		var trimmed = raw.trim();
		Integer parsedValue = null;
		if (!trimmed.isEmpty()) {
			try {
				parsedValue = Integer.parseInt(trimmed);
			} catch (NumberFormatException ignored) {
				parsedValue = null;
			}
		}

		var valid = parsedValue != null
			&& parsedValue >= VillagerTradeCyclerConfig.MIN_REQUEST_COOLDOWN_TICKS
			&& parsedValue <= VillagerTradeCyclerConfig.MAX_REQUEST_COOLDOWN_TICKS;
		if (valid) {
			this.requestCooldownTicks = parsedValue;
			this.validationMessage = Component.empty();
		} else {
			this.validationMessage = Component.translatable("screen.villagertradecycler.config.request_cooldown_ticks.invalid", VillagerTradeCyclerConfig.MIN_REQUEST_COOLDOWN_TICKS, VillagerTradeCyclerConfig.MAX_REQUEST_COOLDOWN_TICKS);
		}

		// Null during the first validation if it happens before init has created the button.
		if (this.saveButton != null) {
			this.saveButton.active = valid;
		}
	}

	private void extractPanels(GuiGraphicsExtractor graphics) {
		var left = contentLeft();
		var top = contentTop();
		var settingsTop = top + HEADER_HEIGHT + 10;

		extractPanel(graphics, left, top, CONTENT_WIDTH, HEADER_HEIGHT);
		extractPanel(graphics, left, settingsTop, CONTENT_WIDTH, SETTINGS_HEIGHT);

		// One-pixel divider at settingsTop + 52, between the general and cooldown sections.
		graphics.fill(left + CONTENT_PADDING, settingsTop + 52, left + CONTENT_WIDTH - CONTENT_PADDING, settingsTop + 53, PANEL_DIVIDER);
	}

	/**
	 * Fills the background, then draws four one-pixel border strips along its edges.
	 */
	private void extractPanel(GuiGraphicsExtractor graphics, int left, int top, int width, int height) {
		graphics.fill(left, top, left + width, top + height, PANEL_BACKGROUND);
		graphics.fill(left, top, left + width, top + 1, PANEL_BORDER);
		graphics.fill(left, top + height - 1, left + width, top + height, PANEL_BORDER);
		graphics.fill(left, top, left + 1, top + height, PANEL_BORDER);
		graphics.fill(left + width - 1, top, left + width, top + height, PANEL_BORDER);
	}

	private int contentLeft() {
		return this.width / 2 - CONTENT_WIDTH / 2;
	}

	private int contentTop() {
		// The header, gap, settings panel, gap and buttons stack to 42 + 10 + 112 + 12 + 20 = 196,
		// so starting 98 above centre centres the layout vertically.
		return this.height / 2 - 98;
	}
}
