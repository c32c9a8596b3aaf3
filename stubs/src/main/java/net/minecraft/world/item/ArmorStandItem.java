// Stand-in for Minecraft's class net.minecraft.world.item.ArmorStandItem, written for this project.
package net.minecraft.world.item;

/** The armor stand item. */
public class ArmorStandItem extends Item {
    public ArmorStandItem(Properties properties) {
        super(properties);
    }
}
