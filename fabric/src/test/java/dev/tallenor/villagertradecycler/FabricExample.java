/*
 * Starts the Fabric version of the mod in a test world and plays one session; the tests also use
 * it as their game driver. The constructor runs the "main" entrypoints, builds the server player
 * and the client, and only then runs the "client" entrypoints, so the client exists before client
 * code starts. Helpers spawn farmers, use them on both sides the way the game does, fire the
 * disconnect events, and open the Mod Menu config screen. Other helpers find, click and render
 * widgets on whatever screen the client shows. All helpers work through the shared server, player
 * and client fields.
 */
package dev.tallenor.villagertradecycler;

import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerData;

// The start: does the Fabric host's part on the stand-ins (server, client, entrypoints, events), then plays a session.
public final class FabricExample {
	/**
	 * The path is relative, so the file lands under the working directory. The tests read it back
	 * to check what the mod saved.
	 */
	static final Path CONFIG_FILE = Path.of("config", "villagertradecycler.json");
	final MinecraftServer server = new MinecraftServer();
	final ServerPlayer player;
	final Minecraft client;

	FabricExample() {
		FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
		player = new ServerPlayer(server.overworld(), "Steve");
		client = new Minecraft(player);
		FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
	}

	Villager spawnFarmer(int level) {
		var villager = EntityType.VILLAGER.create(server.overworld(), EntitySpawnReason.LOAD);
		villager.setVillagerData(new VillagerData("plains", "farmer", level));
		server.overworld().addFreshEntity(villager);
		return villager;
	}

	void use(Villager villager, InteractionHand hand) {
		// The client-side call lets client listeners note the villager, as the off-hand case in
		// the tests shows. Its result is ignored.
		UseEntityCallback.EVENT.invoker().interact(client.player, client.level, hand, villager, null);
		// The vanilla interaction, which opens the trade, runs only when every server listener
		// returns PASS. A listener that returns anything else stops it, just as in the game.
		if (UseEntityCallback.EVENT.invoker().interact(player, player.level(), hand, villager, null) == InteractionResult.PASS) {
			player.interactOn(villager, hand);
		}
	}

	void disconnect() {
		// The server event fires first and the client event second. The client's connection comes
		// from getConnection(), not from a field.
		ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
		ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.getConnection(), client);
	}

	Screen openConfigScreen() {
		// get(0) takes the first "modmenu" entrypoint and throws if the mod registered none.
		var modMenu = FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class).get(0);
		// The current screen is passed as the parent. The tests rely on Save and Cancel returning
		// to it.
		client.setScreen(modMenu.getModConfigScreenFactory().create(client.screen));
		return client.screen;
	}

	<T extends AbstractWidget> T widget(Class<T> type, int index) {
		// The index counts only children of the given type, in the screen's order. For example,
		// widget(Button.class, 1) on the config screen is its second button, which the tests use
		// as Cancel.
		return client.screen.children().stream().filter(type::isInstance).map(type::cast).toList().get(index);
	}

	void click(AbstractWidget widget) {
		// Clicking one pixel inside the top-left corner lands on the widget whatever its size.
		// Button 0 is the left mouse button.
		client.screen.mouseClicked(widget.getX() + 1, widget.getY() + 1, 0);
	}

	List<String> render(int mouseX, int mouseY) {
		var graphics = new GuiGraphicsExtractor();
		client.screen.extractRenderState(graphics, mouseX, mouseY, 0);
		// The result holds one text line per drawn element, such as sprites, tooltips and text.
		// The tests search it for these.
		return graphics.drawn;
	}

	public static void main(String[] args) throws IOException {
		var game = new FabricExample();
		var villager = game.spawnFarmer(1);
		game.use(villager, InteractionHand.MAIN_HAND);
		var cycleButton = game.widget(Button.class, 0);
		System.out.println("Trading screen, mouse over the cycle button:");
		game.render(cycleButton.getX(), cycleButton.getY()).forEach(line -> System.out.println("  " + line));

		game.click(cycleButton);
		// One tick is enough for an accepted press to change the offers, as the cooldown test
		// checks at tick 0.
		game.server.tick();
		System.out.println("After clicking the cycle button and one tick, the villager offers " + villager.getOffers());
		game.render(0, 0).stream().filter(line -> line.contains("->")).forEach(line -> System.out.println("  the screen shows " + line));

		// The trading screen is kept so the check after Save can tell whether the config screen
		// returned to it.
		var tradingScreen = game.client.screen;
		game.openConfigScreen();
		// The first checkbox is op bypass and the first button is Save. After these steps the
		// printed file shows opBypass true and a cooldown of 20.
		game.click(game.widget(Checkbox.class, 0));
		game.widget(EditBox.class, 0).setValue("20");
		game.click(game.widget(Button.class, 0));
		System.out.println("Config screen from Mod Menu: ticked op bypass, typed 20, clicked Save; back on the trading screen: " + (game.client.screen == tradingScreen));
		System.out.println(CONFIG_FILE.toAbsolutePath() + ":");
		System.out.println(Files.readString(CONFIG_FILE));
	}
}
