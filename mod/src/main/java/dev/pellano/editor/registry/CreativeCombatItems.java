/*
 * Finds and caches the set of items shown in the vanilla Combat creative tab for the current
 * client session. The cache key lists the connection, the registry access, the enabled features
 * and the operator-tab flag, and any change to these rebuilds the tab contents. Without a player,
 * connection or level, the result is an empty set and the key is forgotten. A failure also gives
 * an empty set and logs a warning.
 */
package dev.pellano.editor.registry;

import dev.pellano.editor.EditorDiagnostics;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class CreativeCombatItems {
    /** Registry id of the vanilla Combat creative tab. */
    private static final Identifier COMBAT_TAB_ID =
            Identifier.withDefaultNamespace("combat");

    private CreativeCombatItems() {}

    private static Set<Item> items = Set.of();
    /**
     * builtFor holds the key list for which items was last computed, compared element by element
     * with List.equals.
     */
    private static Object builtFor;

    static Set<Item> current(Minecraft client) {
        var connection = client.getConnection();
        if (client.player == null || connection == null || client.level == null) {
            items = Set.of(); builtFor = null; return items;
        }
        RegistryAccess access = client.level.registryAccess();
        var features = connection.enabledFeatures();
        // Operator items count only when the player may use them and the option is also enabled.
        boolean showOperators = client.player.canUseGameMasterBlocks()
                && client.options.operatorItemsTab().get();
        List<Object> current = List.of(connection, access, features, showOperators);
        if (current.equals(builtFor)) return items;
        builtFor = current;
        try {
            // Search trees are refreshed only when the rebuild reports that the tab contents
            // changed.
            if (CreativeModeTabs.tryRebuildTabContents(features, showOperators, access)) {
                List<ItemStack> searchItems =
                        List.copyOf(CreativeModeTabs.searchTab().getDisplayItems());
                connection.searchTrees()
                        .updateCreativeTooltips(access, searchItems);
                connection.searchTrees().updateCreativeTags(searchItems);
            }
            // Only the tab whose registry key is minecraft:combat contributes, and its stacks
            // reduce to their distinct items.
            items = CreativeModeTabs.allTabs().stream()
                    .filter(tab -> COMBAT_TAB_ID.equals(
                            BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab)))
                    .flatMap(tab -> tab.getDisplayItems().stream())
                    .map(ItemStack::getItem)
                    .collect(Collectors.toUnmodifiableSet());
        } catch (RuntimeException error) {
            // builtFor stays set after a failure, so the read is not retried until the key
            // changes.
            items = Set.of();
            EditorDiagnostics.warning("registry.creative_combat",
                    "Could not read creative combat tab; using component facts", error);
        }
        return items;
    }
}
