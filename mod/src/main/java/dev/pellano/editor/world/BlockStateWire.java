package dev.pellano.editor.world;

import com.google.gson.JsonElement;

/** Wire conversions for block state values; both directions currently pass values through unchanged. */
final class BlockStateWire {
    private BlockStateWire() {}
    /**
     * Both directions return the same element, so no value is converted on the way.
     */
    static JsonElement game(JsonElement value) { return value; }
    static JsonElement ui(JsonElement value) { return value; }
}
