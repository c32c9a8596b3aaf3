// Stand-in for Minecraft's class net.minecraft.client.resources.sounds.Sound, written for this project.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

/** One sound file of a sound event ({@code ns:name} is the file {@code assets/ns/sounds/name.ogg}). */
public class Sound {
    private final Identifier location;
    private final boolean stream;

    public Sound(Identifier location, boolean stream) {
        this.location = location;
        this.stream = stream;
    }

    public Identifier getLocation() {
        return location;
    }

    /** The file's resource id. */
    public Identifier getPath() {
        return Identifier.fromNamespaceAndPath(location.getNamespace(), "sounds/" + location.getPath() + ".ogg");
    }

    public boolean shouldStream() {
        return stream;
    }
}
