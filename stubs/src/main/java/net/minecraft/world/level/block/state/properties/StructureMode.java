// Stand-in for Minecraft's enum net.minecraft.world.level.block.state.properties.StructureMode, written for this project.
package net.minecraft.world.level.block.state.properties;

import com.mojang.serialization.Codec;
import java.util.Locale;
import net.minecraft.util.StringRepresentable;

/** A structure block's mode; saved in block entities by its upper-case enum name. */
public enum StructureMode implements StringRepresentable {
    SAVE("save"),
    LOAD("load"),
    CORNER("corner"),
    DATA("data");

    public static final Codec<StructureMode> LEGACY_CODEC = Codec.STRING.xmap(
            s -> StructureMode.valueOf(s.toUpperCase(Locale.ROOT)), m -> m.name());

    private final String name;

    StructureMode(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
