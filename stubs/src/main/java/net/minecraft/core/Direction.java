// Stand-in for Minecraft's enum net.minecraft.core.Direction, written for this project.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.util.StringRepresentable;

/** The six block faces. */
public enum Direction implements StringRepresentable {
    DOWN(0, "down", 0, -1, 0),
    UP(1, "up", 0, 1, 0),
    NORTH(2, "north", 0, 0, -1),
    SOUTH(3, "south", 0, 0, 1),
    WEST(4, "west", -1, 0, 0),
    EAST(5, "east", 1, 0, 0);

    public static final StringRepresentable.EnumCodec<Direction> CODEC = StringRepresentable.fromEnum(Direction::values);
    /** Written as the face index 0-5. */
    public static final Codec<Direction> LEGACY_ID_CODEC = Codec.INT.comapFlatMap(
            id -> id >= 0 && id < 6 ? DataResult.success(values()[id]) : DataResult.error(() -> "Unknown direction id: " + id),
            Direction::get3DDataValue);

    private final int index;
    private final String name;
    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int index, String name, int stepX, int stepY, int stepZ) {
        this.index = index;
        this.name = name;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public int get3DDataValue() {
        return index;
    }

    public static Direction from3DDataValue(int index) {
        // Negative indexes wrap with floorMod, so -1 gives EAST (5); Minecraft takes the absolute
        // remainder, so -1 gives UP (1).
        return values()[Math.floorMod(index, 6)];
    }

    public Direction getOpposite() {
        return values()[index ^ 1];
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    public static Direction byName(String name) {
        for (Direction direction : values()) if (direction.name.equals(name)) return direction;
        return null;
    }
}
