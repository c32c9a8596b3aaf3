// Stand-in for the UI library dev.oriel's class dev.oriel.mod.client.OrielHud, written for this project.
package dev.oriel.mod.client;

import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

/**
 * Pages shown over the game as HUD layers, registered by id. Showing one loads its page in a driver; pushes go to
 * that driver (recorded there). Nothing is drawn.
 */
public final class OrielHud {
    /** Which input a HUD layer takes. */
    public enum Input { NONE, MOUSE, KEYBOARD }

    private record Layer(String page, Input input) {
    }

    private static final Map<Identifier, Layer> LAYERS = new LinkedHashMap<>();
    private static final Map<Identifier, DocumentDriver> SHOWN = new LinkedHashMap<>();

    private OrielHud() {
    }

    public static synchronized void register(Identifier id, String page, Input input) {
        if (LAYERS.containsKey(id)) throw new IllegalStateException("HUD layer " + id + " is already registered");
        LAYERS.put(id, new Layer(page, input));
    }

    public static synchronized boolean isShown(Identifier id) {
        return SHOWN.containsKey(id);
    }

    /** Shows the layer (loading its page the first time) and returns its driver; null when the id is unknown. */
    public static synchronized @Nullable DocumentDriver show(Identifier id) {
        Layer layer = LAYERS.get(id);
        if (layer == null) return null;
        DocumentDriver driver = SHOWN.get(id);
        if (driver == null) {
            driver = new DocumentDriver(layer.page(), false);
            SHOWN.put(id, driver);
            driver.load();
        }
        return driver;
    }

    public static synchronized void hide(Identifier id) {
        DocumentDriver driver = SHOWN.remove(id);
        if (driver != null) driver.close();
    }

    /** Sends a message to a shown layer's page; false when it is not shown. */
    public static synchronized boolean push(Identifier id, JsonObject payload) {
        DocumentDriver driver = SHOWN.get(id);
        if (driver == null) return false;
        driver.push(payload);
        return true;
    }
}
