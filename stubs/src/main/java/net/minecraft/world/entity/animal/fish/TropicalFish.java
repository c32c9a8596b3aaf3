// Stand-in for Minecraft's class net.minecraft.world.entity.animal.fish.TropicalFish, written for this project.
package net.minecraft.world.entity.animal.fish;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

/** A tropical fish; only its patterns are used here. */
public class TropicalFish {
    public enum Pattern implements StringRepresentable {
        KOB, SUNSTREAK, SNOOPER, DASHER, BRINELY, SPOTTY, FLOPPER, STRIPEY, GLITTER, BLOCKFISH, BETTY, CLAYFISH;

        @Override
        public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }
}
