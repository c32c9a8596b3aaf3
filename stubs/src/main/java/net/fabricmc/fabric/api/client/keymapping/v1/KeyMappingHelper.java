// Stand-in for Fabric API's class net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper, written for this project.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;

/**
 * Registers mod key mappings. They are kept here and added to the game's options when a client exists (at once, or
 * when the host calls {@link #addTo}).
 */
public final class KeyMappingHelper {
    private static final List<KeyMapping> MODDED = new ArrayList<>();

    private KeyMappingHelper() {
    }

    public static synchronized KeyMapping registerKeyMapping(KeyMapping mapping) {
        for (KeyMapping existing : MODDED) {
            if (existing == mapping) throw new IllegalArgumentException("Attempted to register a key mapping twice: " + mapping.getName());
            if (existing.getName().equals(mapping.getName()))
                throw new IllegalArgumentException("Attempted to register two key mappings with equal ID: " + mapping.getName());
        }
        MODDED.add(mapping);
        if (net.minecraft.client.Minecraft.getInstance() != null) addTo(net.minecraft.client.Minecraft.getInstance().options);
        return mapping;
    }

    /** Appends the registered mappings that the options do not have yet. */
    public static synchronized void addTo(net.minecraft.client.Options options) {
        List<KeyMapping> all = new ArrayList<>(List.of(options.keyMappings));
        for (KeyMapping mapping : MODDED) if (!all.contains(mapping)) all.add(mapping);
        options.keyMappings = all.toArray(KeyMapping[]::new);
    }
}
