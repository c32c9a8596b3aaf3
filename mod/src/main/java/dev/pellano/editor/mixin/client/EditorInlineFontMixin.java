/*
 * Gives InlineTextFont first say in McFontMetrics font lookup. The family list goes to
 * InlineTextFont.resolve before the original method runs, and a non-null result is returned in its
 * place. A null result falls through to the original lookup.
 */
package dev.pellano.editor.mixin.client;

import dev.pellano.editor.registry.InlineTextFont;

import java.util.List;

import net.minecraft.network.chat.FontDescription;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.oriel.mod.internal.client.render.McFontMetrics", remap = false)
public abstract class EditorInlineFontMixin {

    @Inject(method = "font", at = @At("HEAD"), cancellable = true)
    private void cadeditor$inlineSprite(List<String> families,
            CallbackInfoReturnable<FontDescription> result) {
        FontDescription font = InlineTextFont.resolve(families);
        if (font != null) {
            result.setReturnValue(font);
        }
    }
}
