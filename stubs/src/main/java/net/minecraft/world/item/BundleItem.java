// Stand-in for Minecraft's class net.minecraft.world.item.BundleItem, written for this project.
package net.minecraft.world.item;

/** A bundle: an item carrying bundle contents. */
public class BundleItem extends Item {
    public BundleItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean canFitInsideContainerItems() {
        return false;
    }
}
