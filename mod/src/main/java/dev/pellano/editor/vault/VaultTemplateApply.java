/*
 * Converts a template apply request into an ordinary edit request. expand checks the op and a key
 * whitelist, takes the target slot's current snapshot against the session baseline, lets
 * VaultTemplates build the edit from it, then copies the routing keys over.
 */
package dev.pellano.editor.vault;

import com.google.gson.JsonObject;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorSessions;
import dev.pellano.editor.StackCodec;
import dev.pellano.editor.world.WorldEditSessions;
import dev.pellano.editor.world.WorldTarget;

import java.util.Set;

/** Expands a vault_template apply request into an ordinary edit against the target's current snapshot. */
public final class VaultTemplateApply {
    private VaultTemplateApply() {}

    public static JsonObject expand(WorldTarget target, WorldEditSessions.State state, JsonObject request) {
        if (!StackCodec.string(request, "op").equals("apply")) {
            EditorSessions.fail("invalid_request", EditorI18n.tr("cadeditor.message.vaulttemplateapply.bb7bfbd824"));
        }
        for (String key : request.keySet()) {
            // Each request key must be in this set; vault_template is the only payload key
            // allowed.
            if (!Set.of("op", "requestId", "slot", "revision", "vault_template", "updateNeighbors").contains(key)) {
                EditorSessions.fail("invalid_request", EditorI18n.tr("cadeditor.message.vaulttemplateapply.f0a27c9549"));
            }
        }
        // The snapshot is read at apply time, so the template is expanded against the target's
        // current contents.
        JsonObject snapshot = target.snapshot(state.slot, false, state.baseline);
        JsonObject edit = VaultTemplates.expand(StackCodec.object(request, "vault_template"), snapshot);
        for (String key : Set.of("op", "requestId", "slot", "revision", "updateNeighbors")) {
            // Copies every routing key except vault_template into the edit; deepCopy keeps the
            // edit from sharing JSON elements with the request.
            if (request.has(key)) edit.add(key, request.get(key).deepCopy());
        }
        return edit;
    }
}
