// Stand-in for Minecraft's class net.minecraft.world.item.CreativeModeTabs, written for this project.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.flag.FeatureFlagSet;

/**
 * The vanilla creative tabs, registered in BuiltInRegistries.CREATIVE_MODE_TAB: combat (weapons,
 * armour, ammunition), operator utilities (command blocks, shown only with the operator flag) and
 * search (every item shown). Contents are built by tryRebuildTabContents.
 */
public final class CreativeModeTabs {
    public static final CreativeModeTab COMBAT = Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, "combat", new CreativeModeTab());
    public static final CreativeModeTab OP_BLOCKS = Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, "op_blocks", new CreativeModeTab());
    public static final CreativeModeTab SEARCH = Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, "search", new CreativeModeTab());

    private static final List<Item> COMBAT_ITEMS = List.of(Items.WOODEN_SWORD, Items.STONE_SWORD, Items.IRON_SWORD,
            Items.GOLDEN_SWORD, Items.DIAMOND_SWORD, Items.NETHERITE_SWORD, Items.IRON_AXE, Items.DIAMOND_AXE,
            Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS,
            Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.DIAMOND_CHESTPLATE, Items.SHIELD, Items.TRIDENT,
            Items.MACE, Items.BOW, Items.CROSSBOW, Items.ARROW, Items.SPECTRAL_ARROW);
    private static final List<Item> OP_ITEMS = List.of(Items.COMMAND_BLOCK, Items.CHAIN_COMMAND_BLOCK,
            Items.REPEATING_COMMAND_BLOCK);

    private static List<Object> builtFor;

    private CreativeModeTabs() {}

    /** Rebuilds every tab when the features, operator flag or registries differ from the last build. */
    public static boolean tryRebuildTabContents(FeatureFlagSet features, boolean hasPermissions, HolderLookup.Provider registries) {
        List<Object> key = List.of(Objects.requireNonNull(features), hasPermissions, Objects.requireNonNull(registries));
        if (key.equals(builtFor)) return false;
        builtFor = key;
        COMBAT.replaceDisplayItems(COMBAT_ITEMS.stream().map(ItemStack::new).toList());
        OP_BLOCKS.replaceDisplayItems(hasPermissions ? OP_ITEMS.stream().map(ItemStack::new).toList() : List.of());
        List<ItemStack> all = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR || !hasPermissions && OP_ITEMS.contains(item)) continue;
            all.add(new ItemStack(item));
        }
        SEARCH.replaceDisplayItems(all);
        return true;
    }

    public static CreativeModeTab searchTab() {
        return SEARCH;
    }

    public static List<CreativeModeTab> allTabs() {
        return BuiltInRegistries.CREATIVE_MODE_TAB.stream().toList();
    }
}
