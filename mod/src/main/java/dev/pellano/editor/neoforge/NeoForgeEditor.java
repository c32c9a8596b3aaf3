/*
 * Mod entry point for both sides. It runs the shared EditorMod setup, then registers the editor's
 * two payload types under network version 1 as optional. Replies flow server to client. Requests
 * flow client to server and are passed to NeoForgePlatform only when the sender is a ServerPlayer.
 */
package dev.pellano.editor.neoforge;

import dev.pellano.editor.EditorMod;
import dev.pellano.editor.EditorPackets;
import dev.pellano.editor.platform.Platform;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@Mod("cadeditor")
public final class NeoForgeEditor {
	public NeoForgeEditor(IEventBus bus) {
		new EditorMod().onInitialize();
		bus.addListener((RegisterPayloadHandlersEvent event) -> {
			var registrar = event.registrar("1").optional();
			registrar.playToClient(EditorPackets.Reply.TYPE, EditorPackets.Reply.CODEC);
			registrar.playToServer(EditorPackets.Request.TYPE, EditorPackets.Request.CODEC, (payload, context) -> {
				if (context.player() instanceof ServerPlayer player) ((NeoForgePlatform) Platform.get()).receiveRequest(player, payload);
			});
		});
	}
}
