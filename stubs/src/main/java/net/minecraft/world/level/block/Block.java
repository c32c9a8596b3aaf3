// Stand-in for Minecraft's class net.minecraft.world.level.block.Block, written for this project
// (minimal: a registered block kind; block states are added by the world stand-ins).
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public class Block {
    public Block() {
    }

    public Item asItem() {
        var id = BuiltInRegistries.BLOCK.getKey(this);
        if (id == null) return Items.AIR;
        Item item = BuiltInRegistries.ITEM.getValue(id);
        return item == null ? Items.AIR : item;
    }

    public String getDescriptionId() {
        var id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    @Override
    public String toString() {
        var id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id == null ? "unregistered" : id) + "}";
    }
}
