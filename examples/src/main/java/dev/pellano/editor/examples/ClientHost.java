package dev.pellano.editor.examples;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import dev.oriel.engine.dom.Scripts;
import dev.oriel.mod.client.DocumentDriver;
import dev.oriel.mod.client.OrielScreen;
import dev.oriel.mod.client.OrielScreens;
import io.netty.buffer.Unpooled;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ClientSuggestionProvider;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundUpdateTagsPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundEntityTagQueryPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ClassPathResourceManager;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.EntityHitResult;
import org.lwjgl.sdl.SDLHints;
import org.lwjgl.sdl.SDLStdinc;

/**
 * The host side the client starts share: the stand-in game client, an integrated server in the same JVM, the local
 * player Dev (permission level 4) joined to it, and the input lines. A start loads its artifact, creates the client
 * with {@link #startGame} and the server with {@link #startServer}, fires its loader's start events and joins with
 * {@link #join}; through the hooks below it gives what is its loader's own: the codecs its payloads cross the
 * connection with, the client tick, a key press on a screen, the client command source and what stopping fires.
 * With "vanilla" the server does not accept the mod's channel, so the client has no server link. Each line is
 * followed by one tick:
 * <pre>
 * key I                          a key press (I, O, ESC or an SDL scancode): on the open screen, else a key mapping
 * /COMMAND                       a client command (/cade, /cadeditor block X Y Z ...), else sent to the server
 * tick [N]                       N more client ticks (default 1)
 * wait MS                        waits (the server paces world edits in real time)
 * item SLOT SNBT                 puts an item stack (SNBT) into an inventory slot (server and client)
 * block X Y Z ID                 places a block (server and client level)
 * entity ID X Y Z                spawns an entity (server and client level, one UUID) and aims the crosshair at it
 * select SLOT                    selects a hotbar slot
 * page MESSAGE JSON              a page message delivered to the open page (page apply {...})
 * pick PATH                      the file the next file dialog answers with (else it answers as closed)
 * lang CODE                      the game language (en_us, zh_cn), set as the game's language option sets it; the
 *                                client's resources reload (the language, then the loader's reload listeners)
 * stop                           stops the client and the server
 * </pre>
 * Pages opened, patches, page script evaluations, toasts, chat lines and the server's replies are printed, one line
 * each; so is each frame the open screen draws that is unlike the one before ({@code [frame] ...}).
 */
abstract class ClientHost {
    static final Identifier REQUEST = Identifier.parse("cadeditor:request");
    protected final PrintStream out;
    protected Minecraft mc;
    protected IntegratedServer server;
    protected ServerPlayer serverPlayer;
    protected final CommandDispatcher<Object> clientCommands = new CommandDispatcher<>();
    /** The folder of the stand-in zenity, where "pick" leaves the path the next file dialog answers with. */
    private Path dialogs;
    /** What the open screen drew in the last tick. */
    private List<String> lastFrame = List.of();

    ClientHost(PrintStream out) {
        this.out = out;
    }

    /** With {@code vanilla}, the server does not accept the mod's channel: the client has no server link. */
    public abstract void start(Path jar, Path gameDir, String gameMode, boolean vanilla) throws Exception;

    /** The codec the loader registered for a payload type, in one direction. */
    protected abstract StreamCodec<? super RegistryFriendlyByteBuf, ?> codec(Identifier id, boolean serverbound);

    /** Fires the loader's events for a screen just shown (none unless the start gives them). */
    protected void shown(Screen screen) {
    }

    /** Fires the loader's event for the player who has just joined the server (none unless the start gives one). */
    protected void joined() {
    }

    /** Offers a key press on the screen to the loader's listeners; false when one of them consumed it. */
    protected abstract boolean allowKeyPress(Screen screen, KeyEvent event);

    /** The source the client commands run with. */
    protected abstract Object commandSource();

    /** Fires the loader's end-of-tick event on the client. */
    protected abstract void clientTick();

    /** Fires what the loader fires when the client and its server stop. */
    protected abstract void stopping();

    /** Fires the loader's server-side events for a data reload (/reload) that has ended. */
    protected abstract void reloaded();

    /** Fires the loader's client-side event for the tags the server sent after a reload. */
    protected abstract void tagsReceived();

    /** Runs the loader's reload listeners of the client's resources. */
    protected abstract void resourcesReloaded();

    /** A start's main: MOD_JAR GAME_DIR [creative|survival] [vanilla], then the lines on stdin. */
    static void main(String[] args, String usage, ClientHost host) throws Exception {
        if (args.length < 2 || args.length > 4) {
            System.err.println("usage: " + usage + " MOD_JAR GAME_DIR [creative|survival] [vanilla]");
            System.exit(2);
        }
        host.start(Path.of(args[0]), Path.of(args[1]), args.length > 2 ? args[2] : "creative",
                args.length > 3 && args[3].equals("vanilla"));
        host.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Loads the artifact as the loader does, starts the client and the integrated server, and joins the player. */
    public void start(Path jar, Path gameDir, String gameMode) throws Exception {
        start(jar, gameDir, gameMode, false);
    }

    /** The game client on the game folder; its resources are the mod's, through the mod's class loader. */
    protected final void startGame(Path gameDir, ClassLoader classes) {
        // The sound engine opens OpenAL's default device; OpenAL Soft, loaded later, takes its null output.
        SDLStdinc.SDL_setenv_unsafe("ALSOFT_DRIVERS", "null", 1);
        Thread.currentThread().setContextClassLoader(classes);
        mc = new Minecraft(gameDir.toFile());
        // The UI library is a mod the game loaded first: its client start runs before this mod's.
        OrielScreens.initialize(mc);
        // The game's resources include every mod's assets: here the artifact's, through its class loader.
        mc.setResourceManager(new ClassPathResourceManager(classes));
        printing();
        fileDialogs();
    }

    /**
     * SDL's file dialog (its zenity driver) runs "zenity" from the PATH and reads the chosen path from its output.
     * The stand-in zenity of stubs/ is put first on the process's PATH; it answers with the path "pick" left
     * beside it. The PATH is changed through SDL in the C environment, the one SDL starts programs with; this
     * happens once, before the mod opens any dialog.
     */
    private void fileDialogs() {
        try {
            dialogs = Files.createTempDirectory("cadeditor-dialogs");
            Path zenity = dialogs.resolve("zenity");
            // Deleted at exit in the reverse order: an answer not taken, the script, its folder.
            for (Path made : new Path[] {dialogs, zenity, dialogs.resolve("pick")}) made.toFile().deleteOnExit();
            try (var script = ClientHost.class.getResourceAsStream("/bin/zenity")) {
                Files.copy(script, zenity);
            }
            if (!zenity.toFile().setExecutable(true)) throw new IOException("cannot make " + zenity + " executable");
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        SDLStdinc.SDL_setenv_unsafe("PATH", dialogs + File.pathSeparator + System.getenv().getOrDefault("PATH", ""), 1);
        SDLHints.SDL_SetHint(SDLHints.SDL_HINT_FILE_DIALOG_DRIVER, "zenity");
    }

    /** The integrated server on GAME_DIR/saves/world; its console output is printed as "[console] ...". */
    protected final void startServer(Path gameDir) {
        var registries = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        server = new IntegratedServer(gameDir.resolve("saves/world"), registries);
        server.setConsoleOutput(message -> out.println("[console] " + message.getString()));
        server.setReloadListener(this::reloaded);
    }

    static GameType gameType(String gameMode) {
        return gameMode.equals("survival") ? GameType.SURVIVAL : GameType.CREATIVE;
    }

    /** Pages opened, everything sent to a page, page script evaluations, toasts and chat, one line each. */
    private void printing() {
        mc.addScreenListener(screen -> {
            if (screen == null) out.println("[screen] closed");
            else {
                if (screen instanceof OrielScreen page) out.println("[page] opened " + page.page());
                else out.println("[screen] " + screen.getClass().getSimpleName());
                shown(screen);
            }
        });
        DocumentDriver.setListener((driver, sent) -> out.println(switch (sent.kind()) {
            case "push" -> "[toast] " + sent.json();
            case "patch" -> "[patch " + sent.key() + "] " + sent.json();
            default -> "[" + sent.kind() + " " + driver.name() + "] " + sent.json();
        }));
        // What the mod evaluates in a page, with the page script's answer (a script that throws answers nothing).
        Scripts.setListener(evaluation -> out.println("[script " + evaluation.tag() + "] "
                + (evaluation.result() == null ? "failed" : evaluation.result())));
        mc.gui.hud.getChat().setListener(message -> out.println("[chat] " + message.getString()));
    }

    /** The server player and the local player, joined by a connection that carries packets both ways. */
    protected final void join(GameType mode, boolean vanilla) {
        var profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        serverPlayer = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        server.getPlayerList().placeNewPlayer(serverPlayer);
        server.getPlayerList().setPermissionLevel(profile.id(), 4);
        serverPlayer.setGameMode(mode);
        serverPlayer.setMessageSink(message -> out.println("[message] " + message.getString()));
        var connection = new ClientPacketListener(mc, server.registryAccess(), PermissionSet.ALL_PERMISSIONS);
        if (!vanilla) connection.addChannel(REQUEST);
        connection.setSink(this::toServer);
        // As on joining, the server sends the command tree as this player may use it.
        connection.setCommands(commandTree(server.getCommands().getDispatcher().getRoot(), serverPlayer.createCommandSourceStack()));
        serverPlayer.connection.setSink(packet -> {
            if (packet instanceof ClientboundCustomPayloadPacket custom) {
                out.println("[reply] " + text(custom.payload()));
                connection.handleCustomPayload(new ClientboundCustomPayloadPacket(wire(custom.payload(), false)));
            } else if (packet instanceof ClientboundUpdateTagsPacket) mc.schedule(this::tagsReceived);
        });
        var level = new ClientLevel(Level.OVERWORLD, server.registryAccess());
        var player = new LocalPlayer(level, profile, connection);
        player.setGameMode(mode);
        mc.level = level;
        mc.player = player;
        mc.setConnection(connection);
        joined();
    }

    /** A packet from the client, handled by the server as the player's connection would. */
    private void toServer(Packet<?> packet) {
        switch (packet) {
            case ServerboundCustomPayloadPacket custom ->
                    serverPlayer.connection.handleCustomPayload(new ServerboundCustomPayloadPacket(wire(custom.payload(), true)));
            case ServerboundChatCommandPacket command -> server.getCommands()
                    .performPrefixedCommand(serverPlayer.createCommandSourceStack(), command.command());
            case ServerboundSetCreativeModeSlotPacket creative -> {
                var slot = serverPlayer.inventoryMenu.getSlot(creative.slotNum());
                slot.container.setItem(slot.getContainerSlot(), creative.itemStack().copy());
                out.println("[creative] slot " + creative.slotNum() + " = " + creative.itemStack());
            }
            case ServerboundEntityTagQueryPacket query -> {
                // The server answers game masters only, with the entity's saved data (null when it is gone).
                if (!serverPlayer.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) return;
                Entity seen = query.entityId() == mc.player.getId() ? mc.player : mc.level.getEntity(query.entityId());
                Entity entity = seen == mc.player ? serverPlayer : seen == null ? null : server.overworld().getEntity(seen.getUUID());
                CompoundTag tag = null;
                if (entity != null) {
                    var output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, server.registryAccess());
                    entity.saveWithoutId(output);
                    tag = output.buildResult();
                }
                mc.player.connection.getDebugQueryHandler().handleResponse(query.transactionId(), tag);
            }
            default -> out.println("[packet] " + packet);
        }
    }

    /** The server's command tree as the game sends it: the nodes the source may use; running them is the server's. */
    private static CommandDispatcher<ClientSuggestionProvider> commandTree(CommandNode<CommandSourceStack> root, CommandSourceStack source) {
        var tree = new CommandDispatcher<ClientSuggestionProvider>();
        copyChildren(root, tree.getRoot(), source);
        return tree;
    }

    private static void copyChildren(CommandNode<CommandSourceStack> from, CommandNode<ClientSuggestionProvider> to, CommandSourceStack source) {
        for (var child : from.getChildren()) {
            if (!child.canUse(source)) continue;
            Command<ClientSuggestionProvider> command = child.getCommand() == null ? null : context -> 0;
            CommandNode<ClientSuggestionProvider> copy = child instanceof ArgumentCommandNode<CommandSourceStack, ?> argument
                    ? new ArgumentCommandNode<>(argument.getName(), argument.getType(), command, provider -> true)
                    : new LiteralCommandNode<>(child.getName(), command, provider -> true);
            copyChildren(child, copy, source);
            to.addChild(copy);
        }
    }

    /** The payload written and read back through its registered codec, as it would cross the network. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private CustomPacketPayload wire(CustomPacketPayload payload, boolean serverbound) {
        StreamCodec codec = registered(payload.type().id(), serverbound);
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        codec.encode(buf, payload);
        return (CustomPacketPayload) codec.decode(buf);
    }

    /** A reply's wire text, read back through the registered clientbound codec. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private String text(CustomPacketPayload payload) {
        StreamCodec codec = registered(payload.type().id(), false);
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        codec.encode(buf, payload);
        return buf.readUtf();
    }

    private StreamCodec<? super RegistryFriendlyByteBuf, ?> registered(Identifier id, boolean serverbound) {
        var codec = codec(id, serverbound);
        if (codec == null) throw new IllegalStateException(id + " is not registered " + (serverbound ? "to the server" : "to the client"));
        return codec;
    }

    public void run(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null; ) {
            if (!input(line)) break;
        }
        stop();
    }

    /** One input line, then one tick; false on stop. */
    public boolean input(String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return true;
        try {
            if (!handle(line)) return false;
            tick();
        } catch (RuntimeException failure) {
            out.println("[error] " + failure);
        }
        return true;
    }

    private boolean handle(String line) {
        if (line.startsWith("/")) {
            command(line.substring(1));
            return true;
        }
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "key" -> key(rest);
            case "tick" -> {
                for (int i = rest.isEmpty() ? 1 : Integer.parseInt(rest); i > 1; i--) tick();
            }
            case "item" -> {
                String[] parts = rest.split(" ", 2);
                int slot = Integer.parseInt(parts[0]);
                ItemStack stack;
                try {
                    stack = ItemStack.CODEC.parse(server.registryAccess().createSerializationContext(NbtOps.INSTANCE),
                            TagParser.create(NbtOps.INSTANCE).parseFully(parts[1])).getOrThrow();
                } catch (CommandSyntaxException failure) {
                    throw new IllegalArgumentException(failure.getMessage(), failure);
                }
                serverPlayer.getInventory().setItem(slot, stack);
                out.println("[item] slot " + slot + " = " + stack);
            }
            case "block" -> {
                String[] parts = rest.split(" ");
                var pos = new BlockPos(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                var block = BuiltInRegistries.BLOCK.getOptional(Identifier.parse(parts[3]))
                        .orElseThrow(() -> new IllegalArgumentException("unknown block " + parts[3]));
                server.overworld().setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
                mc.level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
                out.println("[block] " + parts[0] + " " + parts[1] + " " + parts[2] + " = " + parts[3]);
            }
            case "entity" -> {
                String[] parts = rest.split(" ");
                var type = EntityType.byString(parts[0]).orElseThrow(() -> new IllegalArgumentException("unknown entity " + parts[0]));
                Entity spawned = type.create(server.overworld(), EntitySpawnReason.COMMAND), seen = type.create(mc.level, EntitySpawnReason.COMMAND);
                if (spawned == null || seen == null) throw new IllegalArgumentException(parts[0] + " cannot be spawned");
                seen.setUUID(spawned.getUUID());
                for (Entity entity : new Entity[] {spawned, seen}) {
                    entity.setPos(Double.parseDouble(parts[1]), Double.parseDouble(parts[2]), Double.parseDouble(parts[3]));
                    entity.level().addFreshEntity(entity);
                }
                mc.hitResult = new EntityHitResult(seen);
                out.println("[entity] " + spawned.getStringUUID() + " " + parts[0]);
            }
            case "wait" -> {
                try {
                    Thread.sleep(Long.parseLong(rest));
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
            case "select" -> {
                serverPlayer.getInventory().setSelectedSlot(Integer.parseInt(rest));
                mc.player.getInventory().setSelectedSlot(Integer.parseInt(rest));
            }
            case "page" -> {
                String[] parts = rest.split(" ", 2);
                if (!(mc.screen instanceof OrielScreen page)) throw new IllegalStateException("no page is open");
                if (!page.driver().deliver(parts[0], JsonParser.parseString(parts.length > 1 ? parts[1] : "{}")))
                    out.println("[page] no handler for " + parts[0]);
            }
            case "pick" -> {
                try {
                    Files.writeString(dialogs.resolve("pick"), Path.of(rest).toAbsolutePath() + "\n");
                } catch (IOException failure) {
                    throw new UncheckedIOException(failure);
                }
                out.println("[pick] " + Path.of(rest).toAbsolutePath());
            }
            case "lang" -> {
                // As the language option: the option and the selected language change, and the client's resources
                // reload: the language manager, then the loader's reload listeners.
                mc.options.languageCode = rest;
                mc.getLanguageManager().setSelected(rest);
                mc.getLanguageManager().onResourceManagerReload(mc.getResourceManager());
                resourcesReloaded();
                out.println("[lang] " + rest);
            }
            case "stop" -> {
                return false;
            }
            default -> out.println("[error] unknown input: " + words[0]);
        }
        return true;
    }

    /** A client command runs on the client dispatcher; one it does not know goes to the server. */
    private void command(String command) {
        try {
            clientCommands.execute(command, commandSource());
        } catch (CommandSyntaxException unknown) {
            mc.player.connection.sendCommand(command);
        }
    }

    private void key(String name) {
        int code = switch (name.toUpperCase(Locale.ROOT)) {
            case "I" -> InputConstants.KEY_I;
            case "O" -> InputConstants.KEY_O;
            case "ESC" -> InputConstants.KEY_ESCAPE;
            default -> Integer.parseInt(name);
        };
        var screen = mc.screen;
        if (screen != null) {
            var event = new KeyEvent(code, 0, 0);
            if (allowKeyPress(screen, event)) screen.keyPressed(event);
            return;
        }
        KeyMapping.click(InputConstants.Key.of(code));
        tick();
        KeyMapping.set(InputConstants.Key.of(code), false);
    }

    /**
     * One client tick, the tasks queued on the client and the server, then the server's player shown to the client:
     * inventory (each change with a new menu state id, as the slot updates carry), game mode, experience and position.
     */
    public void tick() {
        clientTick();
        mc.runQueuedTasks();
        server.runAllTasks();
        mc.runQueuedTasks();
        var local = mc.player.getInventory();
        var remote = serverPlayer.getInventory();
        for (int i = 0; i < remote.getContainerSize(); i++)
            if (!ItemStack.matches(local.getItem(i), remote.getItem(i))) {
                local.setItem(i, remote.getItem(i).copy());
                mc.player.containerMenu.incrementStateId();
            }
        if (mc.player.gameMode() != serverPlayer.gameMode()) mc.player.setGameMode(serverPlayer.gameMode());
        mc.player.experienceLevel = serverPlayer.experienceLevel;
        mc.player.experienceProgress = serverPlayer.experienceProgress;
        mc.player.totalExperience = serverPlayer.totalExperience;
        mc.player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        mc.player.setYRot(serverPlayer.getYRot());
        mc.player.setXRot(serverPlayer.getXRot());
        frame();
    }

    /** The open screen draws a frame, as each tick's render does; a frame unlike the last one is printed. */
    private void frame() {
        if (mc.screen == null) {
            lastFrame = List.of();
            return;
        }
        var graphics = new GuiGraphicsExtractor();
        mc.screen.extractRenderState(graphics, 0, 0, 0);
        if (!graphics.drawn().equals(lastFrame) && !graphics.drawn().isEmpty())
            out.println("[frame] " + String.join(" | ", graphics.drawn()));
        lastFrame = graphics.drawn();
    }

    public void stop() {
        stopping();
        server.runAllTasks();
        out.println("[client] stopped");
    }
}
