package dev.pellano.editor.examples;

import com.mojang.brigadier.tree.CommandNode;
import io.netty.buffer.Unpooled;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.event.server.ServerResourcesReloadedEvent;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.DiscardedPayload;
import net.minecraft.server.level.ServerPlayer;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The Paper server start: plays the server's part. It starts the stand-in server on a world folder,
 * reads the artifact's plugin.yml, creates the plugin's main class on a class loader of its own, gives
 * it its data folder {@code <world>/plugins/<name>}, enables it and fires the COMMANDS lifecycle event,
 * then reads the lines of {@link ServerHost}. Leaving (and stopping, before the plugin is disabled) fires
 * {@code PlayerQuitEvent}; a {@code request} is a plugin message on cadeditor:request, handed to the plugin
 * through the Messenger, and each plugin message on cadeditor:reply is printed as the reply. A data reload calls
 * {@code ServerResourcesReloadedEvent}. One line of its own sets a player's permission node, as a permission plugin
 * does through an attachment:
 * <pre>
 * perm NAME NODE true|false               sets the node on the player (it then decides over the operator default)
 * </pre>
 */
public final class PaperServerExample extends ServerHost {
    private static final String REQUEST = "cadeditor:request";
    private static final String REPLY = "cadeditor:reply";

    private Server bukkit;
    private JavaPlugin plugin;

    public PaperServerExample(PrintStream out) {
        super(out);
    }

    public static void main(String[] args) throws Exception {
        ServerHost.main(args, "PaperServerExample PLUGIN_JAR WORLD_DIR", new PaperServerExample(System.out));
    }

    /** Starts the server on the world folder and loads and enables the plugin as Paper does. */
    @Override
    public void start(Path jar, Path world) throws Exception {
        Map<String, String> descriptor;
        try (var file = new JarFile(jar.toFile())) {
            descriptor = descriptor(new String(file.getInputStream(file.getEntry("plugin.yml")).readAllBytes(), StandardCharsets.UTF_8));
        }
        PluginMeta meta = new Meta(descriptor.get("name"), descriptor.get("version"), descriptor.get("main"));

        startServer(world);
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

    @Override
    protected void left(ServerPlayer player) {
        bukkit.getPluginManager().callEvent(new PlayerQuitEvent(player.getBukkitEntity()));
    }

    /** Sends the JSON as the client mod writes its request (a length-prefixed UTF-8 string) on cadeditor:request. */
    @Override
    protected void request(ServerPlayer player, String json) {
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        buf.writeUtf(json);
        byte[] body = new byte[buf.readableBytes()];
        buf.readBytes(body);
        bukkit.getMessenger().dispatchIncomingMessage(player.getBukkitEntity(), REQUEST, body);
    }

    /** A plugin message on cadeditor:reply, its body read back as the client mod reads it. */
    @Override
    protected String reply(Packet<?> packet) {
        if (!(packet instanceof ClientboundCustomPayloadPacket(DiscardedPayload message) && message.id().toString().equals(REPLY)))
            return null;
        return new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(message.data()), server.registryAccess()).readUtf();
    }

    @Override
    protected void reloaded() {
        bukkit.getPluginManager().callEvent(new ServerResourcesReloadedEvent());
    }

    /** perm NAME NODE true|false: a new attachment on the player sets the node. */
    @Override
    protected boolean input(String word, String rest) {
        if (!word.equals("perm")) return false;
        String[] args = rest.split(" ");
        if (args.length != 3 || !args[2].matches("true|false")) throw new IllegalArgumentException("usage: perm NAME NODE true|false");
        player(args[0]).getBukkitEntity().addAttachment(plugin).setPermission(args[1], Boolean.parseBoolean(args[2]));
        out.println("[perm] " + args[0] + " " + args[1] + " = " + args[2]);
        return true;
    }

    /** After the players' quit events, the plugin is disabled. */
    @Override
    protected void stopping() {
        plugin.onDisable();
    }
}
