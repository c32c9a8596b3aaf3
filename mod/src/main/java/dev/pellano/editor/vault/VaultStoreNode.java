package dev.pellano.editor.vault;

import com.google.gson.JsonElement;

/** A JSON value paired with its nesting depth. */
record VaultStoreNode(JsonElement value, int depth) {}
