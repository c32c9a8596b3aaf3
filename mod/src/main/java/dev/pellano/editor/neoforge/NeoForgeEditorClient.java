/*
 * Client-only entry point; it hooks the client platform into the mod bus before EditorClient setup
 * runs, so the listeners that read its key and reload lists already exist.
 */
package dev.pellano.editor.neoforge;

import dev.pellano.editor.client.EditorClient;
import dev.pellano.editor.platform.ClientPlatform;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod(value = "cadeditor", dist = Dist.CLIENT)
public final class NeoForgeEditorClient {
	public NeoForgeEditorClient(IEventBus bus) {
		((NeoForgeClientPlatform) ClientPlatform.get()).initialize(bus);
		new EditorClient().onInitializeClient();
	}
}
