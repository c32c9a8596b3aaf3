package dev.pellano.editor.examples;

import io.netty.buffer.Unpooled;
import java.io.IOException;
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
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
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
 * and server events on {@code NeoForge.EVENT_BUS}, then reads the lines of {@link ServerHost}. Leaving posts
 * {@code PlayerLoggedOutEvent}; a {@code request} goes to the payload handler registered through NeoForge's
 * networking, and each reply is read back through its registered codec. A data reload posts {@code TagsUpdatedEvent}.
 */
public final class NeoForgeServerExample extends ServerHost {
    public NeoForgeServerExample(PrintStream out) {
        super(out);
    }

    public static void main(String[] args) throws Exception {
        ServerHost.main(args, "NeoForgeServerExample MOD_JAR WORLD_DIR", new NeoForgeServerExample(System.out));
    }

    /** Loads the artifact as NeoForge does and starts the server on the world folder. */
    @Override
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

        startServer(world);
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
    static List<String> annotatedClasses(JarFile file) throws IOException {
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
            // A class marked for the client only (dist = CLIENT) is not constructed on a dedicated server.
            if (mod != null && mod.value().equals(modId) && List.of(mod.dist()).contains(Dist.DEDICATED_SERVER)) return type;
        }
        throw new IllegalStateException("no class annotated @Mod(\"" + modId + "\") in the jar");
    }

    /** Calls the public constructor whose parameters are all ones the loader can give: the mod bus and the container. */
    static void construct(Class<?> type, IEventBus modBus, ModContainer container) throws ReflectiveOperationException {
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

    @Override
    protected void left(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    /** Writes the JSON as the client's payload codec would, and hands the payload to the player's connection. */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void request(ServerPlayer player, String json) {
        StreamCodec codec = NetworkRegistry.serverboundCodec(Identifier.parse("cadeditor:request"));
        if (codec == null) throw new IllegalStateException("cadeditor:request is not registered");
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        buf.writeUtf(json);
        player.connection.handleCustomPayload(new ServerboundCustomPayloadPacket((CustomPacketPayload) codec.decode(buf)));
    }

    /** A mod payload as its wire text, read back through the registered clientbound codec. */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected String reply(Packet<?> packet) {
        if (!(packet instanceof ClientboundCustomPayloadPacket custom)) return null;
        StreamCodec codec = NetworkRegistry.clientboundCodec(custom.payload().type().id());
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        codec.encode(buf, custom.payload());
        return buf.readUtf();
    }

    /** The server's tags were reloaded. */
    @Override
    protected void reloaded() {
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent());
    }

    @Override
    protected void stopping() {
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }
}
