// Stand-in for net.minecraft.client.gui.components.toasts.ToastComponent (Minecraft 1.21.1): keeps the toasts added;
// each frame renders them with their age and drops those that ask to hide.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class ToastComponent {
    private final Minecraft minecraft;
    private final List<Toast> toasts = new ArrayList<>();
    private final List<Long> shownAt = new ArrayList<>();

    public ToastComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addToast(Toast toast) {
        toasts.add(toast);
        // Age counts from adding; Minecraft queues toasts without room and times each from first
        // showing.
        shownAt.add(Util.getMillis());
    }

    /** The toasts still showing, oldest first. */
    public List<Toast> toasts() {
        return toasts;
    }

    public void render(GuiGraphics guiGraphics) {
        long now = Util.getMillis();
        Iterator<Toast> it = toasts.iterator();
        Iterator<Long> at = shownAt.iterator();
        while (it.hasNext()) {
            Toast toast = it.next();
            long since = now - at.next();
            if (toast.render(guiGraphics, this, since) == Toast.Visibility.HIDE) {
                it.remove();
                at.remove();
            }
        }
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }
}
