// Stand-in for Minecraft's class net.minecraft.client.sounds.SoundManager, written for this project.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import org.jspecify.annotations.Nullable;

/**
 * The sound events known to the client, read from each namespace's {@code sounds.json} on first use (plus those the
 * host registers), and the engine that plays them. ({@code soundEngine} is public here, as the project reads it.)
 */
public class SoundManager {
    public static final Sound EMPTY_SOUND = new Sound(Identifier.withDefaultNamespace("empty"), false);
    public static final Sound INTENTIONALLY_EMPTY_SOUND = new Sound(Identifier.withDefaultNamespace("intentionally_empty"), false);

    public final SoundEngine soundEngine = new SoundEngine(this);
    private final Map<Identifier, WeighedSoundEvents> registry = new HashMap<>();
    private boolean loaded;

    public @Nullable WeighedSoundEvents getSoundEvent(Identifier id) {
        load();
        return registry.get(id);
    }

    public void register(Identifier id, WeighedSoundEvents events) {
        registry.put(id, events);
    }

    public SoundEngine.PlayResult play(SoundInstance instance) {
        return soundEngine.play(instance);
    }

    public boolean isActive(SoundInstance instance) {
        return soundEngine.isActive(instance);
    }

    public void stop(SoundInstance instance) {
        soundEngine.stop(instance);
    }

    /**
     * Loading happens on the first lookup, not on a resource reload as in the game.
     */
    private void load() {
        if (loaded) return;
        loaded = true;
        var resources = Minecraft.getInstance().getResourceManager();
        // Only these two namespaces are read, whereas the game reads every namespace's
        // sounds.json.
        for (String namespace : List.of("minecraft", "cadeditor")) {
            Resource resource = resources.getResource(Identifier.fromNamespaceAndPath(namespace, "sounds.json")).orElse(null);
            if (resource == null) continue;
            try (Reader reader = resource.openAsReader()) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                for (var entry : root.entrySet()) {
                    JsonObject event = entry.getValue().getAsJsonObject();
                    List<Sound> sounds = new ArrayList<>();
                    if (event.has("sounds")) {
                        for (JsonElement s : event.getAsJsonArray("sounds")) {
                            // Each file keeps only its name and stream flag, whereas the game also
                            // reads weight, volume, pitch and references to other events.
                            String name = s.isJsonObject() ? s.getAsJsonObject().get("name").getAsString() : s.getAsString();
                            boolean stream = s.isJsonObject() && s.getAsJsonObject().has("stream")
                                    && s.getAsJsonObject().get("stream").getAsBoolean();
                            Identifier file = Identifier.parse(name.contains(":") ? name : namespace + ":" + name);
                            sounds.add(new Sound(file, stream));
                        }
                    }
                    String subtitle = event.has("subtitle") ? event.get("subtitle").getAsString() : null;
                    Identifier id = Identifier.fromNamespaceAndPath(namespace, entry.getKey());
                    registry.putIfAbsent(id, new WeighedSoundEvents(id, sounds, subtitle));
                }
            } catch (IOException | RuntimeException e) {
                // An unreadable sounds.json adds no events.
            }
        }
    }
}
