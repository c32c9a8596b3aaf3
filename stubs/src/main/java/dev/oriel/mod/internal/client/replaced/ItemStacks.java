// Stand-in for the UI library dev.oriel's class dev.oriel.mod.internal.client.replaced.ItemStacks, written for this project.
package dev.oriel.mod.internal.client.replaced;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;

/** Item stacks shown in a page: the SNBT an element gives is parsed for the preview (null when it is not valid). */
public final class ItemStacks {
    private ItemStacks() {
    }

    /** {@code what} names the element the text came from. */
    public static CompoundTag snbt(String text, String what) {
        if (text == null) return null;
        try {
            return TagParser.parseCompoundFully(text);
        } catch (CommandSyntaxException invalid) {
            return null;
        }
    }
}
