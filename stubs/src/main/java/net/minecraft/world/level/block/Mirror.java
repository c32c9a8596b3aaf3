// Stand-in for Minecraft's enum net.minecraft.world.level.block.Mirror, written for this project.
package net.minecraft.world.level.block;

import com.mojang.serialization.Codec;
import net.minecraft.util.StringRepresentable;

/** A mirroring; saved in structure blocks by its upper-case enum name. */
public enum Mirror implements StringRepresentable {
    NONE("none"),
    LEFT_RIGHT("left_right"),
    FRONT_BACK("front_back");

    public static final Codec<Mirror> CODEC = StringRepresentable.fromEnum(Mirror::values);
    public static final Codec<Mirror> LEGACY_CODEC = Codec.STRING.xmap(Mirror::valueOf, Mirror::name);

    private final String id;

    Mirror(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
