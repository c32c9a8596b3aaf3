/*
 * Shows an Oriel page as a layer over an open container screen without tearing down that
 * container's menu. The constructor snapshots the player, level, connection and open menu; tick
 * and onClose compare them with the live client to tell whether the parent's session still holds.
 * show marks the parent in a static field while it swaps screens, so removeForTransition skips the
 * parent's removed call. Closing returns to the parent only while the session matches; otherwise
 * the parent is removed together with the layer.
 */
package dev.pellano.editor.client;

import dev.oriel.mod.client.OrielScreen;
import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorWriteLog;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

/**
 * Page layer shown over a container screen. The parent screen is suspended
 * rather than removed, and close returns to it while the session is unchanged.
 */
public final class EditorLayerScreen extends OrielScreen {
    /**
     * Set only for the duration of show's setScreen call and cleared in finally even if that call
     * throws, so only the parent being replaced by this layer is spared removal.
     */
    private static Screen suspending;
    private final AbstractContainerScreen<?> parent;
    private final Object player;
    private final Object level;
    private final Object connection;
    private final Object menu;
    private boolean returning;

    /**
     * Needs a non-null client player, since its open container menu is read here.
     */
    EditorLayerScreen(String page, AbstractContainerScreen<?> parent) {
        super(page, null, -1);
        this.parent = parent;
        var mc = Minecraft.getInstance();
        player = mc.player;
        level = mc.level;
        connection = mc.getConnection();
        menu = mc.player.containerMenu;
    }

    void show() {
        var mc = Minecraft.getInstance();
        if (mc.gui.screen() != parent)
            throw new IllegalStateException(EditorI18n.tr("cadeditor.message.editorlayerscreen.32aee5d567"));
        suspending = parent;
        try {
            mc.gui.setScreen(this);
        } finally {
            suspending = null;
        }
        EditorWriteLog.event("client.screen.suspended", "-", "parent=" + parent.getClass().getName() + " menu_preserved=true");
    }

    public static void removeForTransition(Screen previous) {
        // Every other outgoing screen is removed as usual; only the parent suspended by show is
        // kept alive.
        if (previous != suspending) previous.removed();
    }

    private boolean sameSession() {
        var mc = Minecraft.getInstance();
        // Compares by identity, so a reconnect or world change fails the check even when the new
        // objects look equal.
        return mc.player == player
                && mc.level == level
                && mc.getConnection() == connection
                && mc.player != null
                && mc.player.containerMenu == menu;
    }

    /**
     * True only while close will return to the still-live parent session.
     */
    boolean keepsMenu() {
        return returning && sameSession();
    }

    @Override
    protected void init() {
        // Keeps the suspended parent at the layer's current size, so it has the right layout when
        // it is shown again.
        if (parent.width != width || parent.height != height) parent.resize(width, height);
        super.init();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mx, int my, float partial) {
        super.extractRenderState(graphics, mx, my, partial);
    }

    public void tick() {
        // Runs every tick and drops both screens as soon as the session changes, rather than
        // waiting for close.
        if (!sameSession()) {
            EditorWriteLog.warning("client.screen.parent_stale", "-", "restore=false reason=player_world_connection_or_menu_changed");
            Minecraft.getInstance().gui.setScreen(null);
        }
    }

    public void onClose() {
        // Decided before setScreen, because removed() runs during that switch and reads this flag
        // to choose whether the parent is removed too.
        returning = sameSession();
        EditorWriteLog.event("client.screen.return", "-", "restore=" + returning);
        Minecraft.getInstance().gui.setScreen(returning ? parent : null);
    }

    @Override
    public void removed() {
        // The finally block still removes the parent when super.removed throws; a returning parent
        // is left alone because it becomes the current screen.
        try { super.removed(); } finally { if (!returning) parent.removed(); }
    }
}
