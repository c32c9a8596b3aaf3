// Stand-in for Minecraft's class net.minecraft.world.entity.animal.parrot.Parrot, written for this project.
package net.minecraft.world.entity.animal.parrot;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

/** A parrot; only its colour variants are used here. */
public class Parrot {
    public enum Variant implements StringRepresentable {
        RED_BLUE, BLUE, GREEN, YELLOW_BLUE, GRAY;

        @Override
        public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }
}
