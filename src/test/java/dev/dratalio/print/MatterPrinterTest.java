/*
 * Exercises the matter printer inside a stone box, both through its client screen and through raw
 * PrinterActionPayload actions. Each test gets a fresh Example game with the hull, a jump
 * terminal, the printer and the player inside. One bus listener gathers the sounds played into a
 * static list, which start clears once setup is done. Screen buttons are clicked by their index in
 * the screen's child list. act sends an action straight to the server and returns the first new
 * chat message, so each refusal can be compared component for component. Inputs leave the
 * inventory when a job starts; a cancel gives them back, and breaking the block drops them.
 */
package dev.dratalio.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dratalio.Dratalio;
import dev.dratalio.DratalioSounds;
import dev.dratalio.block.DratalioBlocks;
import dev.dratalio.block.MatterPrinterBlockEntity;
import dev.dratalio.client.PrinterScreen;
import dev.dratalio.example.Example;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The matter printer aboard a sealed ship prints, repairs, cancels and hands over through its screen. */
class MatterPrinterTest {
    /**
     * Sits inside the hollow room, which runs from 1 to 3 on x and z and from 101 to 103 on y.
     */
    private static final BlockPos PRINTER = new BlockPos(3, 101, 3);
    /**
     * Static because the listener is registered once for the whole class and outlives each test's
     * game; start clears it so each test hears only its own sounds.
     */
    private static final List<SoundEvent> HEARD = new ArrayList<>();
    private Example game;
    private ServerLevel level;

    @BeforeAll
    static void listen() {
        // Records the sound of each positioned level sound event posted on the bus, wherever it
        // plays.
        NeoForge.EVENT_BUS.addListener((PlayLevelSoundEvent.AtPosition e) -> HEARD.add(e.getSound().value()));
    }

    /** A sealed 5x5x5 stone hull at 0,100,0 with its jump terminal, the printer and the player inside. */
    @BeforeEach
    void start() {
        game = new Example("Printer", true);
        level = game.server.overworld();
        for (int x = 0; x <= 4; x++) for (int y = 100; y <= 104; y++) for (int z = 0; z <= 4; z++) {
            // Only the six faces become stone, which leaves a 3x3x3 air room.
            if (x == 0 || x == 4 || y == 100 || y == 104 || z == 0 || z == 4)
                level.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 3);
        }
        level.setBlock(new BlockPos(1, 101, 1), DratalioBlocks.JUMP_TERMINAL.get().defaultBlockState(), 3);
        level.setBlock(PRINTER, DratalioBlocks.MATTER_PRINTER.get().defaultBlockState(), 3);
        game.player.getInventory().setItem(0, ItemStack.EMPTY);
        game.player.teleportTo(level, 2.5, 101, 2.5, 0, 0);
        game.tick(3);
        // Cleared after setup, so the sounds of placing blocks are not counted.
        HEARD.clear();
    }

    private static Item item(String path) {
        return BuiltInRegistries.ITEM.get(Dratalio.id(path));
    }

    private void give(String path, int count) {
        game.player.getInventory().add(new ItemStack(item(path), count));
    }

    private int count(String path) {
        return MatterPrinting.count(game.player.getInventory(), item(path));
    }

    private int slot(String path) {
        Inventory inv = game.player.getInventory();
        // Returns the first slot holding the item, or -1 if there is none; returned items may land
        // in a different slot from the one they left.
        for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i).is(item(path))) return i;
        return -1;
    }

    private MatterPrinterBlockEntity printer() {
        return (MatterPrinterBlockEntity) level.getBlockEntity(PRINTER);
    }

    private PrinterScreen open() {
        game.client.gameMode.useItemOn(game.client.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(PRINTER), Direction.WEST, PRINTER, false));
        game.tick(1);
        // Right-clicks the printer's west face from the client side; the assertion both checks the
        // opened screen and returns it.
        return assertInstanceOf(PrinterScreen.class, game.client.screen);
    }

    private void click(PrinterScreen screen, int button) {
        // Index 0 and 1 are the first two entries in children(); a non-Button entry there throws
        // ClassCastException.
        Button b = (Button) screen.children().get(button);
        // Clicks one pixel inside the button's top-left corner with the left mouse button (0).
        assertTrue(screen.mouseClicked(b.getX() + 1, b.getY() + 1, 0), "button " + button + " takes the click");
        game.tick(1);
    }

    private Component act(String action, String arg) {
        // Taking the count first makes the result the first message caused by this action, or null
        // if it caused none.
        int mark = game.player.messages().size();
        PacketDistributor.sendToServer(new PrinterActionPayload(PRINTER, action, arg));
        return game.player.messages().size() > mark ? game.player.messages().get(mark) : null;
    }

    @Test
    void printsTheSelectedBlueprintAndHandsItOverWhenDone() {
        give("arceniel_shard", 3);
        give("feramium_ingot", 2);
        give("quasi_shard", 1);
        PrinterScreen screen = open();
        assertTrue(game.client.renderFrame().drawnText().contains(Component.translatable("printer.dratalio.online").getString()));

        // Button 0 starts the selected blueprint, and every input is taken from the inventory at
        // once.
        click(screen, 0);
        assertEquals(0, count("arceniel_shard") + count("feramium_ingot") + count("quasi_shard"));
        assertTrue(HEARD.contains(DratalioSounds.PRINTER_START.get()));
        // The printing status names the job; its progress figures come after the name.
        Component pickaxe = new ItemStack(item("arceniel_pickaxe")).getHoverName();
        String printing = Component.translatable("printer.dratalio.printing", pickaxe, 0, 0).getString();
        // The cut falls at the end of the item name, because the live progress figures will not be
        // 0 and 0.
        String named = printing.substring(0, printing.indexOf(pickaxe.getString()) + pickaxe.getString().length());
        assertTrue(game.client.renderFrame().drawnText().stream().anyMatch(s -> s.startsWith(named)));

        // Ticking exactly the recipe's duration must be enough for the job to finish.
        game.tick(PrintRecipes.byId("arceniel_pickaxe").ticks());
        assertTrue(HEARD.contains(DratalioSounds.PRINTER_DONE.get()), "the scheduled tick wakes the printer when done");
        assertTrue(game.client.renderFrame().drawnText().contains(Component.translatable("printer.dratalio.done", pickaxe).getString()));

        // Once the job is done, the same button hands the result over and leaves the printer free.
        click(screen, 0);
        assertEquals(1, count("arceniel_pickaxe"));
        assertFalse(printer().busy());
    }

    @Test
    void aCancelledJobsLeftoverTickDoesNotFinishTheNextJobTwice() {
        give("feramium_plate_1", 9);
        act("print", "feramium_plate_2");
        act("cancel", "");
        game.tick(1);
        // The restarted job begins a tick after the cancelled one, so any scheduled tick left at
        // the old end time comes due one tick before the new end; ticking the duration plus one
        // lets both fire.
        act("print", "feramium_plate_2");
        game.tick(PrintRecipes.byId("feramium_plate_2").ticks() + 1);
        assertEquals(1, HEARD.stream().filter(DratalioSounds.PRINTER_DONE.get()::equals).count());
    }

    @Test
    void repairsCancelsAndDropsWhatItHoldsWhenBroken() {
        ItemStack pickaxe = new ItemStack(item("arceniel_pickaxe"));
        // Integer division comes first: for a max damage of 1001 this gives 2 * 250 = 500, not
        // half of 1001.
        int damage = 2 * (pickaxe.getMaxDamage() / 4);
        pickaxe.setDamageValue(damage);
        game.player.getInventory().setItem(5, pickaxe);
        give("arceniel_shard", 2);
        PrinterScreen screen = open();

        // Repair moves the tool out of slot 5 and takes both shards.
        act("repair", "5");
        assertTrue(game.player.getInventory().getItem(5).isEmpty());
        assertEquals(0, count("arceniel_shard"));
        game.tick(1);
        // Button 1 cancels: the shards come back, and the pickaxe returns with its damage
        // unchanged.
        click(screen, 1);
        assertEquals(2, count("arceniel_shard"));
        assertEquals(damage, game.player.getInventory().getItem(slot("arceniel_pickaxe")).getDamageValue());

        // The repair restarts from whichever slot the pickaxe landed in; two units of repair time
        // restore it fully and use up the shards.
        act("repair", String.valueOf(slot("arceniel_pickaxe")));
        game.tick(2 * Repairs.TICKS_PER_UNIT);
        act("collect", "");
        assertEquals(0, game.player.getInventory().getItem(slot("arceniel_pickaxe")).getDamageValue());
        assertEquals(0, count("arceniel_shard"));

        give("arceniel_shard", 3);
        give("feramium_ingot", 2);
        give("quasi_shard", 1);
        act("print", "arceniel_pickaxe");
        // The block breaks while a print is running; its drops within two blocks are summed by
        // item path, so a split stack still counts once.
        game.player.gameMode.destroyBlock(PRINTER);
        Map<String, Integer> dropped = new TreeMap<>();
        for (ItemEntity e : level.getEntitiesOfClass(ItemEntity.class, new AABB(PRINTER).inflate(2))) {
            dropped.merge(BuiltInRegistries.ITEM.getKey(e.getItem().getItem()).getPath(), e.getItem().getCount(), Integer::sum);
        }
        assertEquals(3, dropped.get("arceniel_shard"));
        assertEquals(2, dropped.get("feramium_ingot"));
        assertEquals(1, dropped.get("quasi_shard"));
    }

    @Test
    void refusesWhenMissingBusyUnrepairableFullOrOffline() {
        open();
        give("arceniel_shard", 3);
        // The refusal names the ingot and takes nothing, as the unchanged shard count shows.
        assertEquals(Component.translatable("message.dratalio.printer.missing",
                new ItemStack(item("feramium_ingot")).getHoverName()).withStyle(ChatFormatting.RED), act("print", "arceniel_pickaxe"));
        assertEquals(3, count("arceniel_shard"));
        game.player.getInventory().setItem(6, new ItemStack(item("arceniel_pickaxe")));
        // A fresh, undamaged pickaxe is refused for repair.
        assertEquals(Component.translatable("message.dratalio.printer.not_repairable").withStyle(ChatFormatting.RED),
            act("repair", "6"));

        give("feramium_plate_1", 9);
        act("print", "feramium_plate_2");
        // The busy reply has no red styling, unlike the other refusals.
        assertEquals(Component.translatable("message.dratalio.printer.busy"), act("print", "feramium_plate_2"));
        game.tick(PrintRecipes.byId("feramium_plate_2").ticks());
        Inventory inv = game.player.getInventory();
        // Every empty main slot and the offhand get a full stack of stone, so the finished plate
        // has nowhere to go.
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) if (inv.getItem(i).isEmpty()) inv.setItem(i, new ItemStack(Blocks.STONE, 64));
        inv.offhand.set(0, new ItemStack(Blocks.STONE, 64));
        assertEquals(Component.translatable("message.dratalio.printer.full").withStyle(ChatFormatting.RED), act("collect", ""));
        // A refused collect leaves the job in the printer.
        assertTrue(printer().busy());
        // Emptying slot 35 opens exactly one place for the plate.
        inv.setItem(35, ItemStack.EMPTY);
        act("collect", "");
        assertEquals(1, count("feramium_plate_2"));

        // Opening one roof block breaks the enclosure, and after 25 ticks the printer answers
        // offline.
        level.setBlock(new BlockPos(2, 104, 2), Blocks.AIR.defaultBlockState(), 3);
        game.tick(25);
        assertEquals(Component.translatable("message.dratalio.printer.offline").withStyle(ChatFormatting.RED),
            act("print", "feramium_plate_2"));
    }
}
