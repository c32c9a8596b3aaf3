/*
 * Server-side counterpart of the platform. It answers queries about the config folder and loaded
 * mods, and forwards server lifecycle, data reload, logout and command events to callbacks.
 * Incoming requests reach the consumer set by receive through receiveRequest, which
 * NeoForgeEditor's payload handler calls. Outgoing replies are split into frames before sending.
 */
package dev.pellano.editor.neoforge;

import com.mojang.brigadier.CommandDispatcher;

import dev.pellano.editor.EditorPackets;
import dev.pellano.editor.EditorWire;
import dev.pellano.editor.platform.ModPlatform;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforgespi.language.IModInfo;

public final class NeoForgePlatform implements ModPlatform {
	/**
	 * Set by receive; receiveRequest calls it without a null check, so it must be set before the
	 * first request is handled.
	 */
	private BiConsumer<ServerPlayer, EditorPackets.Request> receiver;

	@Override
	public Path configDir() { return FMLPaths.CONFIGDIR.get(); }

	@Override
	public List<String> modIds() { return ModList.get().getMods().stream().map(IModInfo::getModId).toList(); }

	@Override
	public String modVersion(String id) {
		// Falls back to "unknown" when no mod with this id is loaded.
		return ModList.get().getModContainerById(id).map(container -> container.getModInfo().getVersion().toString()).orElse("unknown");
	}

	@Override
	public String tagTranslationKey(TagKey<?> key) { return Tags.getTagTranslationKey(key); }

	@Override
	public void onServerStarting(Consumer<MinecraftServer> consumer) { NeoForge.EVENT_BUS.addListener((ServerStartingEvent event) -> consumer.accept(event.getServer())); }

	@Override
	public void onServerStopped(Consumer<MinecraftServer> consumer) { NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> consumer.accept(event.getServer())); }

	/**
	 * Data reload is tied to TagsUpdatedEvent, the same event the client platform uses for tag
	 * reloads.
	 */
	@Override
	public void onDataReload(Runnable callback) { NeoForge.EVENT_BUS.addListener((TagsUpdatedEvent event) -> callback.run()); }

	@Override
	public void onDisconnect(Consumer<ServerPlayer> consumer) {
		NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
			// Only ServerPlayer entities reach the consumer; any other logged-out entity is
			// ignored.
			if (event.getEntity() instanceof ServerPlayer player) consumer.accept(player);
		});
	}

	@Override
	public void onCommands(Consumer<CommandDispatcher<CommandSourceStack>> consumer) { NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> consumer.accept(event.getDispatcher())); }

	@Override
	public void receive(BiConsumer<ServerPlayer, EditorPackets.Request> consumer) { receiver = consumer; }

	void receiveRequest(ServerPlayer player, EditorPackets.Request payload) { receiver.accept(player, payload); }

	@Override
	public void send(ServerPlayer player, EditorPackets.Reply reply) {
		// Mirrors the client send: each frame of the reply JSON goes to the player as a separate
		// Reply packet.
		for (String frame : EditorWire.frames(reply.json())) PacketDistributor.sendToPlayer(player, new EditorPackets.Reply(frame));
	}
}
