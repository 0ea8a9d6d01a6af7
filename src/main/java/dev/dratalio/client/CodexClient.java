/*
 * Keeps the client's copy of the unlocked codex facts and turns fact syncs into discovery toasts.
 * receive compares the incoming set with the cached one to find entries that have just become
 * unlocked, then replaces the cache. It toasts those entries at once, or queues them while a jump
 * or wake effect runs or an earlier batch is still waiting. The tick handler flushes that queue
 * once both effects have ended, and it also opens the codex on the key press. Logging out clears
 * both the cache and the queue, so the next server's sync starts from nothing.
 */
package dev.dratalio.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.dratalio.codex.CodexEntries;
import dev.dratalio.codex.CodexSyncPayload;
import dev.dratalio.space.Planets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Client codex state: the unlocked-fact cache, the codex open key, and the
 * toasts for new discoveries. Discoveries made while a jump or wake effect is
 * running are queued and announced at the first free tick; past three at once,
 * the first two are named and the rest gather into one "more" toast.
 */
public final class CodexClient {
    /**
     * Bound to J by default. It is registered on the mod bus by ModEvents and polled every tick by
     * GameEvents.
     */
    public static final KeyMapping OPEN_KEY = new KeyMapping(
            "key.dratalio.codex", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_J, "key.categories.dratalio");

    /**
     * An immutable set that is replaced as a whole on each sync rather than changed in place, so
     * callers of facts() hold a stable snapshot.
     */
    private static Set<String> facts = Set.of();
    /**
     * Newly unlocked entries held back while an effect is running, kept in arrival order across
     * several syncs.
     */
    private static final List<CodexEntries.Entry> PENDING = new ArrayList<>();

    private CodexClient() {
    }

    public static Set<String> facts() {
        return facts;
    }

    public static boolean isUnlocked(CodexEntries.Entry entry) {
        return entry.unlocked(facts);
    }

    public static void open() {
        Minecraft.getInstance().setScreen(new CodexScreen(null));
    }

    public static void open(String entryId) {
        Minecraft.getInstance().setScreen(new CodexScreen(entryId));
    }

    /**
     * An initial sync only seeds the cache and shows no toasts. Later syncs toast any entry whose
     * unlock rule fails on the old set but passes on the new one. For example, going from {a} to
     * {a, b} makes an entry needing b fresh.
     */
    public static void receive(CodexSyncPayload payload) {
        Set<String> next = Set.copyOf(payload.facts());
        if (!payload.initial()) {
            List<CodexEntries.Entry> fresh = new ArrayList<>();
            for (CodexEntries.Entry e : CodexEntries.all()) {
                if (!e.unlocked(facts) && e.unlocked(next)) {
                    fresh.add(e);
                }
            }
            // A non-empty queue also diverts new entries even when no effect is running, so they
            // never appear ahead of older ones.
            if (JumpEffect.active() || WakeEffect.active() || !PENDING.isEmpty()) {
                PENDING.addAll(fresh); // stay in order behind anything already waiting
            } else {
                announce(fresh);
            }
        }
        // Assigned last because the comparison above must still see the old set.
        facts = next;
    }

    /** Pop toasts for freshly unlocked entries — call only when no effect is running. */
    private static void announce(List<CodexEntries.Entry> fresh) {
        ToastComponent toasts = Minecraft.getInstance().getToasts();
        for (int i = 0; i < fresh.size(); i++) {
            CodexEntries.Entry e = fresh.get(i);
            // With five fresh entries, indices 0 and 1 get their own toasts, and at index 2 one
            // "more" toast reports 3 and the loop stops. With exactly three entries, all three are
            // named.
            if (i == 2 && fresh.size() > 3) {
                toasts.addToast(new CodexToast(new ItemStack(Items.BOOK),
                        Component.translatable("codex.dratalio.toast.more", fresh.size() - 2)));
                break;
            }
            toasts.addToast(new CodexToast(icon(e.icon()), title(e)));
        }
    }

    /**
     * Planet and system titles come from display names, and an unknown ref falls back to the raw
     * ref text. Other kinds use the entry's translation key plus ".title".
     */
    public static Component title(CodexEntries.Entry e) {
        return switch (e.kind()) {
            case PLANET -> Planets.byId(e.ref())
                    .<Component>map(p -> Component.literal(p.displayName()))
                    .orElse(Component.literal(e.ref()));
            case SYSTEM -> Planets.systemById(e.ref())
                    .<Component>map(s -> Component.translatable(
                            "codex.dratalio.system_title", s.displayName()))
                    .orElse(Component.literal(e.ref()));
            default -> Component.translatable(e.key() + ".title");
        };
    }

    /**
     * A string that does not parse, or an id the item registry resolves to air, shows a barrier
     * icon instead of an empty stack.
     */
    public static ItemStack icon(String itemId) {
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        Item item = id == null ? Items.AIR : BuiltInRegistries.ITEM.get(id);
        return new ItemStack(item == Items.AIR ? Items.BARRIER : item);
    }

    @EventBusSubscriber(modid = "dratalio", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModEvents {
        private ModEvents() {
        }

        @SubscribeEvent
        public static void registerKeys(RegisterKeyMappingsEvent event) {
            event.register(OPEN_KEY);
        }
    }

    @EventBusSubscriber(modid = "dratalio", value = Dist.CLIENT)
    public static final class GameEvents {
        private GameEvents() {
        }

        @SubscribeEvent
        public static void onTick(ClientTickEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            // Draining consumeClick handles every press queued since the last tick. Presses made
            // with no player or while any screen is open are used up and ignored.
            while (OPEN_KEY.consumeClick()) {
                // Only from the game itself — never on top of another screen.
                if (mc.player != null && mc.screen == null) {
                    open();
                }
            }
            // The whole queue is announced as one batch, so the "more" grouping applies across
            // every sync that was held back.
            if (!PENDING.isEmpty() && !JumpEffect.active() && !WakeEffect.active()) {
                announce(List.copyOf(PENDING));
                PENDING.clear();
            }
        }

        @SubscribeEvent
        public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
            // Clearing the cache makes the next server's initial sync the baseline for new toasts,
            // and clearing the queue stops discoveries from the old connection appearing later.
            facts = Set.of();
            PENDING.clear();
        }
    }
}
