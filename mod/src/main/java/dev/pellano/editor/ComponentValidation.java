/*
 * Checks and canonicalizes one component value sent by the editor. validate resolves the component
 * type through type() and picks the input format. normalize then decodes the input with the type's
 * codec and encodes it again as both SNBT and JSON, using registry-aware ops. Every
 * RuntimeException becomes an "ok": false reply. SNBT text goes through parseSnbt, which applies a
 * character limit before parsing.
 */
package dev.pellano.editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

/** Validation for direct component editing. */
public final class ComponentValidation {
  private ComponentValidation() {}

  /**
   * Throws IllegalArgumentException for an id that does not parse, is not registered, or names a
   * type without a codec, so validate turns each of these into an error reply.
   */
  public static DataComponentType<?> type(String id) {
    var key = Identifier.tryParse(id);
    if (key == null || !BuiltInRegistries.DATA_COMPONENT_TYPE.containsKey(key))
      throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.componentvalidation.9026297c8a", id));
    DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(key);
    if (type.codec() == null)
      throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.componentvalidation.942e7e98a3", id));
    return type;
  }

  public static Tag parseSnbt(String text) {
    // Uses a default limit of 8192 characters.
    return parseSnbt(text, 8192);
  }

  /** Parses SNBT text no longer than the given number of characters. */
  public static Tag parseSnbt(String text, int maximumCharacters) {
    // The length is checked before parsing, so oversized text is never handed to the parser.
    if (text.length() > maximumCharacters)
      throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.componentvalidation.a06b98cd3b", maximumCharacters));
    try {
      return SpecialFloatingPointSnbt.parse(text);
    } catch (CommandSyntaxException failure) {
      // Rewraps the parser's checked exception as a RuntimeException so validate's handler catches
      // it and the parser message becomes the reply's error.
      throw new IllegalArgumentException(failure.getMessage(), failure);
    }
  }

  /**
   * Validates and canonicalizes a component editor request without side effects. Failures are
   * reported in the reply as "ok": false with an error message.
   */
  public static JsonObject validate(JsonObject request, RegistryAccess access) {
    var reply = new JsonObject();
    // Only a primitive request id is echoed. It is added before the try block, so it also appears
    // on failure replies.
    if (request.has("requestId") && request.get("requestId").isJsonPrimitive())
      reply.add("requestId", request.get("requestId"));
    try {
      String componentId = StackCodec.string(request, "component");
      // Identifier.parse throws on a malformed id, which fails the request before the type lookup;
      // on success the id is echoed in its parsed string form.
      reply.addProperty("component", Identifier.parse(componentId).toString());
      // An explicit "format" wins; otherwise the presence of an "snbt" member selects SNBT, else
      // JSON. For example, {"component": ..., "value": {...}} is treated as JSON.
      String format = request.has("format") ? StackCodec.string(request, "format")
          : request.has("snbt") ? "snbt" : "json";
      // The "snbt" member takes precedence over "value" even when format is "json", in which case
      // that element is decoded by the JSON codec.
      JsonElement input = request.has("snbt") ? request.get("snbt") : request.get("value");
      if (input == null) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.componentvalidation.5204b5471b"));
      normalize(reply, type(componentId), format, input, access);
      // The finished reply, including the normalized fields, must stay within 23980 characters; a
      // larger reply is turned into a failure.
      if (reply.toString().length() > 23980)
        throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.componentvalidation.ab4c6addd1"));
      reply.addProperty("ok", true);
    } catch (RuntimeException failure) {
      // The size check fails after normalize has already written these fields, so they are removed
      // to keep error replies small; "format" and "component" stay.
      reply.remove("normalized"); reply.remove("snbt"); reply.remove("json");
      reply.addProperty("ok", false);
      // Falls back to the exception's simple class name when there is no message, and caps the
      // error text at 2000 characters.
      String message = failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
      reply.addProperty("error", message.substring(0, Math.min(message.length(), 2000)));
    }
    return reply;
  }

  private static <T> void normalize(
      JsonObject reply, DataComponentType<T> type, String format, JsonElement input, RegistryAccess access) {
    // Both ops come from the registry access so codecs that refer to registry entries can resolve
    // them.
    var nbtOps = access.createSerializationContext(NbtOps.INSTANCE);
    var jsonOps = access.createSerializationContext(JsonOps.INSTANCE);
    T value;
    if (format.equals("snbt")) {
      // SNBT input must arrive as a JSON string primitive.
      if (!input.isJsonPrimitive() || !input.getAsJsonPrimitive().isString())
        throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.componentvalidation.6c88d71e81"));
      // getOrThrow turns a codec error into a runtime exception, which validate reports.
      value = type.codec().parse(nbtOps, parseSnbt(input.getAsString())).getOrThrow();
    } else if (format.equals("json")) {
      value = type.codec().parse(jsonOps, input).getOrThrow();
    } else {
      throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.componentvalidation.24b8fa6c8a"));
    }
    // Re-encoding the decoded value gives canonical forms in both formats, whichever format came
    // in.
    String snbt = type.codec().encodeStart(nbtOps, value).getOrThrow().toString();
    var json = StackCodec.pageJson(type.codec().encodeStart(jsonOps, value).getOrThrow());
    reply.addProperty("format", format);
    reply.addProperty("snbt", snbt);
    reply.add("json", json);
    // "normalized" repeats the canonical form in the caller's own format; deepCopy keeps it a
    // separate tree from "json".
    reply.add("normalized", format.equals("snbt") ? new JsonPrimitive(snbt) : json.deepCopy());
  }
}
