/*
 * Routes DocumentDriver failures, drawing and input through EditorPageRecovery. Each fail call is
 * reported together with the driver's current document. While EditorPageRecovery.active is true
 * for a driver, clicks and key presses go to its own handlers. Releases, moves, scrolls, key
 * releases, typed characters and composition are then reported as handled without reaching the
 * page.
 */
package dev.pellano.editor.mixin.client;

import dev.oriel.engine.dom.Document;
import dev.oriel.mod.client.DocumentDriver;
import dev.pellano.editor.client.EditorPageRecovery;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.PreeditEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DocumentDriver.class, remap = false)
public abstract class EditorPageRecoveryMixin {

    @Shadow
    private Document document;

    /**
     * Per-driver flag recording whether the head hook drew the recovery panel this frame, so the
     * return hook does not draw it a second time.
     */
    @Unique
    private boolean cadeditor$recoveryDrawn;

    @Inject(method = "fail", at = @At("HEAD"))
    private void cadeditor$failure(String title, Throwable error, CallbackInfo ci) {
        EditorPageRecovery.failed((DocumentDriver) (Object) this, title, error, document);
    }

    /**
     * When draw returns true, the page's own extraction is cancelled for this frame.
     */
    @Inject(method = "extractPage", at = @At("HEAD"), cancellable = true)
    private void cadeditor$nativePanel(GuiGraphicsExtractor g, int mouseX, int mouseY,
            CallbackInfo ci) {
        cadeditor$recoveryDrawn =
                EditorPageRecovery.draw((DocumentDriver) (Object) this, g, mouseX, mouseY);
        if (cadeditor$recoveryDrawn) ci.cancel();
    }

    /**
     * Runs only after the page extracted normally. If a failure is raised during that extraction,
     * the panel can still be drawn on the same frame.
     */
    @Inject(method = "extractPage", at = @At("RETURN"))
    private void cadeditor$firstFailureFrame(GuiGraphicsExtractor g, int mouseX, int mouseY,
            CallbackInfo ci) {
        if (!cadeditor$recoveryDrawn) {
            EditorPageRecovery.draw((DocumentDriver) (Object) this, g, mouseX, mouseY);
        }
    }

    /**
     * While recovery is active, the click never reaches the page, and the result
     * EditorPageRecovery.click returns is reported as handled or not.
     */
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void cadeditor$nativeClick(MouseButtonEvent event,
            CallbackInfoReturnable<Boolean> ci) {
        if (EditorPageRecovery.active((DocumentDriver) (Object) this)) {
            ci.setReturnValue(EditorPageRecovery.click((DocumentDriver) (Object) this, event));
        }
    }

    /**
     * A release during recovery is consumed whole and reported as handled.
     */
    @Inject(method = "mouseReleased", at = @At("HEAD"), cancellable = true)
    private void cadeditor$nativeRelease(MouseButtonEvent event,
            CallbackInfoReturnable<Boolean> ci) {
        if (EditorPageRecovery.active((DocumentDriver) (Object) this)) ci.setReturnValue(true);
    }

    /**
     * As with clicks, EditorPageRecovery.key decides the returned result and the page never sees
     * the key.
     */
    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void cadeditor$nativeKey(KeyEvent event,
            CallbackInfoReturnable<Boolean> ci) {
        if (EditorPageRecovery.active((DocumentDriver) (Object) this)) {
            ci.setReturnValue(EditorPageRecovery.key((DocumentDriver) (Object) this, event));
        }
    }

    @Inject(method = "mouseMoved", at = @At("HEAD"), cancellable = true)
    private void cadeditor$nativeMove(double x, double y, CallbackInfoReturnable<Boolean> ci) {
        cadeditor$blockPageInput(ci);
    }

    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true)
    private void cadeditor$nativeScroll(double x, double y, double dx, double dy,
            CallbackInfoReturnable<Boolean> ci) {
        cadeditor$blockPageInput(ci);
    }

    @Inject(method = "keyReleased", at = @At("HEAD"), cancellable = true)
    private void cadeditor$nativeKeyRelease(KeyEvent event,
            CallbackInfoReturnable<Boolean> ci) {
        cadeditor$blockPageInput(ci);
    }

    @Inject(method = "charTyped", at = @At("HEAD"), cancellable = true)
    private void cadeditor$nativeCharacter(CharacterEvent event,
            CallbackInfoReturnable<Boolean> ci) {
        cadeditor$blockPageInput(ci);
    }

    @Inject(method = "preedit", at = @At("HEAD"), cancellable = true)
    private void cadeditor$nativeComposition(PreeditEvent event,
            CallbackInfoReturnable<Boolean> ci) {
        cadeditor$blockPageInput(ci);
    }

    /**
     * Shared by the input handlers that recovery simply swallows: it returns true without running
     * the page's handler, and otherwise leaves the call untouched.
     */
    @Unique
    private void cadeditor$blockPageInput(CallbackInfoReturnable<Boolean> ci) {
        if (EditorPageRecovery.active((DocumentDriver) (Object) this)) ci.setReturnValue(true);
    }
}
