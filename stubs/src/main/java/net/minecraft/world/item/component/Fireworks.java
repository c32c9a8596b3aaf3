// Stand-in for Minecraft's record net.minecraft.world.item.component.Fireworks, written for this project.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;

/** A firework rocket: flight duration (0..255) and up to 256 explosions. */
public record Fireworks(int flightDuration, List<FireworkExplosion> explosions) {
    public static final int MAX_EXPLOSIONS = 256;
    public static final Codec<Fireworks> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(0, 255).optionalFieldOf("flight_duration", 0).forGetter(Fireworks::flightDuration),
            FireworkExplosion.CODEC.sizeLimitedListOf(MAX_EXPLOSIONS).optionalFieldOf("explosions", List.of()).forGetter(Fireworks::explosions)
    ).apply(i, Fireworks::new));

    public Fireworks {
        explosions = List.copyOf(explosions);
    }
}
