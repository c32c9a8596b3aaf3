// Stand-in for Minecraft's class net.minecraft.world.entity.animal.axolotl.Axolotl, written for this project.
package net.minecraft.world.entity.animal.axolotl;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

/** An axolotl; only its colour variants are used here. */
public class Axolotl {
    public enum Variant implements StringRepresentable {
        LUCY, WILD, GOLD, CYAN, BLUE;

        @Override
        public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }
}
