/*
 * Cancels keptTooManyEscapes at its head and makes it return false, but only for the driver named
 * cadeditor:ui/index.html. The now argument is ignored for that driver, and every other driver
 * runs the original check.
 */
package dev.pellano.editor.mixin.client;

import dev.oriel.mod.client.DocumentDriver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DocumentDriver.class, remap = false)
public abstract class EditorEscapeMixin {

    @Shadow
    public abstract String name();

    @Inject(method = "keptTooManyEscapes", at = @At("HEAD"), cancellable = true)
    private void cadeditor$keepBackNavigation(long now, CallbackInfoReturnable<Boolean> result) {
        if ("cadeditor:ui/index.html".equals(name())) {
            result.setReturnValue(false);
        }
    }
}
