// Stand-in for the UI library dev.oriel's class dev.oriel.mod.client.OrielScreens, written for this project.
package dev.oriel.mod.client;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Opens page screens and runs the hooks registered for a page each time a driver loads it; the library's client start
 * adds its key mapping (H opens its reference pages).
 */
public final class OrielScreens {
    private static final Map<String, List<Consumer<DocumentDriver>>> LOAD_HOOKS = new LinkedHashMap<>();
    public static final KeyMapping HOME = new KeyMapping("key.oriel.home", 11,
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("oriel", "oriel")));

    private OrielScreens() {
    }

    /** The library's client start: its key mapping joins the client's options. */
    public static void initialize(Minecraft client) {
        KeyMapping[] mappings = Arrays.copyOf(client.options.keyMappings, client.options.keyMappings.length + 1);
        mappings[mappings.length - 1] = HOME;
        client.options.keyMappings = mappings;
    }

    /** Shows a new screen with the page and its start data. */
    public static OrielScreen open(String page, JsonObject data) {
        OrielScreen screen = new OrielScreen(page, data, -1);
        Minecraft.getInstance().setScreen(screen);
        return screen;
    }

    public static void onPageLoad(String page, Consumer<DocumentDriver> hook) {
        synchronized (LOAD_HOOKS) {
            LOAD_HOOKS.computeIfAbsent(page, k -> new ArrayList<>()).add(hook);
        }
    }

    static void pageLoaded(DocumentDriver driver) {
        List<Consumer<DocumentDriver>> hooks;
        synchronized (LOAD_HOOKS) {
            hooks = List.copyOf(LOAD_HOOKS.getOrDefault(driver.name(), List.of()));
        }
        for (Consumer<DocumentDriver> hook : hooks) hook.accept(driver);
    }
}
