// Stand-in for Minecraft's record net.minecraft.world.item.component.FireworkExplosion, written for this project.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.util.StringRepresentable;

/** One firework explosion: shape, colours, fade colours, trail and twinkle. */
public record FireworkExplosion(Shape shape, List<Integer> colors, List<Integer> fadeColors, boolean hasTrail, boolean hasTwinkle) {
    /**
     * The colour lists are boxed List<Integer> in this stub. Minecraft's record holds them as
     * fastutil IntLists.
     */
    public static final Codec<FireworkExplosion> CODEC = RecordCodecBuilder.create(i -> i.group(
            Shape.CODEC.fieldOf("shape").forGetter(FireworkExplosion::shape),
            Codec.INT.listOf().optionalFieldOf("colors", List.of()).forGetter(FireworkExplosion::colors),
            Codec.INT.listOf().optionalFieldOf("fade_colors", List.of()).forGetter(FireworkExplosion::fadeColors),
            Codec.BOOL.optionalFieldOf("has_trail", false).forGetter(FireworkExplosion::hasTrail),
            Codec.BOOL.optionalFieldOf("has_twinkle", false).forGetter(FireworkExplosion::hasTwinkle)
    ).apply(i, FireworkExplosion::new));

    public enum Shape implements StringRepresentable {
        SMALL_BALL(0, "small_ball"), LARGE_BALL(1, "large_ball"), STAR(2, "star"), CREEPER(3, "creeper"), BURST(4, "burst");

        public static final Codec<Shape> CODEC = ComponentCodecs.enumCodec(values(), Shape::getSerializedName);
        private final int id;
        private final String name;

        Shape(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        /** The shape's display name, translated from item.minecraft.firework_star.shape.<name>. */
        public net.minecraft.network.chat.Component getName() {
            return net.minecraft.network.chat.Component.translatable("item.minecraft.firework_star.shape." + name);
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}
