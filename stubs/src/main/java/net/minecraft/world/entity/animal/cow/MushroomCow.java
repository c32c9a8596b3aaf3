// Stand-in for Minecraft's class net.minecraft.world.entity.animal.cow.MushroomCow, written for this project.
package net.minecraft.world.entity.animal.cow;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

/** A mooshroom; only its colour variants are used here. */
public class MushroomCow {
    public enum Variant implements StringRepresentable {
        RED, BROWN;

        @Override
        public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }
}
