/*
 * JUnit tests for the NeoForge version, driven through NeoForgeExample. Each test deletes the
 * config file and builds a new game; no teardown runs. The tests check the reroll result and its
 * display, the lock rules with operator bypass, the server's refusal of untracked, distant or
 * non-trading villagers, the cooldown and its reset on logout, the button states, and config load,
 * save and clamping. rerolls() presses, then ticks past the default cooldown so the next call
 * starts clean.
 */
package dev.tallenor.villagertradecycler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.trading.MerchantOffers;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NeoForgeJobsTest {
    /**
     * The same text serves as tooltip and as the overlay message for a refused press.
     */
    private static final String LOCKED = "Trades are locked: this villager has been traded with";
    private NeoForgeExample game;

    @BeforeEach
    void startGame() throws Exception {
        // Only the config file is removed. Loading then writes the defaults that the config test
        // expects.
        Files.deleteIfExists(NeoForgeExample.CONFIG_FILE);
        game = new NeoForgeExample();
    }

    @Test
    void cycleGivesNewLevelOneOffersAndTheScreenShowsThem() {
        Villager villager = game.spawnFarmer(2);
        game.use(villager, InteractionHand.MAIN_HAND);
        // The offers are kept as text so a change in contents, not just a new object, is what the
        // check below proves.
        String oldOffers = villager.getOffers().toString();

        assertTrue(rerolls(villager));
        assertEquals(1, villager.getVillagerData().level());
        assertEquals(0, villager.getVillagerXp());
        assertFalse(oldOffers.equals(villager.getOffers().toString()));
        List<String> drawn = game.render(0, 0);
        assertTrue(drawn.stream().anyMatch(line -> line.contains("level 1, xp 0")));
        villager.getOffers().forEach(offer -> assertTrue(drawn.stream().anyMatch(line -> line.contains(offer + " (used 0)")), offer::toString));
    }

    @Test
    void villagerWithXpOrUsedTradeIsLockedUnlessAnOperatorMayBypass() throws Exception {
        Villager traded = game.spawnFarmer(1);
        traded.getOffers().get(0).increaseUses();
        Villager experienced = game.spawnFarmer(2);
        experienced.setVillagerXp(10);
        for (Villager villager : List.of(traded, experienced)) {
            game.use(villager, InteractionHand.MAIN_HAND);
            // The message is cleared so the check sees only the reply to this press.
            game.client.overlayMessage = null;
            assertFalse(rerolls(villager));
            assertEquals(LOCKED, game.client.overlayMessage.getString());
        }

        // The config is read during loading, so the game is rebuilt to pick up op bypass. Fresh
        // villagers are spawned because the earlier ones live on the old server.
        Files.writeString(NeoForgeExample.CONFIG_FILE, "{\"opBypass\": true, \"requestCooldownTicks\": 4}");
        game = new NeoForgeExample();
        Villager villager = game.spawnFarmer(2);
        villager.setVillagerXp(10);
        game.use(villager, InteractionHand.MAIN_HAND);
        assertFalse(rerolls(villager), "opBypass alone does not unlock");
        // Bypass applies only with both the config flag and COMMANDS_GAMEMASTER.
        game.player.permissions = new PermissionSet(Set.of(Permissions.COMMANDS_GAMEMASTER));
        assertTrue(rerolls(villager));
        assertEquals(0, villager.getVillagerXp());
        assertEquals(1, villager.getVillagerData().level());
    }

    @Test
    void serverIgnoresRequestsWithoutATrackedNearbyTradingVillager() {
        Villager villager = game.spawnFarmer(1);
        // An off-hand use leaves the villager untracked, so the server refuses the press.
        game.use(villager, InteractionHand.OFF_HAND);
        assertFalse(rerolls(villager), "used with the off hand");

        game.use(villager, InteractionHand.MAIN_HAND);
        // With the player at the origin, x 8.5 is refused and x 7.5 accepted.
        villager.snapTo(8.5, 0, 0, 0, 0);
        assertFalse(rerolls(villager), "more than 8 blocks away");
        villager.snapTo(7.5, 0, 0, 0, 0);
        villager.setTradingPlayer(null);
        assertFalse(rerolls(villager), "not trading with the player");
        villager.setTradingPlayer(game.player);
        assertTrue(rerolls(villager));

        // After logout the villager is no longer tracked, so the next press is refused.
        game.logOut();
        assertFalse(rerolls(villager), "logging out forgets the villager");
    }

    @Test
    void secondPressWithinTheCooldownIsIgnoredUntilLoggingOut() {
        Villager villager = game.spawnFarmer(1);
        game.use(villager, InteractionHand.MAIN_HAND);
        // With the default of 4, only the press at tick 0 of ticks 0 to 3 may reroll.
        for (int tick = 0; tick < VillagerTradeCyclerConfig.DEFAULT_REQUEST_COOLDOWN_TICKS; tick++) {
            assertEquals(tick == 0, pressAndTick(villager), "press at tick " + tick);
        }
        assertTrue(pressAndTick(villager), "accepted once the cooldown has passed");

        game.logOut();
        game.use(villager, InteractionHand.MAIN_HAND);
        // The previous press was one tick ago. Its acceptance here shows that logout cleared the
        // cooldown.
        assertTrue(pressAndTick(villager), "logging out forgets the cooldown");
    }

    @Test
    void buttonShowsWhetherItCanCycle() {
        Villager villager = game.spawnFarmer(1);
        game.use(villager, InteractionHand.MAIN_HAND);
        assertButton(true, "Cycle trades", "cycle", "cycle_highlighted");

        Villager traded = game.spawnFarmer(1);
        traded.getOffers().get(0).increaseUses();
        game.use(traded, InteractionHand.MAIN_HAND);
        assertButton(true, LOCKED, "cycle_locked", "cycle_locked_highlighted");

        // The test expects that after NetworkRegistry.setup() the client can no longer send the
        // payload, which disables the button.
        NetworkRegistry.setup();
        assertButton(false, "Trade cycling is not available on this server", "cycle_disabled", "cycle_disabled");
    }

    @Test
    void configWritesDefaultsReadsSavedValuesAndClamps() throws IOException {
        // The default file must match exactly: two-space indent and no trailing newline.
        assertEquals("{\n  \"opBypass\": false,\n  \"requestCooldownTicks\": 4\n}", Files.readString(NeoForgeExample.CONFIG_FILE));

        Files.writeString(NeoForgeExample.CONFIG_FILE, "{\"opBypass\": true, \"requestCooldownTicks\": 9}");
        // load() reads the file without rebuilding the game.
        VillagerTradeCyclerConfig config = VillagerTradeCyclerConfig.load();
        assertTrue(config.opBypass);
        assertEquals(9, config.requestCooldownTicks);

        config.requestCooldownTicks = 500;
        config.save();
        // Saving 500 loads back as 200, and saving -1 loads back as 0. The stored value therefore
        // stays within 0 to 200.
        assertEquals(200, VillagerTradeCyclerConfig.load().requestCooldownTicks);
        config.requestCooldownTicks = -1;
        config.save();
        assertEquals(0, VillagerTradeCyclerConfig.load().requestCooldownTicks);

        // A file cut off mid-value loads as all defaults.
        Files.writeString(NeoForgeExample.CONFIG_FILE, "{\"requestCooldownTicks\": ");
        config = VillagerTradeCyclerConfig.load();
        assertFalse(config.opBypass);
        assertEquals(VillagerTradeCyclerConfig.DEFAULT_REQUEST_COOLDOWN_TICKS, config.requestCooldownTicks);
    }

    private boolean pressAndTick(Villager villager) {
        MerchantOffers offers = villager.getOffers();
        game.pressCycle();
        game.server.tick();
        // Compared by identity: a reroll shows up as a new offers object.
        return villager.getOffers() != offers;
    }

    private boolean rerolls(Villager villager) {
        boolean rerolled = pressAndTick(villager);
        // One tick in pressAndTick plus four here makes five, which leaves the cooldown of 4
        // behind before the next call.
        for (int tick = 0; tick < VillagerTradeCyclerConfig.DEFAULT_REQUEST_COOLDOWN_TICKS; tick++) {
            game.server.tick();
        }
        return rerolled;
    }

    private void assertButton(boolean active, String tooltip, String texture, String hoveredTexture) {
        List<String> hovered = game.render(game.cycleButton().getX(), game.cycleButton().getY());
        assertEquals(active, game.cycleButton().active);
        assertTrue(hovered.contains("tooltip \"" + tooltip + "\""), hovered::toString);
        // Both textures are expected at the fixed position 322,41. They appear as "texture" lines
        // rather than "sprite" lines.
        assertTrue(hovered.contains("texture assets/villagertradecycler/textures/gui/sprites/widget/" + hoveredTexture + ".png at 322,41"), hovered::toString);
        List<String> away = game.render(0, 0);
        assertTrue(away.contains("texture assets/villagertradecycler/textures/gui/sprites/widget/" + texture + ".png at 322,41"), away::toString);
    }
}
