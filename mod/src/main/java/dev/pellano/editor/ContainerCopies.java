/*
 * Gives bundle contents and container contents the same copies entry point by delegating to each
 * component's own copy stream.
 */
package dev.pellano.editor;

import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;

/** Streams copies of the stacks held by container components. */
public final class ContainerCopies {
  private ContainerCopies() {}

  public static Stream<ItemStack> copies(BundleContents contents) {
    return contents.itemCopyStream();
  }

  public static Stream<ItemStack> copies(ItemContainerContents contents) {
    return contents.allItemsCopyStream();
  }
}
