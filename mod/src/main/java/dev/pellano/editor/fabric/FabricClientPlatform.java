/*
 * Connects the editor's client-side hooks to Fabric API events, with most methods registering the
 * supplied callback on one Fabric event and passing on only the arguments the callback needs.
 * Outgoing requests are split into frames before sending, and incoming replies are handed to the
 * callback on the client thread.
 */
package dev.pellano.editor.fabric;

import com.mojang.brigadier.CommandDispatcher;

import dev.pellano.editor.EditorPackets;
import dev.pellano.editor.EditorWire;
import dev.pellano.editor.platform.ClientPlatform;

import java.util.function.BiPredicate;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.CommonLifecycleEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public final class FabricClientPlatform implements ClientPlatform {
    @Override public KeyMapping registerKey(KeyMapping key) { return KeyMappingHelper.registerKeyMapping(key); }
    @Override public void onCommands(Consumer<CommandDispatcher<Object>> c) {
        // A direct cast between two differently parameterised CommandDispatcher types does not
        // compile, so the dispatcher is widened to a wildcard first; the cast is unchecked, and
        // callers see the source type only as Object.
        ClientCommandRegistrationCallback.EVENT.register((d, r) -> c.accept((CommandDispatcher<Object>) (CommandDispatcher<?>) d));
    }
    @Override public void onTick(Consumer<Minecraft> c) { ClientTickEvents.END_CLIENT_TICK.register(c::accept); }
    @Override public void onStarted(Consumer<Minecraft> c) { ClientLifecycleEvents.CLIENT_STARTED.register(c::accept); }
    @Override public void onStopping(Consumer<Minecraft> c) { ClientLifecycleEvents.CLIENT_STOPPING.register(c::accept); }
    @Override public void onDisconnect(Consumer<Minecraft> c) {
        // The connection handler is dropped; only the client instance reaches the callback.
        ClientPlayConnectionEvents.DISCONNECT.register((h, mc) -> c.accept(mc));
    }
    @Override public void onScreenKey(BiPredicate<Screen, KeyEvent> allow) {
        // Keyboard events are per screen, so the predicate is attached after each screen
        // initialises; false blocks the key.
        ScreenEvents.AFTER_INIT.register((mc, s, w, h) ->
                ScreenKeyboardEvents.allowKeyPress(s).register(allow::test));
    }
    @Override public void onResourcesReload(Runnable c) {
        // The identifier names this reload listener; the listener ignores the resource manager it
        // receives and simply runs the callback on every client resource reload.
        ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloadListener(
                Identifier.parse("cadeditor:registry_invalidation"), (ResourceManagerReloadListener) r -> c.run());
    }
    @Override public void onTagsReload(Runnable c) {
        CommonLifecycleEvents.TAGS_LOADED.register((r, client) -> {
            // TAGS_LOADED also fires for server-side loads; only client loads trigger the
            // callback.
            if (client) c.run();
        });
    }
    /**
     * Fabric reports true only once the connected server has declared that it accepts this payload
     * type, so callers can check before sending.
     */
    @Override public boolean canSend(CustomPacketPayload.Type<?> type) { return ClientPlayNetworking.canSend(type); }
    @Override public void send(EditorPackets.Request request) {
        // EditorWire splits one request into frames, each sent as its own packet in order.
        for (String frame : EditorWire.frames(request.json()))
            ClientPlayNetworking.send(new EditorPackets.Request(frame));
    }
    @Override public void receive(Consumer<EditorPackets.Reply> c) {
        // Fabric networking receivers run off the main thread, so execute moves the callback onto
        // the client thread before it touches game state.
        ClientPlayNetworking.registerGlobalReceiver(EditorPackets.Reply.TYPE,
                (payload, context) -> context.client().execute(() -> c.accept(payload)));
    }
}
