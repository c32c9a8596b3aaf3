// Stand-in for Minecraft's enum net.minecraft.world.level.block.Rotation, written for this project.
package net.minecraft.world.level.block;

import com.mojang.serialization.Codec;
import net.minecraft.util.StringRepresentable;

/** A quarter-turn rotation; saved in structure blocks by its upper-case enum name. */
public enum Rotation implements StringRepresentable {
    NONE("none"),
    CLOCKWISE_90("clockwise_90"),
    CLOCKWISE_180("180"),
    COUNTERCLOCKWISE_90("counterclockwise_90");

    public static final Codec<Rotation> CODEC = StringRepresentable.fromEnum(Rotation::values);
    public static final Codec<Rotation> LEGACY_CODEC = Codec.STRING.xmap(Rotation::valueOf, Rotation::name);

    private final String id;

    Rotation(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
