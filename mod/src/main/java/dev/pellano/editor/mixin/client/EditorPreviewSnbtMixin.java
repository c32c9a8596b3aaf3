/*
 * Handles the text-to-compound parse in the target class before it runs, but only for text
 * containing "NaN" or "Infinity" while the "cadeditor:ui/index.html" document is open in a local
 * session. Such text is parsed with ComponentValidation.parseSnbt and the compound is returned in
 * place of the original result. On any failure it logs a diagnostic, returns null, and patches a
 * "preview.problem" message to the document. That message is sent only when the failing text
 * differs from the last one reported for the same driver.
 */
package dev.pellano.editor.mixin.client;

import com.google.gson.JsonObject;

import dev.oriel.mod.client.DocumentDriver;
import dev.oriel.mod.client.OrielScreen;
import dev.pellano.editor.ComponentValidation;
import dev.pellano.editor.EditorDiagnostics;
import dev.pellano.editor.EditorI18n;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.oriel.mod.internal.client.replaced.ItemStacks", remap = false)
public abstract class EditorPreviewSnbtMixin {

    /**
     * Weak keys let a closed driver be collected with its entry; the value is the last failure
     * signature reported to that driver.
     */
    @Unique
    private static final Map<DocumentDriver, String> cadeditor$lastProblem = new WeakHashMap<>();

    @Inject(method = "snbt", at = @At("HEAD"), cancellable = true)
    private static void cadeditor$typedPreview(String text, String what,
                                               CallbackInfoReturnable<CompoundTag> result) {
        // Returning without a value lets the original method run; the cheap text test comes before
        // the screen lookup, and null text is also left alone.
        if (text == null || !text.contains("NaN") && !text.contains("Infinity")) return;
        if (!(Minecraft.getInstance().gui.screen() instanceof OrielScreen screen)
                || !"cadeditor:ui/index.html".equals(screen.driver().name())) return;
        DocumentDriver driver = screen.driver();
        // Server-backed sessions keep the original preview handling.
        if (driver.serverSession()) return;
        try {
            Tag parsed = ComponentValidation.parseSnbt(text, 1048576);
            // A parsed tag that is not a compound is thrown into the same catch as a parse error.
            if (!(parsed instanceof CompoundTag compound)) {
                throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.editorpreviewsnbtmixin.0acf5e4a9a"));
            }
            result.setReturnValue(compound);
        } catch (RuntimeException error) {
            EditorDiagnostics.failure("preview.snbt", what, error);
            // The signature is length plus hash, e.g. "abc" gives "3:96354"; it is not unique, so
            // two different texts can share it.
            String signature = text.length() + ":" + text.hashCode();
            // put returns the previous signature, which is null the first time, so the first
            // failure for a driver is always reported and an identical repeat is not.
            if (!signature.equals(cadeditor$lastProblem.put(driver, signature))) {
                JsonObject problem = new JsonObject();
                problem.addProperty("signature", signature);
                // String.valueOf turns a null message into "null"; the text is then cut to at most
                // 1000 characters.
                String message = String.valueOf(error.getMessage());
                problem.addProperty("error", message.substring(0, Math.min(1000, message.length())));
                // A delivery failure is logged on its own so it does not escape the handler.
                try { driver.patch("preview.problem", problem); } catch (RuntimeException delivery) {
                    EditorDiagnostics.failure("preview.problem.delivery", what, delivery);
                }
            }
            // Setting a null return value also cancels the original parse.
            result.setReturnValue(null);
        }
    }
}
