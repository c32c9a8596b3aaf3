// Stand-in for NeoForge's class net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent, written for this project.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on each mod's bus while the client sets up its options: a key mapping registered here joins the options. */
public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    public void register(KeyMapping mapping) {
        List<KeyMapping> all = new ArrayList<>(List.of(options.keyMappings));
        for (KeyMapping existing : all) {
            if (existing == mapping || existing.getName().equals(mapping.getName()))
                throw new IllegalArgumentException("Key mapping " + mapping.getName() + " is already registered");
        }
        all.add(mapping);
        options.keyMappings = all.toArray(KeyMapping[]::new);
    }
}
