// Stand-in for Minecraft's class net.minecraft.world.entity.animal.rabbit.Rabbit, written for this project.
package net.minecraft.world.entity.animal.rabbit;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

/** A rabbit; only its coat variants are used here. */
public class Rabbit {
    public enum Variant implements StringRepresentable {
        BROWN, WHITE, BLACK, WHITE_SPLOTCHED, GOLD, SALT, EVIL;

        @Override
        public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }
}
