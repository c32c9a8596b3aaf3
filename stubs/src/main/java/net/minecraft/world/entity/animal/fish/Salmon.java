// Stand-in for Minecraft's class net.minecraft.world.entity.animal.fish.Salmon, written for this project.
package net.minecraft.world.entity.animal.fish;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

/** A salmon; only its sizes are used here. */
public class Salmon {
    public enum Variant implements StringRepresentable {
        SMALL, MEDIUM, LARGE;

        @Override
        public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }
}
