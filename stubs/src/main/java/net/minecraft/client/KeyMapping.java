// Stand-in for Minecraft's class net.minecraft.client.KeyMapping, written for this project.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

/**
 * A named key binding. Every mapping created is known by name; {@link #resetMapping()} rebuilds the key-to-mapping
 * table. A press of a key ({@link #click}) counts one click on each mapping bound to it and holds it down until
 * {@link #set} releases it.
 */
public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<Integer, List<KeyMapping>> MAP = new HashMap<>();

    /** A group of key mappings in the controls screen. */
    public record Category(Identifier id) {
        private static final Map<Identifier, Category> CATEGORIES = new LinkedHashMap<>();
        public static final Category MOVEMENT = register(Identifier.withDefaultNamespace("movement"));

        public static Category register(Identifier id) {
            synchronized (CATEGORIES) {
                if (CATEGORIES.containsKey(id)) throw new IllegalArgumentException("Category '" + id + "' is already registered.");
                Category category = new Category(id);
                CATEGORIES.put(id, category);
                return category;
            }
        }
    }

    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, Category category) {
        this.name = name;
        this.defaultKey = InputConstants.Key.of(keyCode);
        this.key = defaultKey;
        this.category = category;
        synchronized (ALL) {
            ALL.put(name, this);
            MAP.computeIfAbsent(key.getValue(), k -> new ArrayList<>()).add(this);
        }
    }

    public String getName() {
        return name;
    }

    public Category getCategory() {
        return category;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    /** True once per counted press. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(KeyEvent event) {
        return !key.equals(InputConstants.UNKNOWN) && key.getValue() == event.key();
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    /** A press of the key: one click for each mapping bound to it, held down. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : bound(key)) {
            mapping.clickCount++;
            mapping.isDown = true;
        }
    }

    /** Holds or releases the mappings bound to the key. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : bound(key)) mapping.isDown = down;
    }

    private static List<KeyMapping> bound(InputConstants.Key key) {
        synchronized (ALL) {
            return List.copyOf(MAP.getOrDefault(key.getValue(), List.of()));
        }
    }

    /** Rebuilds the key table from the mappings' current keys. */
    public static void resetMapping() {
        synchronized (ALL) {
            MAP.clear();
            for (KeyMapping mapping : ALL.values()) {
                if (!mapping.isUnbound()) MAP.computeIfAbsent(mapping.key.getValue(), k -> new ArrayList<>()).add(mapping);
            }
        }
    }

    public static KeyMapping get(String name) {
        synchronized (ALL) {
            return ALL.get(name);
        }
    }

    @Override
    public String toString() {
        return name + "=" + key;
    }
}
