// Stand-in helper written for this project (no Minecraft class of this name): the value of an item
// component whose fields this project never reads, kept as its NBT form.
package net.minecraft.world.item.component;

import net.minecraft.nbt.Tag;

public record GenericValue(Tag tag) {
    @Override
    public String toString() {
        return tag.toString();
    }
}
