package dev.pellano.editor.examples;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The NeoForge server start: plays the loader's and the server's part. It reads the artifact's
 * META-INF/neoforge.mods.toml, finds the class annotated {@code @Mod(modId)} in the jar, constructs it
 * on a class loader of its own with the mod's own event bus (a real {@code IEventBus}), posts the
 * payload registration on that bus, starts the stand-in server on a world folder and posts the command
 * and server events on {@code NeoForge.EVENT_BUS}, then reads lines:
 * <pre>
 * join NAME [LEVEL] [creative|survival]   a player joins with a permission level (default 0)
 * leave NAME                              the player disconnects
 * console COMMAND                         a command as the console
 * as NAME COMMAND                         a command as the player
 * item NAME SLOT SNBT                     puts an item stack (SNBT) into an inventory slot
 * request NAME JSON                       a request on cadeditor:request, through NeoForge's networking
 * stop                                    stops the server
 * </pre>
 * Every reply, command feedback and message is printed on one line.
 */
public final class NeoForgeServerExample {
    private final PrintStream out;
    private final Map<String, ServerPlayer> players = new HashMap<>();
    private MinecraftServer server;

    public NeoForgeServerExample(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: NeoForgeServerExample MOD_JAR WORLD_DIR");
            System.exit(2);
        }
        var example = new NeoForgeServerExample(System.out);
        example.start(Path.of(args[0]), Path.of(args[1]));
        example.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Loads the artifact as NeoForge does and starts the server on the world folder. */
    public void start(Path jar, Path world) throws Exception {
        Map<String, String> mod;
        List<String> candidates;
        try (var file = new JarFile(jar.toFile())) {
            mod = firstMod(new String(file.getInputStream(file.getEntry("META-INF/neoforge.mods.toml")).readAllBytes(),
                    StandardCharsets.UTF_8));
            candidates = annotatedClasses(file);
        }
        String modId = mod.get("modId");
        String version = mod.get("version");
        FMLPaths.setGameDir(world);
        ModContainer container = ModList.get().addMod(modId, version);
        var classes = new URLClassLoader(new URL[] {jar.toUri().toURL()}, NeoForgeServerExample.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(classes);

        // The mod's own bus carries the mod-bus events only; the game events go on NeoForge.EVENT_BUS.
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        Class<?> entry = modClass(candidates, modId, classes);
        construct(entry, modBus, container);
        modBus.post(new RegisterPayloadHandlersEvent());

        server = new MinecraftServer(world, RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        server.setConsoleOutput(message -> out.println("[console] " + message.getString()));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        server.runAllTasks();
        out.println("[server] started " + modId + " " + version + " (" + entry.getName() + ") in " + world);
    }

    /** The keys of the first [[mods]] table of a neoforge.mods.toml (plain key = "value" lines). */
    static Map<String, String> firstMod(String toml) {
        Map<String, String> keys = new HashMap<>();
        boolean inMod = false;
        for (String line : toml.split("\n")) {
            line = line.strip();
            if (line.startsWith("[")) {
                if (inMod) break;
                inMod = line.equals("[[mods]]");
            } else if (inMod && line.contains("=") && !line.startsWith("#")) {
                String[] pair = line.split("=", 2);
                keys.put(pair[0].strip(), pair[1].strip().replaceAll("^\"|\"$", ""));
            }
        }
        if (!keys.containsKey("modId") || !keys.containsKey("version")) throw new IllegalStateException("no [[mods]] modId and version in neoforge.mods.toml");
        return keys;
    }

    /** The classes whose class file names the {@code @Mod} annotation (read without loading them). */
    private static List<String> annotatedClasses(JarFile file) throws IOException {
        byte[] descriptor = ("L" + Mod.class.getName().replace('.', '/') + ";").getBytes(StandardCharsets.ISO_8859_1);
        List<String> names = new ArrayList<>();
        for (JarEntry entry : file.stream().toList()) {
            String name = entry.getName();
            if (!name.endsWith(".class") || name.contains("-")) continue;
            byte[] bytes = file.getInputStream(entry).readAllBytes();
            if (contains(bytes, descriptor)) names.add(name.substring(0, name.length() - 6).replace('/', '.'));
        }
        return names;
    }

    private static boolean contains(byte[] bytes, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= bytes.length; i++) {
            for (int j = 0; j < part.length; j++) if (bytes[i + j] != part[j]) continue outer;
            return true;
        }
        return false;
    }

    private static Class<?> modClass(List<String> candidates, String modId, ClassLoader classes) throws ClassNotFoundException {
        for (String name : candidates) {
            Class<?> type = Class.forName(name, false, classes);
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) return type;
        }
        throw new IllegalStateException("no class annotated @Mod(\"" + modId + "\") in the jar");
    }

    /** Calls the public constructor whose parameters are all ones the loader can give: the mod bus and the container. */
    private static void construct(Class<?> type, IEventBus modBus, ModContainer container) throws ReflectiveOperationException {
        for (Constructor<?> constructor : type.getConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            Object[] args = new Object[parameters.length];
            boolean usable = true;
            for (int i = 0; i < parameters.length; i++) {
                if (parameters[i] == IEventBus.class) args[i] = modBus;
                else if (parameters[i] == ModContainer.class) args[i] = container;
                else usable = false;
            }
            if (usable) {
                constructor.newInstance(args);
                return;
            }
        }
        throw new IllegalStateException(type.getName() + " has no constructor taking only IEventBus and ModContainer");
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
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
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
            if (packet instanceof ClientboundCustomPayloadPacket custom) out.println("[reply " + name + "] " + wire(custom.payload()));
            else out.println("[packet " + name + "] " + packet);
        });
        players.put(name, player);
        out.println("[join] " + name);
    }

    /** Writes the JSON as the client's payload codec would, and hands the payload to the player's connection. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void request(ServerPlayer player, String json) {
        StreamCodec codec = NetworkRegistry.serverboundCodec(Identifier.parse("cadeditor:request"));
        if (codec == null) throw new IllegalStateException("cadeditor:request is not registered");
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        buf.writeUtf(json);
        player.connection.handleCustomPayload(new ServerboundCustomPayloadPacket((CustomPacketPayload) codec.decode(buf)));
    }

    /** The reply as its wire text, read back through the registered clientbound codec. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private String wire(CustomPacketPayload payload) {
        StreamCodec codec = NetworkRegistry.clientboundCodec(payload.type().id());
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        codec.encode(buf, payload);
        return buf.readUtf();
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = players.get(name);
        if (player == null) throw new IllegalArgumentException("no player " + name);
        return player;
    }

    public void stop() {
        for (ServerPlayer player : players.values()) NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        server.runAllTasks();
        out.println("[server] stopped");
    }
}
