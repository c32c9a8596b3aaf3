/*
 * Fabric's common entrypoint: it registers the request payload for client-to-server play and the
 * reply payload for server-to-client play, then runs the shared EditorMod startup.
 */
package dev.pellano.editor.fabric;

import dev.pellano.editor.EditorMod;
import dev.pellano.editor.EditorPackets;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

/** Registers wire types (without class-loading the client) and delegates the portable lifecycle. */
public final class FabricEditor implements ModInitializer {
    @Override
    public void onInitialize() {
        PayloadTypeRegistry.serverboundPlay().register(EditorPackets.Request.TYPE, EditorPackets.Request.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(EditorPackets.Reply.TYPE, EditorPackets.Reply.CODEC);
        new EditorMod().onInitialize();
    }
}
