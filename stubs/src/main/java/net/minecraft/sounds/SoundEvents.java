// Stand-in for Minecraft's class net.minecraft.sounds.SoundEvents, written for this project: registers the game's
// sound events that the stand-in's data names (the events of its assets/minecraft/sounds.json).
package net.minecraft.sounds;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    static {
        try (var in = new InputStreamReader(SoundEvents.class.getResourceAsStream("/assets/minecraft/sounds.json"), StandardCharsets.UTF_8)) {
            for (String name : JsonParser.parseReader(in).getAsJsonObject().keySet()) {
                Identifier id = Identifier.withDefaultNamespace(name);
                Registry.register(BuiltInRegistries.SOUND_EVENT, id, new SoundEvent(id));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private SoundEvents() {
    }
}
