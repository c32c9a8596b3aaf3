package dev.pellano.editor.examples;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.tree.CommandNode;
import io.netty.buffer.Unpooled;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarFile;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.DiscardedPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The Paper server start: plays the server's part. It starts the stand-in server on a world folder,
 * reads the artifact's plugin.yml, creates the plugin's main class on a class loader of its own, gives
 * it its data folder {@code <world>/plugins/<name>}, enables it and fires the COMMANDS lifecycle event,
 * then reads lines:
 * <pre>
 * join NAME [LEVEL] [creative|survival]   a player joins with a permission level (default 0)
 * leave NAME                              the player disconnects
 * console COMMAND                         a command as the console
 * as NAME COMMAND                         a command as the player
 * item NAME SLOT SNBT                     puts an item stack (SNBT) into an inventory slot
 * request NAME JSON                       a plugin message on cadeditor:request, through the Messenger
 * stop                                    stops the server
 * </pre>
 * Every plugin message on cadeditor:reply, command feedback and message is printed on one line.
 */
public final class PaperServerExample {
    private static final String REQUEST = "cadeditor:request";
    private static final String REPLY = "cadeditor:reply";

    private final PrintStream out;
    private final Map<String, ServerPlayer> players = new HashMap<>();
    private MinecraftServer server;
    private Server bukkit;
    private JavaPlugin plugin;

    public PaperServerExample(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: PaperServerExample PLUGIN_JAR WORLD_DIR");
            System.exit(2);
        }
        var example = new PaperServerExample(System.out);
        example.start(Path.of(args[0]), Path.of(args[1]));
        example.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Starts the server on the world folder and loads and enables the plugin as Paper does. */
    public void start(Path jar, Path world) throws Exception {
        Map<String, String> descriptor;
        try (var file = new JarFile(jar.toFile())) {
            descriptor = descriptor(new String(file.getInputStream(file.getEntry("plugin.yml")).readAllBytes(), StandardCharsets.UTF_8));
        }
        PluginMeta meta = new Meta(descriptor.get("name"), descriptor.get("version"), descriptor.get("main"));

        server = new MinecraftServer(world, RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        server.setConsoleOutput(message -> out.println("[console] " + message.getString()));
        bukkit = new Server(server);
        Bukkit.setServer(bukkit);

        var classes = new URLClassLoader(new URL[] {jar.toUri().toURL()}, PaperServerExample.class.getClassLoader());
        plugin = (JavaPlugin) Class.forName(meta.getMainClass(), true, classes).getConstructor().newInstance();
        plugin.init(bukkit, meta, world.resolve("plugins").resolve(meta.getName()).toFile());
        plugin.onEnable();
        plugin.getLifecycleManager().fire(LifecycleEvents.COMMANDS,
                new ReloadableRegistrarEvent<>(commands(), ReloadableRegistrarEvent.Cause.INITIAL));
        server.runAllTasks();
        out.println("[server] started " + meta.getName() + " " + meta.getVersion() + " in " + world);
    }

    private record Meta(String getName, String getVersion, String getMainClass) implements PluginMeta {
    }

    /** The top-level "key: value" lines of plugin.yml. */
    static Map<String, String> descriptor(String yaml) {
        Map<String, String> keys = new HashMap<>();
        for (String line : yaml.split("\n")) {
            if (line.isBlank() || line.startsWith(" ") || line.startsWith("#") || !line.contains(":")) continue;
            String[] pair = line.split(":", 2);
            keys.put(pair[0].strip(), pair[1].strip().replaceAll("^['\"]|['\"]$", ""));
        }
        for (String key : new String[] {"name", "version", "main"})
            if (!keys.containsKey(key)) throw new IllegalStateException("plugin.yml has no " + key);
        return keys;
    }

    /**
     * The registrar handed out with the COMMANDS event: adds each node to the server's command tree.
     * Paper's command source type is the game's own, so the node goes in as it is.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Commands commands() {
        return (node, description) -> {
            server.getCommands().getDispatcher().getRoot().addChild((CommandNode) node);
            return Set.of(node.getLiteral());
        };
    }

    public void run(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null; ) {
            if (!line(line)) break;
        }
        stop();
    }

    /** Handles one input line as {@link #run} does; false after "stop" (the caller then calls {@link #stop}). */
    public boolean line(String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return true;
        try {
            if (!handle(line)) return false;
        } catch (RuntimeException failure) {
            out.println("[error] " + failure.getMessage());
        }
        server.runAllTasks();
        return true;
    }

    private boolean handle(String line) {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "join" -> join(rest.split(" "));
            case "leave" -> {
                ServerPlayer player = player(rest);
                bukkit.getPluginManager().callEvent(new PlayerQuitEvent(player.getBukkitEntity()));
                server.getPlayerList().remove(player);
                players.remove(rest);
            }
            case "console" -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), rest);
            case "as" -> {
                String[] parts = rest.split(" ", 2);
                ServerPlayer player = player(parts[0]);
                server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), parts[1]);
            }
            case "item" -> {
                String[] parts = rest.split(" ", 3);
                ServerPlayer player = player(parts[0]);
                var ops = server.registryAccess().createSerializationContext(NbtOps.INSTANCE);
                ItemStack stack;
                try {
                    stack = ItemStack.CODEC.parse(ops, TagParser.create(NbtOps.INSTANCE).parseFully(parts[2])).getOrThrow();
                } catch (com.mojang.brigadier.exceptions.CommandSyntaxException failure) {
                    throw new IllegalArgumentException(failure.getMessage(), failure);
                }
                player.getInventory().setItem(Integer.parseInt(parts[1]), stack);
                out.println("[item] " + parts[0] + " slot " + parts[1] + " = " + stack);
            }
            case "request" -> {
                String[] parts = rest.split(" ", 2);
                request(player(parts[0]), parts[1]);
            }
            case "stop" -> {
                return false;
            }
            default -> out.println("[error] unknown input: " + words[0]);
        }
        return true;
    }

    private void join(String[] args) {
        String name = args[0];
        var profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        var player = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        server.getPlayerList().placeNewPlayer(player);
        if (args.length > 1) server.getPlayerList().setPermissionLevel(profile.id(), Integer.parseInt(args[1]));
        player.setGameMode(args.length > 2 && args[2].equals("creative") ? GameType.CREATIVE : GameType.SURVIVAL);
        player.setMessageSink(message -> out.println("[message " + name + "] " + message.getString()));
        player.connection.setSink(packet -> {
            if (packet instanceof ClientboundCustomPayloadPacket(DiscardedPayload message) && message.id().toString().equals(REPLY))
                out.println("[reply " + name + "] " + text(message.data()));
            else out.println("[packet " + name + "] " + packet);
        });
        players.put(name, player);
        out.println("[join] " + name);
    }

    /** Sends the JSON as the client mod writes its request (a length-prefixed UTF-8 string) on cadeditor:request. */
    private void request(ServerPlayer player, String json) {
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        buf.writeUtf(json);
        byte[] body = new byte[buf.readableBytes()];
        buf.readBytes(body);
        bukkit.getMessenger().dispatchIncomingMessage(player.getBukkitEntity(), REQUEST, body);
    }

    /** A reply's body read back as the client mod reads it. */
    private String text(byte[] body) {
        return new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(body), server.registryAccess()).readUtf();
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = players.get(name);
        if (player == null) throw new IllegalArgumentException("no player " + name);
        return player;
    }

    /** Players leave, then the plugin is disabled. */
    public void stop() {
        for (ServerPlayer player : players.values()) bukkit.getPluginManager().callEvent(new PlayerQuitEvent(player.getBukkitEntity()));
        plugin.onDisable();
        server.runAllTasks();
        out.println("[server] stopped");
    }
}
