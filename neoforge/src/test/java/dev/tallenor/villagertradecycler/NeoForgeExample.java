/*
 * Starts the NeoForge version of the mod in a test world and plays one session; the tests reuse it
 * as their game driver. ModLoader.load() does the mod loading before the server player and client
 * are built. The helpers post the NeoForge events the game would fire for using a villager and for
 * logging out. The cycle button is taken to be the first child of the current screen. Every helper
 * works through the shared server, player and client fields.
 */
package dev.tallenor.villagertradecycler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

// The start: does the NeoForge host's part on the stand-ins (server, client, mod loading, events), then plays a session.
public final class NeoForgeExample {
    /**
     * The path is relative to the working directory. The tests delete, write and read this file
     * directly.
     */
    static final Path CONFIG_FILE = Path.of("config", "villagertradecycler.json");
    final MinecraftServer server = new MinecraftServer();
    final ServerPlayer player;
    final Minecraft client;

    NeoForgeExample() throws Exception {
        // Loading happens before the player and client exist. There is no separate client
        // entrypoint step.
        ModLoader.load();
        player = new ServerPlayer(server.overworld(), "Alex");
        client = new Minecraft(player);
    }

    Villager spawnFarmer(int level) {
        Villager villager = EntityType.VILLAGER.create(server.overworld(), EntitySpawnReason.LOAD);
        villager.setVillagerData(new VillagerData("plains", "farmer", level));
        server.overworld().addFreshEntity(villager);
        return villager;
    }

    void use(Villager villager, InteractionHand hand) {
        // The event is posted for the client player first and then for the server player. This
        // lets listeners on each side act.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(client.player, hand, villager));
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, villager));
        // The vanilla interaction runs after both posts without looking at whether the events were
        // canceled.
        player.interactOn(villager, hand);
    }

    void logOut() {
        // Only the server side is told about the logout.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    Button cycleButton() {
        // This assumes the trading screen is showing with the cycle button as its first child. Any
        // other first child makes the cast throw.
        return (Button) client.screen.children().get(0);
    }

    void pressCycle() {
        // Clicking one pixel inside the top-left corner hits the button. Button 0 is the left
        // mouse button.
        client.screen.mouseClicked(cycleButton().getX() + 1, cycleButton().getY() + 1, 0);
    }

    List<String> render(int mouseX, int mouseY) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        client.screen.extractRenderState(graphics, mouseX, mouseY, 0);
        return graphics.drawn;
    }

    public static void main(String[] args) throws Exception {
        NeoForgeExample game = new NeoForgeExample();
        Villager villager = game.spawnFarmer(1);
        game.use(villager, InteractionHand.MAIN_HAND);
        System.out.println("Trading screen, mouse over the cycle button:");
        game.render(game.cycleButton().getX(), game.cycleButton().getY()).forEach(line -> System.out.println("  " + line));

        game.pressCycle();
        // One tick is enough for an accepted press to change the offers.
        game.server.tick();
        System.out.println("After clicking the cycle button and one tick, the villager offers " + villager.getOffers());
        game.render(0, 0).stream().filter(line -> line.contains("->")).forEach(line -> System.out.println("  the screen shows " + line));
        // Prints the config file that loading wrote.
        System.out.println(CONFIG_FILE.toAbsolutePath() + ":");
        System.out.println(Files.readString(CONFIG_FILE));
    }
}
