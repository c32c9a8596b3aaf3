/*
 * Registers the editor's key category and removes the key.oriel.home mapping when ReferenceContent
 * is unavailable. Matching mappings are unbound, released and drained of pending clicks. The
 * options' mapping array is then replaced through the mixin accessor without them, and the key
 * lookup is rebuilt.
 */
package dev.pellano.editor.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.oriel.kit.ReferenceContent;
import dev.pellano.editor.mixin.client.EditorOptionsAccessor;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

final class EditorKeyBindings {
    /**
     * Registered once, during class initialization, under the id cadeditor:editor.
     */
    static final KeyMapping.Category CATEGORY = KeyMapping.Category
            .register(Identifier.parse("cadeditor:editor"));

    private EditorKeyBindings() {}

    static void removeUnavailableLibraryHome(Minecraft client) {
        if (ReferenceContent.available()) return;
        boolean changed = false;
        for (KeyMapping mapping : client.options.keyMappings) {
            if (mapping.getName().equals("key.oriel.home")) {
                mapping.setKey(InputConstants.UNKNOWN);
                mapping.setDown(false);
                // Drains queued clicks so a press made before unbinding cannot fire later.
                while (mapping.consumeClick()) {}
                changed = true;
            }
        }
        // If nothing matched, the array and the key lookup are left untouched.
        if (!changed) return;
        ((EditorOptionsAccessor) client.options)
                .cadeditor$setKeyMappings(Arrays.stream(client.options.keyMappings)
                        .filter(mapping -> !mapping.getName().equals("key.oriel.home"))
                        .toArray(KeyMapping[]::new));
        // Rebuilds the key-to-mapping lookup after the unbind and the array replacement.
        KeyMapping.resetMapping();
    }
}
