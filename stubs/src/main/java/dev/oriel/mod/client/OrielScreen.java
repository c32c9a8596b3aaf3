// Stand-in for the UI library dev.oriel's class dev.oriel.mod.client.OrielScreen, written for this project.
package dev.oriel.mod.client;

import com.google.gson.JsonObject;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

/**
 * A screen showing one page. The page loads the first time the screen is shown; removing the screen closes its
 * driver. Start data given to the constructor is pushed to the page; a scale of -1 keeps the driver's default.
 */
public class OrielScreen extends Screen {
    private final String page;
    private final DocumentDriver driver;

    public OrielScreen(String page, @Nullable JsonObject data, int uiScale) {
        super(Component.literal(page));
        this.page = page;
        this.driver = new DocumentDriver(page, false);
        if (data != null) driver.pushData(data.toString());
        if (uiScale >= 0) driver.uiScale(uiScale);
    }

    public String page() {
        return page;
    }

    public DocumentDriver driver() {
        return driver;
    }

    @Override
    protected void init() {
        if (driver.document() == null) driver.load();
    }

    @Override
    public void tick() {
    }

    @Override
    public void removed() {
        driver.close();
    }

    /** The page takes the key first; Escape it does not take closes the screen. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        return driver.keyPressed(event) || super.keyPressed(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        driver.extractPage(graphics, mouseX, mouseY);
    }
}
