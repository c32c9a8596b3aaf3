// Stand-in for Minecraft's class net.minecraft.world.entity.animal.fox.Fox, written for this project.
package net.minecraft.world.entity.animal.fox;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

/** A fox; only its coat variants are used here. */
public class Fox {
    public enum Variant implements StringRepresentable {
        RED, SNOW;

        @Override
        public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }
}
