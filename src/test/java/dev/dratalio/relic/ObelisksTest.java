/*
 * Exercises the obelisk altar and the obelisk locator in several dimensions by calling the server
 * game mode directly and capturing the messages each use produces. stand builds a five-block stone
 * floor with the altar and puts the player beside it. told keeps only the messages sent during one
 * action. Key facts are added to CodexTracker to set which obelisk keys count as found. Expected
 * messages are compared as whole styled components, so the numeral, counts, distance and direction
 * arguments are all checked.
 */
package dev.dratalio.relic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.Dratalio;
import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.client.CodexClient;
import dev.dratalio.codex.CodexTracker;
import dev.dratalio.example.Example;
import dev.dratalio.item.DratalioItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The obelisk altar hands out its planet's key; the locator points to the obelisks. */
class ObelisksTest {
    private static final BlockPos ALTAR = new BlockPos(2, 65, 0);
    private Example game;

    @BeforeEach
    void start() {
        game = new Example("Keeper", true);
        game.player.getInventory().setItem(0, ItemStack.EMPTY);
    }

    /** Stands the player at 0,65,0 of that dimension, with an altar two blocks east. */
    private ServerLevel stand(String dim) {
        // Any name other than overworld is looked up in the mod's namespace; an unknown name
        // yields a null level.
        ServerLevel level = dim.equals("overworld") ? game.server.overworld()
                : game.server.getLevel(ResourceKey.create(Registries.DIMENSION, Dratalio.id(dim)));
        // The floor runs from x -1 to 3 at y 64, under both the player and the altar.
        for (int x = -1; x <= 3; x++) level.setBlock(new BlockPos(x, 64, 0), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(ALTAR, DratalioBlocks.OBELISK_ALTAR.get().defaultBlockState(), 3);
        game.player.teleportTo(level, 0.5, 65, 0.5, 0, 0);
        game.tick(1);
        return level;
    }

    /** The messages the player gets while the action runs. */
    private List<Component> told(Runnable action) {
        int mark = game.player.messages().size();
        action.run();
        // copyOf fixes the slice, since a subList view would follow later changes to the message
        // list.
        return List.copyOf(game.player.messages().subList(mark, game.player.messages().size()));
    }

    private List<Component> useAltar(ServerLevel level) {
        // Passes whatever the main hand holds, so a held item goes into the click.
        return told(() -> game.player.gameMode.useItemOn(game.player, level, game.player.getMainHandItem(),
                InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(ALTAR), Direction.UP, ALTAR, false)));
    }

    private List<Component> useLocator() {
        return told(() -> game.player.gameMode.useItem(game.player, game.player.serverLevel(),
                game.player.getMainHandItem(), InteractionHand.MAIN_HAND));
    }

    private void remove(Item item) {
        Inventory inv = game.player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i).is(item)) inv.setItem(i, ItemStack.EMPTY);
    }

    private ItemStack key(int index) {
        // Indexes count from one, so key(1) is the first interdimensional key.
        return new ItemStack(DratalioItems.INTERDIMENSIONAL_KEYS.get(index - 1).get());
    }

    @Test
    void altarGivesItsPlanetsKeyOnceAndRemembersIt() {
        ServerLevel terra = stand("terra");
        game.client.renderFrame();
        List<Component> told = useAltar(terra);
        assertTrue(game.player.getInventory().contains(key(1)));
        assertEquals(List.of(
                Component.translatable("message.dratalio.altar.key", "I", 1, 9).withStyle(ChatFormatting.LIGHT_PURPLE),
                Component.translatable("message.dratalio.altar.first", 8).withStyle(ChatFormatting.GRAY)),
            told);
        // The key fact reaches both the server tracker and the client's copy.
        assertTrue(CodexTracker.data(game.player).facts().contains("item:dratalio:interdimensional_key_1"));
        assertTrue(CodexClient.facts().contains("item:dratalio:interdimensional_key_1"));

        // While the key is carried, the altar only answers carried.
        assertEquals(List.of(Component.translatable("message.dratalio.altar.carried", "I")), useAltar(terra));

        remove(key(1).getItem());
        // Once the key is gone, the altar gives it again with the again message.
        assertEquals(List.of(Component.translatable("message.dratalio.altar.again", "I")), useAltar(terra));
        assertTrue(game.player.getInventory().contains(key(1)));
    }

    @Test
    void altarRefusesWithoutObeliskOrWithQuantumKeyAndCountsTheNinth() {
        // The overworld altar has no obelisk, so it stays dormant.
        assertEquals(List.of(Component.translatable("message.dratalio.altar.dormant")), useAltar(stand("overworld")));

        ServerLevel cryos = stand("cryos");
        game.player.getInventory().add(new ItemStack(DratalioItems.QUANTUM_KEY.get()));
        // Carrying the quantum key blocks the altar, and key II is not given.
        assertEquals(List.of(Component.translatable("message.dratalio.altar.quantum")), useAltar(cryos));
        assertFalse(game.player.getInventory().contains(key(2)));

        remove(DratalioItems.QUANTUM_KEY.get());
        // Recording every key fact except the second makes this altar's key the ninth, so the
        // message counts 9 of 9 and the closing line is all instead of first.
        for (int i = 1; i <= 9; i++) if (i != 2) CodexTracker.data(game.player).add(Obelisks.keyFact(i));
        assertEquals(List.of(
                Component.translatable("message.dratalio.altar.key", "II", 9, 9).withStyle(ChatFormatting.LIGHT_PURPLE),
                Component.translatable("message.dratalio.altar.all").withStyle(ChatFormatting.GOLD)),
            useAltar(cryos));
    }

    @Test
    void locatorGivesBearingOnItsPlanetAndTheNearestMissingObeliskElsewhere() {
        stand("terra");
        ItemStack locator = new ItemStack(DratalioItems.OBELISK_LOCATOR.get());
        game.player.setItemInHand(InteractionHand.MAIN_HAND, locator);
        // Obelisk I stands at 240,-160: 288 blocks away, bearing 56 degrees (north-east).
        assertEquals(List.of(Component.translatable("message.dratalio.locator.here", "I", "288", 56L,
                Component.translatable("message.dratalio.dir.ne")).withStyle(ChatFormatting.AQUA)), useLocator());
        assertTrue(CodexTracker.data(game.player).facts().contains("obelisk:terra"));
        // The use puts the locator on cooldown.
        assertTrue(game.player.getCooldowns().isOnCooldown(locator.getItem()));

        game.tick(1);
        // The angle is read from the client after a tick, and a second reading seven ticks later
        // must equal it.
        float needle = ItemProperties.getProperty(locator, Dratalio.id("angle")).call(locator, game.client.level,
                game.client.player, 0);
        game.tick(7);
        assertEquals(needle, ItemProperties.getProperty(locator, Dratalio.id("angle")).call(locator, game.client.level,
                game.client.player, 0), "the needle holds on the obelisk instead of spinning");

        game.player.setGameMode(GameType.CREATIVE);
        stand("space_helios");
        for (int i = 1; i <= 3; i++) CodexTracker.data(game.player).add(Obelisks.keyFact(i));
        game.tick(20);
        assertEquals(List.of(Component.translatable("message.dratalio.locator.planet", "IV", "Aqualis", "Vesta",
                Component.translatable("message.dratalio.locator.ly", "47.3")).withStyle(ChatFormatting.AQUA)),
            useLocator());

        // With all nine keys recorded, the locator reports done.
        for (int i = 4; i <= 9; i++) CodexTracker.data(game.player).add(Obelisks.keyFact(i));
        game.tick(20);
        assertEquals(List.of(Component.translatable("message.dratalio.locator.done")
                .withStyle(ChatFormatting.LIGHT_PURPLE)), useLocator());
    }
}
