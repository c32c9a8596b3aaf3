/*
 * Declares the operations the shared editor core needs from whichever mod loader hosts it, with
 * one implementation found through ServiceLoader and reached via get.
 */
package dev.pellano.editor.platform;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import dev.pellano.editor.EditorPackets;

import java.nio.file.Path;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The loader-specific surface the shared mod core needs: server lifecycle hooks, networking, and platform facts
 * (config directory, loaded mods, permissions).
 */
public interface Platform {
	/** Holds the implementation found through {@link ServiceLoader}, loaded on first use. */
	final class Holder {
		/**
		 * The holder class defers the ServiceLoader search until get is first called. If no
		 * provider exists, orElseThrow makes class initialization fail, so get throws.
		 */
		private static final Platform INSTANCE = ServiceLoader.load(Platform.class).findFirst().orElseThrow();

		private Holder() {
		}
	}

	static Platform get() {
		return Holder.INSTANCE;
	}

	Path configDir();

	List<String> modIds();

	default boolean isModLoaded(String id) {
		return modIds().contains(id);
	}

	String modVersion(String id);

	/**
	 * By default the player and node are ignored and the fallback is returned, and implementations
	 * may override this to consult a permission system.
	 */
	default boolean hasPermission(ServerPlayer player, String node, boolean fallback) {
		return fallback;
	}

	/**
	 * History is stored in a cadeditor-history folder under the world's root directory unless this
	 * is overridden.
	 */
	default Path historyDir(MinecraftServer server) {
		return server.getWorldPath(LevelResource.ROOT).resolve("cadeditor-history");
	}

	int enderChestSize();

	void setGameModeQuietly(ServerPlayer player, GameType mode);

	ServerPlayer detachedPlayer(MinecraftServer server, ServerLevel level, GameProfile profile,
			ServerStatsCounter stats, PlayerAdvancements advancements);

	/**
	 * Does nothing by default, so implementations with no cleanup for detached players need not
	 * override it.
	 */
	default void releaseDetachedPlayer(ServerPlayer player) {
	}

	String tagTranslationKey(TagKey<?> tag);

	void onServerStarting(Consumer<MinecraftServer> handler);

	void onServerStopped(Consumer<MinecraftServer> handler);

	void onDataReload(Runnable handler);

	void onDisconnect(Consumer<ServerPlayer> handler);

	void onCommands(Consumer<CommandDispatcher<CommandSourceStack>> handler);

	/**
	 * Registers a handler for incoming editor requests, while send carries replies the other way
	 * to one player.
	 */
	void receive(BiConsumer<ServerPlayer, EditorPackets.Request> handler);

	void send(ServerPlayer player, EditorPackets.Reply reply);
}
