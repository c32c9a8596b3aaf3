/*
 * Turns world-page messages into edit requests for world edit sessions. `playerSlot` turns one of
 * three exact message shapes into an entity slot. `Binding` holds the slot, revision and read-only
 * flag from an opened world envelope and writes them onto each edit. It deep-copies the slot when
 * built and when read, so no caller can change the bound slot.
 */
package dev.pellano.editor.client;

import com.google.gson.JsonObject;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorSessions;
import dev.pellano.editor.StackCodec;
import dev.pellano.editor.world.WorldEditSessions;

import java.util.Objects;
import java.util.UUID;

/** Converts a shared world envelope and page revision into edit requests. */
public final class WorldPageTarget {
    private WorldPageTarget() {
    }

    /** Builds the player-slot structure for a self, online or offline player message. */
    public static JsonObject playerSlot(JsonObject message, String dimension) {
        JsonObject slot = new JsonObject();
        slot.addProperty("kind", "entity");
        slot.addProperty("dim", dimension);
        // Size checks reject extra fields: {"self":true} gives self, {"uuid":u} gives online,
        // {"uuid":u,"offline":true} gives offline, and {"self":false} or any other shape throws.
        if (message.size() == 1 && message.has("self") && message.get("self").isJsonPrimitive()
                && message.getAsJsonPrimitive("self").isBoolean() && message.get("self").getAsBoolean()) {
            slot.addProperty("player", "self");
        } else if (message.size() == 1 && message.has("uuid")) {
            slot.addProperty("player", "online");
            // Parsing and reprinting the UUID puts it in canonical lowercase form; malformed text
            // throws IllegalArgumentException.
            slot.addProperty("uuid", UUID.fromString(StackCodec.string(message, "uuid")).toString());
        } else if (message.size() == 2 && message.has("uuid") && message.has("offline")
                && message.get("offline").isJsonPrimitive()
                && message.getAsJsonPrimitive("offline").isBoolean()
                && message.get("offline").getAsBoolean()) {
            slot.addProperty("player", "offline");
            slot.addProperty("uuid", UUID.fromString(StackCodec.string(message, "uuid")).toString());
        } else {
            throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.worldpagetarget.b548316a38"));
        }
        return slot;
    }

    /** A page-scoped slot handle. */
    public record Binding(JsonObject slot, String revision, boolean readOnly) {
        public Binding(JsonObject slot, String revision) {
            this(slot, revision, false);
        }
        public Binding {
            // Copying on entry means later changes to the caller's object do not reach the
            // binding.
            slot = slot.deepCopy();
        }

        @Override
        public JsonObject slot() {
            return slot.deepCopy();
        }

        /**
         * A missing "readOnly" field means the binding is writable.
         */
        public static Binding opened(JsonObject world) {
            return new Binding(StackCodec.object(world, "slot"),
                    StackCodec.string(world, "revision"),
                    world.has("readOnly") && world.get("readOnly").getAsBoolean());
        }

        /**
         * The read-only check runs first. Then the edit's slot must match the bound target and
         * carry an equal token; when both lack a token, Objects.equals counts them as equal. The
         * request is a copy of the edit with "op", "slot" and "revision" overwritten, so the page
         * cannot send a different slot or revision.
         */
        public JsonObject bind(JsonObject edit, boolean undo) {
            if (readOnly)
                throw new EditorSessions.Failure("read_only", EditorI18n.tr("cadeditor.ui.world.readonly"));
            JsonObject supplied = StackCodec.object(edit, "slot");
            if (!WorldEditSessions.sameTarget(slot, supplied)
                    || !Objects.equals(slot.get("token"), supplied.get("token")))
                throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.worldpagetarget.9bbb09830b"));
            JsonObject request = edit.deepCopy();
            request.addProperty("op", undo ? "undo" : "apply");
            request.add("slot", slot.deepCopy());
            request.addProperty("revision", revision);
            return request;
        }
    }
}
