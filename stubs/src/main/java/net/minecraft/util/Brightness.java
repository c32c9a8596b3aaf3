// Stand-in for Minecraft's record net.minecraft.util.Brightness, written for this project.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** Block and sky light levels, each 0-15. */
public record Brightness(int block, int sky) {
    public static final Codec<Integer> LIGHT_VALUE_CODEC = ExtraCodecs.intRange(0, 15);
    public static final Codec<Brightness> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            LIGHT_VALUE_CODEC.fieldOf("block").forGetter(Brightness::block),
            LIGHT_VALUE_CODEC.fieldOf("sky").forGetter(Brightness::sky)).apply(instance, Brightness::new));
    public static final Brightness FULL_BRIGHT = new Brightness(15, 15);
}
