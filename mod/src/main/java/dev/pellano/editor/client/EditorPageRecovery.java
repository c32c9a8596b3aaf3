package dev.pellano.editor.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.oriel.engine.Limits;
import dev.oriel.engine.dom.Document;
import dev.oriel.mod.client.DocumentDriver;
import dev.pellano.editor.EditorDiagnostics;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Native "page failed" panel for the editor's local pages. Once a page's document fails, the
 * panel is drawn in place of the page and takes its input, until the page loads again or the
 * screen closes; Escape passes through so the screen can close. The page can ask for the same
 * panel as a preview ({@code editor_recovery_preview}), which Escape dismisses.
 *
 * <p>Only drivers that went through {@link #loading} are followed; other pages keep the
 * library's own failure handling. Called on the client thread.</p>
 */
public final class EditorPageRecovery {
    /** Panel colours, ARGB. */
    private static final int BACKDROP = 0xE0101010, TITLE = 0xFFFF5555, TEXT = 0xFFE0E0E0, DIM = 0xFFA0A0A0;
    /** Longest error text drawn, in characters. */
    private static final int MAX_TEXT = 200;
    /** Weak keys, so a driver that is never closed drops out. */
    private static final Map<DocumentDriver, Page> pages = new WeakHashMap<>();

    /** One driver's state; failure is null while its page works. */
    private static final class Page {
        Failure failure;
    }

    /** What the panel shows: the failure title, the error text and the last stage the page reached. */
    private record Failure(String title, String message, String stage, boolean preview) { }

    private EditorPageRecovery() {
    }

    /** A new load of a local page: the driver is followed, and an earlier failure is cleared. */
    public static void loading(DocumentDriver driver) {
        pages.computeIfAbsent(driver, ignored -> new Page()).failure = null;
    }

    /** Shows the panel with the page's current stage, as the page asked; Escape dismisses it. */
    public static void preview(DocumentDriver driver) {
        Page page = pages.get(driver);
        // A real failure stays on screen rather than being replaced by the preview.
        if (page == null || page.failure != null && !page.failure.preview()) return;
        page.failure = new Failure(driver.name(), "", EditorPageHost.lastStage(driver), true);
    }

    public static void closed(DocumentDriver driver) {
        pages.remove(driver);
    }

    /** The limits of a followed page start from the global ones; the panel itself needs no budget. */
    public static Limits limits(DocumentDriver driver, Limits base) {
        return base;
    }

    /** Records a followed page's failure, before the driver handles it, with the stage it reached. */
    public static void failed(DocumentDriver driver, String title, Throwable error, Document failedDocument) {
        Page page = pages.get(driver);
        if (page == null) return;
        String message = error == null ? "" : String.valueOf(error.getMessage());
        if (message.length() > MAX_TEXT) message = message.substring(0, MAX_TEXT);
        page.failure = new Failure(title == null ? driver.name() : title, message,
                EditorPageHost.lastStage(driver), false);
        EditorDiagnostics.failure("page.recovery", driver.name() + " stage=" + page.failure.stage(), error);
    }

    public static boolean active(DocumentDriver driver) {
        Page page = pages.get(driver);
        return page != null && page.failure != null;
    }

    /** Draws the panel over the whole screen; false, and nothing drawn, while the page works. */
    public static boolean draw(DocumentDriver driver, GuiGraphicsExtractor g, int mouseX, int mouseY) {
        Page page = pages.get(driver);
        if (page == null || page.failure == null) return false;
        var mc = Minecraft.getInstance();
        int width = mc.gui.screen() != null ? mc.gui.screen().width : 0;
        int height = mc.gui.screen() != null ? mc.gui.screen().height : 0;
        g.fill(0, 0, width, height, BACKDROP);
        int y = Math.max(8, height / 3);
        g.text(mc.font, page.failure.title(), 16, y, TITLE);
        if (!page.failure.message().isEmpty()) g.text(mc.font, page.failure.message(), 16, y + 14, TEXT);
        g.text(mc.font, page.failure.stage(), 16, y + 28, DIM);
        return true;
    }

    /** Clicks never reach a failed page; the panel has nothing to click, so they count as handled. */
    public static boolean click(DocumentDriver driver, MouseButtonEvent event) {
        return active(driver);
    }

    /**
     * Escape on a preview dismisses it; on a failure it is left unhandled, so the screen closes.
     * Every other key is handled here and never reaches the page.
     */
    public static boolean key(DocumentDriver driver, KeyEvent event) {
        Page page = pages.get(driver);
        if (page == null || page.failure == null) return false;
        if (event.key() != InputConstants.KEY_ESCAPE) return true;
        if (!page.failure.preview()) return false;
        page.failure = null;
        return true;
    }
}
