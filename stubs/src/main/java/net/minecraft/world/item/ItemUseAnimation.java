// Stand-in for Minecraft's enum net.minecraft.world.item.ItemUseAnimation, written for this project.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.component.ComponentCodecs;

public enum ItemUseAnimation implements StringRepresentable {
    NONE("none"), EAT("eat"), DRINK("drink"), BLOCK("block"), BOW("bow"), TRIDENT("trident"), CROSSBOW("crossbow"),
    SPYGLASS("spyglass"), TOOT_HORN("toot_horn"), BRUSH("brush"), BUNDLE("bundle"), SPEAR("spear");

    public static final Codec<ItemUseAnimation> CODEC = ComponentCodecs.enumCodec(values(), ItemUseAnimation::getSerializedName);
    private final String name;

    ItemUseAnimation(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
