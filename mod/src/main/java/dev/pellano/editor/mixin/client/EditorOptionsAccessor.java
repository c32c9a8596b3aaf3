/*
 * Mixin setter for Options' final keyMappings field; @Mutable removes the final flag so the whole
 * array can be replaced after construction.
 */
package dev.pellano.editor.mixin.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Options.class)
public interface EditorOptionsAccessor {
    @Mutable
    @Accessor("keyMappings")
    void cadeditor$setKeyMappings(KeyMapping[] keyMappings);
}
