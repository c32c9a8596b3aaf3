// Stand-in for Minecraft's enum net.minecraft.world.entity.animal.equine.Variant, written for this project.
package net.minecraft.world.entity.animal.equine;

import com.mojang.serialization.Codec;
import net.minecraft.util.StringRepresentable;

/** A horse's coat colour. */
public enum Variant implements StringRepresentable {
    WHITE, CREAMY, CHESTNUT, BROWN, BLACK, GRAY, DARK_BROWN;

    public static final Codec<Variant> CODEC = StringRepresentable.fromEnum(Variant::values);

    public int getId() { return ordinal(); }

    /**
     * Out-of-range ids give WHITE here; Minecraft's byId wraps them instead.
     */
    public static Variant byId(int id) { return id >= 0 && id < values().length ? values()[id] : WHITE; }

    @Override
    public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
