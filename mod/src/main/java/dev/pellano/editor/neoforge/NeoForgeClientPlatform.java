/*
 * Adapts the editor's client hooks to NeoForge. Most hooks attach a listener to the game event bus
 * straight away. Key mappings, resource-reload callbacks and the reply handler are kept in fields
 * instead, and listeners that initialize puts on the mod bus read them only when their event
 * fires. Outgoing requests are split into frames, and incoming replies go to the single consumer
 * given to receive.
 */
package dev.pellano.editor.neoforge;

import com.mojang.brigadier.CommandDispatcher;

import dev.pellano.editor.EditorPackets;
import dev.pellano.editor.EditorWire;
import dev.pellano.editor.platform.ClientPlatform;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.lifecycle.ClientStartedEvent;
import net.neoforged.neoforge.client.event.lifecycle.ClientStoppingEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

public final class NeoForgeClientPlatform implements ClientPlatform {
	/**
	 * Key mappings collected by registerKey; they are handed to the game only when
	 * RegisterKeyMappingsEvent fires.
	 */
	private final List<KeyMapping> keys = new ArrayList<>();
	/**
	 * Callbacks from onResourcesReload; the listener added in initialize runs them in insertion
	 * order on each client resource reload.
	 */
	private final List<Runnable> reloads = new ArrayList<>();
	/**
	 * Single reply handler; a later call to receive replaces it, and it must be set before any
	 * Reply arrives because the payload handler calls it without a check.
	 */
	private Consumer<EditorPackets.Reply> receiver;

	void initialize(IEventBus bus) {
		bus.addListener((RegisterKeyMappingsEvent event) -> keys.forEach(event::register));
		// The reload listener, registered under the id cadeditor:registry_invalidation, ignores
		// the resource manager and only runs the stored callbacks.
		bus.addListener((AddClientReloadListenersEvent event) -> event.addListener(
			Identifier.parse("cadeditor:registry_invalidation"), (ResourceManagerReloadListener) ignored -> reloads.forEach(Runnable::run)));
		bus.addListener((RegisterClientPayloadHandlersEvent event) -> event.register(EditorPackets.Reply.TYPE,
			(payload, context) -> receiver.accept(payload)));
	}

	@Override
	public KeyMapping registerKey(KeyMapping key) { keys.add(key); return key; }

	@Override
	@SuppressWarnings("unchecked")
	public void onCommands(Consumer<CommandDispatcher<Object>> consumer) { NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent event) -> consumer.accept((CommandDispatcher<Object>) (CommandDispatcher<?>) event.getDispatcher())); }

	@Override
	public void onTick(Consumer<Minecraft> consumer) { NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> consumer.accept(Minecraft.getInstance())); }

	@Override
	public void onStarted(Consumer<Minecraft> consumer) { NeoForge.EVENT_BUS.addListener((ClientStartedEvent event) -> consumer.accept(Minecraft.getInstance())); }

	@Override
	public void onStopping(Consumer<Minecraft> consumer) { NeoForge.EVENT_BUS.addListener((ClientStoppingEvent event) -> consumer.accept(Minecraft.getInstance())); }

	@Override
	public void onDisconnect(Consumer<Minecraft> consumer) { NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> consumer.accept(Minecraft.getInstance())); }

	@Override
	public void onScreenKey(BiPredicate<Screen, KeyEvent> allow) {
		// Cancels the key press before the screen handles it whenever allow returns false;
		// returning true lets it through.
		NeoForge.EVENT_BUS.addListener((ScreenEvent.KeyPressed.Pre event) -> { if (!allow.test(event.getScreen(), event.getKeyEvent())) event.setCanceled(true); });
	}

	@Override
	public void onResourcesReload(Runnable callback) { reloads.add(callback); }

	@Override
	public void onTagsReload(Runnable callback) { NeoForge.EVENT_BUS.addListener((TagsUpdatedEvent event) -> callback.run()); }

	@Override
	public boolean canSend(CustomPacketPayload.Type<?> type) {
		var connection = Minecraft.getInstance().getConnection();
		// False when there is no connection or the server has not opened this payload's channel,
		// which can happen because the channel is registered as optional.
		return connection != null && connection.hasChannel(type.id());
	}

	@Override
	public void send(EditorPackets.Request request) {
		// Each frame from EditorWire.frames of the request JSON goes out as its own Request
		// packet, so one request may take several packets.
		for (String frame : EditorWire.frames(request.json())) ClientPacketDistributor.sendToServer(new EditorPackets.Request(frame));
	}

	@Override
	public void receive(Consumer<EditorPackets.Reply> consumer) { receiver = consumer; }
}
