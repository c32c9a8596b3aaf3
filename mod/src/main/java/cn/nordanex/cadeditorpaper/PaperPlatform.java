/*
 * Implements the editor's platform contract for Paper. Registration methods append callbacks to
 * copy-on-write lists, and package-private dispatch methods called by the plugin run each list in
 * registration order. Services that the core calls directly, such as paths, versions, permissions,
 * tag keys, quiet game-mode changes and detached players, are answered from the bound plugin,
 * Bukkit and server internals. Replies leave through send as plugin messages, and requests arrive
 * through received. Commands are collected into a scratch dispatcher and then handed to Paper's
 * registrar. Any method that goes through plugin() throws until bind has run.
 */
package cn.nordanex.cadeditorpaper;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import dev.pellano.editor.EditorPackets;
import dev.pellano.editor.EditorWire;
import dev.pellano.editor.platform.Platform;

import io.netty.handler.codec.DecoderException;
import io.papermc.paper.command.brigadier.Commands;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.tags.TagKey;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.level.GameType;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.jspecify.annotations.Nullable;

/**
 * The Paper implementation of {@link Platform}.
 */
public final class PaperPlatform implements Platform {

    /**
     * Copy-on-write lists let callbacks be added while a dispatch loop is iterating, without a
     * ConcurrentModificationException; the running loop works on a snapshot and does not see the
     * addition.
     */
    private final List<Consumer<MinecraftServer>> starting = new CopyOnWriteArrayList<>();

    private final List<Consumer<MinecraftServer>> stopped = new CopyOnWriteArrayList<>();

    private final List<Runnable> dataReload = new CopyOnWriteArrayList<>();

    private final List<Consumer<ServerPlayer>> disconnect = new CopyOnWriteArrayList<>();

    private final List<Consumer<CommandDispatcher<CommandSourceStack>>> commands = new CopyOnWriteArrayList<>();

    private final List<BiConsumer<ServerPlayer, EditorPackets.Request>> receivers = new CopyOnWriteArrayList<>();

    /**
     * Volatile so that a binding made on the enabling thread is visible to any thread that later
     * calls plugin().
     */
    private volatile @Nullable CadEditorPaperPlugin plugin;

    void bind(CadEditorPaperPlugin plugin) {
        this.plugin = plugin;
        try {
            // Creates the data folder that configDir and historyDir resolve against; an I/O
            // failure surfaces as UncheckedIOException.
            Files.createDirectories(plugin.getDataFolder().toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private CadEditorPaperPlugin plugin() {
        CadEditorPaperPlugin p = this.plugin;
        if (p == null) {
            throw new IllegalStateException("The CAD Editor Paper platform is not bound to its plugin");
        }
        return p;
    }

    @Override
    public Path configDir() {
        return plugin().getDataFolder().toPath();
    }

    @Override
    public List<String> modIds() {
        return List.of("minecraft", "cadeditor");
    }

    @Override
    public String modVersion(String id) {
        // Only the two ids that modIds lists have real versions; any other id yields "unknown".
        return switch (id) {
            case "cadeditor" -> plugin().getPluginMeta().getVersion();
            case "minecraft" -> Bukkit.getMinecraftVersion();
            default -> "unknown";
        };
    }

    @Override
    public String tagTranslationKey(TagKey<?> tag) {
        Identifier registry = tag.registry().identifier();
        Identifier location = tag.location();
        // Worked example: registry minecraft:worldgen/biome with tag c:is_hot gives
        // tag.worldgen.biome.c.is_hot. A registry in namespace foo would add "foo." right after
        // "tag.".
        StringBuilder key = new StringBuilder("tag.");
        if (!registry.getNamespace().equals("minecraft")) {
            key.append(registry.getNamespace()).append('.');
        }
        key.append(registry.getPath().replace('/', '.'))
                .append('.').append(location.getNamespace())
                .append('.').append(location.getPath().replace('/', '.'));
        return key.toString();
    }

    @Override
    public void onServerStarting(Consumer<MinecraftServer> callback) {
        this.starting.add(callback);
    }

    @Override
    public void onServerStopped(Consumer<MinecraftServer> callback) {
        this.stopped.add(callback);
    }

    @Override
    public void onDataReload(Runnable callback) {
        this.dataReload.add(callback);
    }

    @Override
    public void onDisconnect(Consumer<ServerPlayer> callback) {
        this.disconnect.add(callback);
    }

    @Override
    public void onCommands(Consumer<CommandDispatcher<CommandSourceStack>> callback) {
        this.commands.add(callback);
    }

    @Override
    public void receive(BiConsumer<ServerPlayer, EditorPackets.Request> callback) {
        this.receivers.add(callback);
    }

    @Override
    public void send(ServerPlayer player, EditorPackets.Reply reply) {
        CadEditorPaperPlugin owner = plugin();
        // Each frame that EditorWire.frames returns for the reply JSON is wrapped in a new Reply
        // and encoded as its own plugin message, in iteration order.
        for (String frame : EditorWire.frames(reply.json())) {
            player.getBukkitEntity().sendPluginMessage(owner, EditorChannel.REPLY,
                    EditorChannel.encodeReply(new EditorPackets.Reply(frame), player.registryAccess()));
        }
    }

    @Override
    public boolean hasPermission(ServerPlayer player, String node, boolean fallback) {
        CraftPlayer bukkit = player.getBukkitEntity();
        // A node that is explicitly set decides the result whether it is granted or denied; a node
        // that is not set returns the caller's fallback.
        return bukkit.isPermissionSet(node) ? bukkit.hasPermission(node) : fallback;
    }

    @Override
    public Path historyDir(MinecraftServer server) {
        return configDir().resolve("history");
    }

    @Override
    public int enderChestSize() {
        // Builds a throwaway container with a null owner only to read its size.
        return new PlayerEnderChestContainer(null).getContainerSize();
    }

    @Override
    public void setGameModeQuietly(ServerPlayer player, GameType mode) {
        // The player's current mode is passed as the previous mode to the two-argument setter.
        PaperAccess.setGameModeForPlayer(player.gameMode, mode, player.gameMode());
    }

    @Override
    public ServerPlayer detachedPlayer(MinecraftServer server, ServerLevel level, GameProfile profile,
            ServerStatsCounter stats, PlayerAdvancements advancements) {
        return DetachedPlayer.create(server, level, profile, stats, advancements);
    }

    // ─── Lifecycle, invoked by the plugin ───

    void serverStarting(MinecraftServer server) {
        // Callbacks run in registration order. An exception from one skips the remaining callbacks
        // and propagates to the plugin; the same holds for every dispatch loop below.
        for (Consumer<MinecraftServer> c : this.starting) {
            c.accept(server);
        }
    }

    void serverStopped(MinecraftServer server) {
        for (Consumer<MinecraftServer> c : this.stopped) {
            c.accept(server);
        }
    }

    void dataReloaded() {
        for (Runnable r : this.dataReload) {
            r.run();
        }
    }

    void disconnected(ServerPlayer player) {
        for (Consumer<ServerPlayer> c : this.disconnect) {
            c.accept(player);
        }
    }

    /**
     * Decodes an inbound request and forwards it to the receivers. A request that
     * fails to decode is logged and dropped.
     */
    void received(ServerPlayer player, byte[] body) {
        EditorPackets.Request request;
        try {
            request = EditorChannel.decodeRequest(body, player.registryAccess());
        } catch (DecoderException | IndexOutOfBoundsException e) {
            plugin().getSLF4JLogger().warn("Dropped a malformed CAD Editor request from {}: {}",
                    player.getScoreboardName(), e.getMessage());
            return;
        }
        for (BiConsumer<ServerPlayer, EditorPackets.Request> r : this.receivers) {
            r.accept(player, request);
        }
    }

    // ─── Commands ───

    void registerCommands(Commands registrar) {
        // The core's callbacks build their commands in a plain Brigadier dispatcher typed on the
        // vanilla source. Only literal children of the root are then passed on; any other kind of
        // root child is skipped.
        CommandDispatcher<CommandSourceStack> scratch = new CommandDispatcher<>();
        for (Consumer<CommandDispatcher<CommandSourceStack>> c : this.commands) {
            c.accept(scratch);
        }
        for (CommandNode<CommandSourceStack> node : scratch.getRoot().getChildren()) {
            if (node instanceof LiteralCommandNode<CommandSourceStack> literal) {
                // The node is registered unchanged; only its generic source type is
                // recast to the Paper one the registrar declares.
                registrar.register(paperNode(literal), "CAD Editor server command");
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static LiteralCommandNode<io.papermc.paper.command.brigadier.CommandSourceStack> paperNode(
            LiteralCommandNode<CommandSourceStack> node) {
        // Generic types are erased, so this cast returns the same node object and changes none of
        // its data.
        return (LiteralCommandNode) node;
    }
}
