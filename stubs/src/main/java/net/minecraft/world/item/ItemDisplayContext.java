// Stand-in for Minecraft's enum net.minecraft.world.item.ItemDisplayContext, written for this project.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.component.ComponentCodecs;

/** Where an item is drawn (item display entities name one). */
public enum ItemDisplayContext implements StringRepresentable {
    NONE("none"), THIRD_PERSON_LEFT_HAND("thirdperson_lefthand"), THIRD_PERSON_RIGHT_HAND("thirdperson_righthand"),
    FIRST_PERSON_LEFT_HAND("firstperson_lefthand"), FIRST_PERSON_RIGHT_HAND("firstperson_righthand"), HEAD("head"),
    GUI("gui"), GROUND("ground"), FIXED("fixed"), ON_SHELF("on_shelf");

    public static final Codec<ItemDisplayContext> CODEC = ComponentCodecs.enumCodec(values(), ItemDisplayContext::getSerializedName);
    private final String name;

    ItemDisplayContext(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
