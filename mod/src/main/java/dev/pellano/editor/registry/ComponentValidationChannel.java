/*
 * Answers "validate_component" messages on the client thread with the plain ComponentValidation
 * result, adding no errors array. It uses the same limits as the schema channel: at most 8192
 * characters per request, at most 20 requests per second, and a loaded world. Each attach call
 * keeps its own counter.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonObject;

import dev.oriel.mod.client.DocumentDriver;
import dev.pellano.editor.ComponentValidation;
import dev.pellano.editor.EditorI18n;

import net.minecraft.client.Minecraft;

final class ComponentValidationChannel {
    private ComponentValidationChannel() {}
    static void attach(DocumentDriver driver) {
        // window[0]: current second, window[1]: requests seen in that second
        long[] window = {0, 0};
        driver.onMessage("validate_component", value -> {
            if (driver.serverSession() || value == null || !value.isJsonObject()) return;
            JsonObject request = value.getAsJsonObject(); var mc = Minecraft.getInstance();
            mc.execute(() -> {
                // The counter restarts whenever the wall-clock second from nanoTime changes.
                long second = System.nanoTime() / 1_000_000_000L; if (window[0] != second) { window[0] = second; window[1] = 0; }
                JsonObject response; if (request.toString().length() > 8_192 || ++window[1] > 20 || mc.level == null) {
                    response = new JsonObject(); response.addProperty("ok", false);
                    // The requestId is echoed only on rejections; accepted replies carry whatever
                    // the validation returns.
                    if (request.has("requestId") && request.get("requestId").isJsonPrimitive()) response.add("requestId", request.get("requestId"));
                    response.addProperty("error", mc.level == null ? EditorI18n.tr("cadeditor.message.componentschemachannel.380c513b2e") : EditorI18n.tr("cadeditor.message.componentschemachannel.e2b443bea4"));
                } else response = ComponentValidation.validate(request, mc.level.registryAccess());
                driver.patchJson("validate_component.result", response.toString());
            });
        });
    }
}
