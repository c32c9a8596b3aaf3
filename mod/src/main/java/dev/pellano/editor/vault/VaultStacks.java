/*
 * Decodes a wire stack to check it. It then returns the stack's canonical snapshot without slot
 * and label, together with the display name, item name, a small summary and a lore preview.
 */
package dev.pellano.editor.vault;

import com.google.gson.JsonObject;

import dev.pellano.editor.StackCodec;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/** Full-fidelity stack validation and bounded presentation projection. */
public final class VaultStacks {
	private VaultStacks() {}

	public static VaultStore.Validated validate(JsonObject wire, RegistryAccess registries) {
		ItemStack stack = StackCodec.decode(wire, registries);
		JsonObject canonical = StackCodec.snapshot(stack, registries, new JsonObject(), "");
		canonical.remove("slot");
		canonical.remove("label");
		JsonObject summary = new JsonObject();
		ItemEnchantments enchantments = stack.get(DataComponents.ENCHANTMENTS);
		ItemEnchantments stored = stack.get(DataComponents.STORED_ENCHANTMENTS);
		// Counts normal and stored enchantments together, so a book with two stored ones and
		// nothing applied reports 2.
		summary.addProperty("enchantCount", (enchantments == null ? 0 : enchantments.size())
				+ (stored == null ? 0 : stored.size()));
		summary.addProperty("hasCustomName", stack.has(DataComponents.CUSTOM_NAME));
		ItemContainerContents container = stack.get(DataComponents.CONTAINER);
		// Counts only the non-empty entries of the container.
		summary.addProperty("containerSize", container == null ? 0L : container.nonEmptyItemCopyStream().count());
		String item = Component.translatable(stack.getItem().getDescriptionId()).getString();
		StringBuilder lore = new StringBuilder();
		ItemLore loreComponent = stack.get(DataComponents.LORE);
		if (loreComponent != null) {
			for (Component line : loreComponent.lines()) {
				// Lines are joined by single spaces and the text is cut at 1024 characters.
				// Example: after a first line of 1020 characters, a space and three characters of
				// the next line fill the limit, and the loop stops at the line after.
				if (!lore.isEmpty() && lore.length() < 1024) lore.append(' ');
				if (lore.length() >= 1024) break;
				String text = line.getString();
				lore.append(text, 0, Math.min(text.length(), 1024 - lore.length()));
			}
		}
		return new VaultStore.Validated(canonical, stack.getHoverName().getString(), item, summary, lore.toString());
	}
}
