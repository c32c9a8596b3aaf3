// Stand-in for Minecraft's record net.minecraft.core.Rotations, written for this project.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.List;

/** Three angles in degrees (an armor stand pose). Written as a list of three floats. */
public record Rotations(float x, float y, float z) {
    public static final Codec<Rotations> CODEC = Codec.FLOAT.listOf().comapFlatMap(
            list -> list.size() == 3 ? DataResult.success(new Rotations(list.get(0), list.get(1), list.get(2)))
                    : DataResult.error(() -> "Rotations need 3 values, got " + list.size()),
            rotations -> List.of(rotations.x, rotations.y, rotations.z));

    /** Finite angles are kept modulo 360; anything else becomes 0. */
    public Rotations(float x, float y, float z) {
        this.x = !Float.isInfinite(x) && !Float.isNaN(x) ? x % 360.0F : 0.0F;
        this.y = !Float.isInfinite(y) && !Float.isNaN(y) ? y % 360.0F : 0.0F;
        this.z = !Float.isInfinite(z) && !Float.isNaN(z) ? z % 360.0F : 0.0F;
    }
}
