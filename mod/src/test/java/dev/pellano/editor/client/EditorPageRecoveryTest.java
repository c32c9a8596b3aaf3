/*
 * Checks EditorPageRecovery for the editor's local page: after loading starts, a reported failure
 * activates the recovery panel only for the editor driver, not for another page. The active panel
 * draws the exception message and consumes keys other than Escape, and a new loading call clears
 * it so drawing stops.
 */
package dev.pellano.editor.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import dev.oriel.mod.client.DocumentDriver;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What EditorPageRecoveryMixin hands on to: a failed local page is replaced by the recovery panel. */
class EditorPageRecoveryTest {
    @TempDir Path game;

    @Test
    void failedPageShowsThePanelTakesKeysButEscapeAndClearsOnReload() {
        new Minecraft(game.toFile());
        var driver = new DocumentDriver("cadeditor:ui/index.html", false);
        var other = new DocumentDriver("other:page.html", false);
        EditorPageRecovery.loading(driver);
        // A failure on a page other than the editor's index does not activate recovery.
        EditorPageRecovery.failed(other, "Script error", new RuntimeException("boom"), null);
        assertFalse(EditorPageRecovery.active(other));
        EditorPageRecovery.failed(driver, "Script error", new RuntimeException("boom"), null);
        var graphics = new GuiGraphicsExtractor();
        assertTrue(EditorPageRecovery.draw(driver, graphics, 0, 0));
        // The drawn lines include the exception message, here boom.
        assertTrue(graphics.drawn().stream().anyMatch(line -> line.endsWith("boom")), graphics.drawn().toString());
        assertTrue(EditorPageRecovery.key(driver, new KeyEvent(InputConstants.KEY_I, 0, 0)));
        // Escape returns false, so it is not consumed by the panel.
        assertFalse(EditorPageRecovery.key(driver, new KeyEvent(InputConstants.KEY_ESCAPE, 0, 0)));
        // Loading the page again ends recovery.
        EditorPageRecovery.loading(driver);
        assertFalse(EditorPageRecovery.active(driver));
        assertFalse(EditorPageRecovery.draw(driver, graphics, 0, 0));
    }
}
