/*
 * Adds a bounded "errors" array and a "path_precision" marker to the result of
 * ComponentValidation.validate. On failure it tries field-level errors from the derived schema,
 * but only for non-SNBT requests that carry a "value". If that yields nothing, it falls back to
 * one root "$" error with the codec message. The errors are then capped at 16, and the whole
 * result is capped at 24,000 characters.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.pellano.editor.ComponentValidation;
import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.StackCodec;

import net.minecraft.core.RegistryAccess;

public final class ComponentSchemaValidation {
    private ComponentSchemaValidation() {}

    public static JsonObject validate(JsonObject request, RegistryAccess access) {
        JsonObject out = ComponentValidation.validate(request, access);
        JsonArray errors = new JsonArray();
        if (!out.get("ok").getAsBoolean()) {
            // && binds tighter than ||, so the request counts as SNBT if it has an "snbt" key or
            // if "format" is "snbt".
            boolean snbt = request.has("snbt") || request.has("format") && request.get("format").isJsonPrimitive() && request.get("format").getAsString().equals("snbt");
            if (!snbt && request.has("value")) {
                // A failure while deriving or comparing the schema is ignored; errors stays empty,
                // so the root fallback below applies.
                try { errors = ComponentSchema.errors(ComponentSchema.derive(StackCodec.string(request, "component"), access), request.get("value"), access); }
                catch (RuntimeException ignored) {}
            }
            if (errors.isEmpty()) ComponentSchema.addError(errors, "$", "codec", out.get("error").getAsString());
        }
        // For example, 20 errors lose the last 4 and the result gets errors_truncated.
        boolean truncated = errors.size() > 16; while (errors.size() > 16) errors.remove(errors.size() - 1);
        out.add("errors", errors);
        if (truncated) out.addProperty("errors_truncated", true);
        // A single error at "$" means only the whole component could be blamed; otherwise the
        // errors point at fields.
        out.addProperty("path_precision", errors.isEmpty() ? "none" : errors.size() == 1 && errors.get(0).getAsJsonObject().get("path").getAsString().equals("$") ? "component" : "field");
        // An oversized result loses its bulky fields, is forced to ok=false and gets a single
        // result_limit error.
        if (out.toString().length() > 24_000) {
            out.remove("normalized"); out.remove("snbt"); out.remove("json"); out.addProperty("ok", false);
            out.addProperty("error", EditorI18n.tr("cadeditor.message.componentschemavalidation.b9e8d26553")); JsonArray limited = new JsonArray(); ComponentSchema.addError(limited, "$", "result_limit", out.get("error").getAsString()); out.add("errors", limited); out.addProperty("path_precision", "component");
        }
        return out;
    }
}
