/*
 * JUnit tests for the Fabric version, driven through FabricExample. Each test starts from an
 * emptied config directory and a newly built game, and ends by firing the disconnect events. The
 * tests cover the reroll result and its display, the lock rules and operator bypass, the server's
 * checks on each request, the cooldown, the cycle button's states, the reset on disconnect, config
 * file parsing, and the Mod Menu screen. Most of them measure a reroll with rerolls(), which ticks
 * the server past the default cooldown so that calls in a row do not block each other.
 */
package dev.tallenor.villagertradecycler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tallenor.villagertradecycler.network.RerollTradesPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.npc.villager.Villager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FabricJobsTest {
	/**
	 * The same text is expected both as the button tooltip and as the overlay message sent back
	 * for a refused press.
	 */
	private static final String LOCKED = "Trades are locked: this villager has been traded with";
	private FabricExample game;

	@BeforeEach
	void startGame() throws IOException {
		// The config is deleted before the game is built so the initializer finds no file and
		// writes the defaults. The config test checks this right at the start.
		deleteConfigDir();
		game = new FabricExample();
	}

	@AfterEach
	void endSession() {
		// Disconnecting clears per-session state that would otherwise carry into the next test.
		// That state includes the client's remembered villager (a static getter) and the server's
		// cooldown.
		game.disconnect();
	}

	@Test
	void cycleGivesNewLevelOneOffersAndTheScreenShowsThem() {
		var villager = game.spawnFarmer(2);
		game.use(villager, InteractionHand.MAIN_HAND);
		// The offers are kept as text so the check below proves their contents changed, not just
		// that a new list object appeared.
		var oldOffers = villager.getOffers().toString();

		assertTrue(rerolls(villager, this::pressCycle));
		assertEquals(1, villager.getVillagerData().level());
		assertEquals(0, villager.getVillagerXp());
		assertFalse(oldOffers.equals(villager.getOffers().toString()));
		var drawn = game.render(0, 0);
		assertTrue(drawn.stream().anyMatch(line -> line.contains("level 1, xp 0")));
		villager.getOffers().forEach(offer -> assertTrue(drawn.stream().anyMatch(line -> line.contains(offer + " (used 0)")), offer::toString));
	}

	@Test
	void villagerWithXpOrUsedTradeIsLockedUnlessAnOperatorMayBypass() {
		var traded = game.spawnFarmer(1);
		// A single use of the first offer is enough to lock the villager.
		traded.getOffers().get(0).increaseUses();
		var experienced = game.spawnFarmer(2);
		// Experience alone also locks the villager, even with no offer used.
		experienced.setVillagerXp(10);
		for (var villager : List.of(traded, experienced)) {
			game.use(villager, InteractionHand.MAIN_HAND);
			assertTrue(game.render(hoverX(), hoverY()).contains("tooltip \"" + LOCKED + "\""));
			// The message is cleared so the check below sees only the reply to this press.
			game.client.overlayMessage = null;
			assertFalse(rerolls(villager, this::pressCycle));
			assertEquals(LOCKED, game.client.overlayMessage.getString());
		}

		// Saving through the mod turns on op bypass without rewriting the file by hand.
		VillagerTradeCycler.saveConfig(true, VillagerTradeCyclerConfig.DEFAULT_REQUEST_COOLDOWN_TICKS);
		assertFalse(rerolls(experienced, this::pressCycle), "opBypass alone does not unlock");
		// Bypass works only when the config allows it and the player also has COMMANDS_GAMEMASTER.
		// The reroll then resets the villager to xp 0 and level 1.
		game.player.permissions = new PermissionSet(Set.of(Permissions.COMMANDS_GAMEMASTER));
		assertTrue(rerolls(experienced, this::pressCycle));
		assertEquals(0, experienced.getVillagerXp());
		assertEquals(1, experienced.getVillagerData().level());
	}

	@Test
	void serverIgnoresRequestsThatDoNotMatchTheOpenTrade() {
		var villager = game.spawnFarmer(1);
		var other = game.spawnFarmer(1);
		game.use(villager, InteractionHand.MAIN_HAND);
		var containerId = game.client.player.containerMenu.containerId;

		// The container id is off by one, so the server must refuse it even though the villager is
		// correct.
		assertFalse(rerolls(villager, () -> ClientPlayNetworking.send(new RerollTradesPayload(containerId + 1, villager.getId()))));
		// The container id is correct, but the villager is not the one being traded with.
		assertFalse(rerolls(other, () -> ClientPlayNetworking.send(new RerollTradesPayload(containerId, other.getId()))));
		// With the player at the origin, x 8.5 is refused and x 7.5 accepted. This puts the
		// distance limit between the two.
		villager.snapTo(8.5, 0, 0, 0, 0);
		assertFalse(rerolls(villager, this::pressCycle), "more than 8 blocks away");
		villager.snapTo(7.5, 0, 0, 0, 0);
		// Clearing the trading player must be enough to refuse the request. Restoring it shows
		// that every other check passes.
		villager.setTradingPlayer(null);
		assertFalse(rerolls(villager, this::pressCycle), "not trading with the player");
		villager.setTradingPlayer(game.player);
		assertTrue(rerolls(villager, this::pressCycle));
	}

	@Test
	void secondPressWithinTheCooldownIsIgnored() {
		var villager = game.spawnFarmer(1);
		game.use(villager, InteractionHand.MAIN_HAND);
		var cooldown = VillagerTradeCyclerConfig.DEFAULT_REQUEST_COOLDOWN_TICKS;
		// With the default cooldown of 4, the presses at ticks 0, 1, 2 and 3 are tried. Only the
		// press at tick 0 may replace the offers.
		for (var tick = 0; tick < cooldown; tick++) {
			var offers = villager.getOffers();
			pressCycle();
			game.server.tick();
			assertEquals(tick == 0, villager.getOffers() != offers, "press at tick " + tick);
		}
		// By this point four ticks have passed since the accepted press, so this press is
		// accepted.
		assertTrue(rerolls(villager, this::pressCycle), "accepted once the cooldown has passed");

		// With a cooldown of 0, presses on two ticks in a row are both accepted.
		VillagerTradeCycler.saveConfig(false, 0);
		var offers = villager.getOffers();
		pressCycle();
		game.server.tick();
		assertNotSame(offers, villager.getOffers());
		offers = villager.getOffers();
		pressCycle();
		game.server.tick();
		assertNotSame(offers, villager.getOffers(), "a cooldown of 0 never blocks");
	}

	@Test
	void buttonShowsWhetherItCanCycle() {
		var villager = game.spawnFarmer(1);
		// An off-hand use leaves the client with no villager, so the button is disabled and asks
		// for another use.
		game.use(villager, InteractionHand.OFF_HAND);
		assertButton(false, "No villager to cycle: use the villager again", "cycle_disabled", "cycle_disabled");

		game.use(villager, InteractionHand.MAIN_HAND);
		assertButton(true, "Cycle trades", "cycle", "cycle_highlighted");

		var traded = game.spawnFarmer(1);
		traded.getOffers().get(0).increaseUses();
		game.use(traded, InteractionHand.MAIN_HAND);
		// A locked villager keeps the button active, showing the locked sprite, so a press can
		// bring back the message.
		assertButton(true, LOCKED, "cycle_locked", "cycle_locked_highlighted");

		var fresh = game.spawnFarmer(1);
		game.use(fresh, InteractionHand.MAIN_HAND);
		// Without a server receiver the client cannot send the payload. The button turns off, and
		// a press changes nothing.
		ServerPlayNetworking.unregisterGlobalReceiver(RerollTradesPayload.TYPE.id());
		assertButton(false, "Trade cycling is not available on this server", "cycle_disabled", "cycle_disabled");
		assertFalse(rerolls(fresh, this::pressCycle));
	}

	@Test
	void disconnectForgetsTheVillagerAndTheCooldown() {
		var villager = game.spawnFarmer(1);
		game.use(villager, InteractionHand.MAIN_HAND);
		var offers = villager.getOffers();
		pressCycle();
		game.server.tick();
		assertNotSame(offers, villager.getOffers());

		game.disconnect();
		// -1 means the client remembers no villager.
		assertEquals(-1, VillagerTradeCyclerClient.getLastInteractedVillagerId());
		// The accepted press was only one tick earlier, well inside the cooldown of 4. The next
		// reroll therefore proves the server dropped the cooldown on disconnect.
		game.use(villager, InteractionHand.MAIN_HAND);
		offers = villager.getOffers();
		pressCycle();
		game.server.tick();
		assertNotSame(offers, villager.getOffers(), "the cooldown was forgotten");

		game.disconnect();
		var containerId = game.client.player.containerMenu.containerId;
		// A hand-built request after disconnect is refused even with the right container id and
		// villager, because the server no longer tracks them.
		assertFalse(rerolls(villager, () -> ClientPlayNetworking.send(new RerollTradesPayload(containerId, villager.getId()))));
	}

	@Test
	void configFileIsWrittenReadClampedAndRestored() throws IOException {
		// Each new FabricExample runs the entrypoints again, and this reloads the file. The game
		// it builds is not needed.
		assertConfigFile(false, 4);

		// The value 500 is clamped to 200 and rewritten in canonical form, and opBypass is read as
		// written.
		Files.writeString(FabricExample.CONFIG_FILE, "{\"opBypass\": true, \"requestCooldownTicks\": 500}");
		new FabricExample();
		assertConfigFile(true, 200);

		// An empty file falls back to the defaults, which are written back.
		Files.writeString(FabricExample.CONFIG_FILE, "");
		new FabricExample();
		assertConfigFile(false, 4);

		// A file cut off mid-value also falls back to the defaults. Its broken text must survive
		// in a backup whose name matches the pattern below.
		Files.writeString(FabricExample.CONFIG_FILE, "{\"requestCooldownTicks\": ");
		new FabricExample();
		assertConfigFile(false, 4);
		try (Stream<Path> files = Files.list(FabricExample.CONFIG_FILE.getParent())) {
			var backup = files.filter(file -> file.getFileName().toString().matches("villagertradecycler\\.broken-\\d{8}-\\d{6}\\.json")).findFirst().orElseThrow();
			assertEquals("{\"requestCooldownTicks\": ", Files.readString(backup));
		}
	}

	@Test
	void configScreenFromModMenuSavesValidValuesAndCancels() throws IOException {
		game.use(game.spawnFarmer(1), InteractionHand.MAIN_HAND);
		var tradingScreen = game.client.screen;
		game.openConfigScreen();
		// The screen starts from the defaults: box unticked and cooldown 4.
		assertFalse(game.widget(Checkbox.class, 0).selected());
		assertEquals("4", game.widget(EditBox.class, 0).getValue());
		game.click(game.widget(Checkbox.class, 0));
		game.widget(EditBox.class, 0).setValue("20");
		// Save writes the file and returns to the trading screen.
		game.click(game.widget(Button.class, 0));
		assertSame(tradingScreen, game.client.screen);
		assertConfigFile(true, 20);

		game.openConfigScreen();
		assertTrue(game.widget(Checkbox.class, 0).selected());
		// Each input is empty, not a number, above 200, or negative. Each one must show the hint
		// and leave Save inactive. Clicking it does nothing, so the config screen stays open for
		// the next input.
		for (var input : List.of("", "x1", "201", "-1")) {
			game.widget(EditBox.class, 0).setValue(input);
			assertTrue(game.render(0, 0).stream().anyMatch(line -> line.contains("Enter a whole number from 0 to 200")), input);
			game.click(game.widget(Button.class, 0));
			assertFalse(game.widget(Button.class, 0).active, input);
		}
		game.widget(EditBox.class, 0).setValue("7");
		// The second button cancels. The typed 7 is dropped and the file keeps 20.
		game.click(game.widget(Button.class, 1));
		assertSame(tradingScreen, game.client.screen);
		assertConfigFile(true, 20);
	}

	private void pressCycle() {
		game.click(game.widget(Button.class, 0));
	}

	private boolean rerolls(Villager villager, Runnable request) {
		// The check below compares by identity, so a reroll counts only when the villager gets a
		// new offers object.
		var offers = villager.getOffers();
		request.run();
		// With the default of 4, the loop ticks five times (0 to 4 inclusive). A following call
		// then starts past the cooldown.
		for (var tick = 0; tick <= VillagerTradeCyclerConfig.DEFAULT_REQUEST_COOLDOWN_TICKS; tick++) {
			game.server.tick();
		}
		return villager.getOffers() != offers;
	}

	private int hoverX() {
		return game.widget(Button.class, 0).getX();
	}

	private int hoverY() {
		return game.widget(Button.class, 0).getY();
	}

	private void assertButton(boolean active, String tooltip, String sprite, String hoveredSprite) {
		var hovered = game.render(hoverX(), hoverY());
		assertEquals(active, game.widget(Button.class, 0).active);
		assertTrue(hovered.contains("tooltip \"" + tooltip + "\""), hovered::toString);
		// The mouse sits on the button's top-left corner, so the hovered sprite variant is
		// expected. A render at 0,0 is away from the button.
		assertTrue(hovered.stream().anyMatch(line -> line.startsWith("sprite assets/villagertradecycler/textures/gui/sprites/widget/" + hoveredSprite + ".png at")), hovered::toString);
		var away = game.render(0, 0);
		assertTrue(away.stream().anyMatch(line -> line.startsWith("sprite assets/villagertradecycler/textures/gui/sprites/widget/" + sprite + ".png at")), away::toString);
	}

	private static void assertConfigFile(boolean opBypass, int requestCooldownTicks) throws IOException {
		// The file must match exactly: two-space indent and no trailing newline.
		var expected = "{\n  \"opBypass\": " + opBypass + ",\n  \"requestCooldownTicks\": " + requestCooldownTicks + "\n}";
		assertEquals(expected, Files.readString(FabricExample.CONFIG_FILE));
	}

	/**
	 * Only the files directly inside the config directory are deleted. The directory itself stays.
	 */
	private static void deleteConfigDir() throws IOException {
		var dir = FabricExample.CONFIG_FILE.getParent();
		if (Files.isDirectory(dir)) {
			try (Stream<Path> files = Files.list(dir)) {
				for (var file : files.toList()) {
					Files.delete(file);
				}
			}
		}
	}
}
