/*
 * Fabric's client entrypoint; it passes client startup to a new EditorClient.
 */
package dev.pellano.editor.fabric;

import dev.pellano.editor.client.EditorClient;

import net.fabricmc.api.ClientModInitializer;

public final class FabricEditorClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        new EditorClient().onInitializeClient();
    }
}
