package dev.pellano.editor.examples;

import dev.pellano.editor.examples.launch.GameClassLoader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.lifecycle.ClientStartedEvent;
import net.neoforged.neoforge.client.event.lifecycle.ClientStoppingEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The NeoForge client start: plays the loader, the game client and an integrated server in one JVM. It reads the
 * artifact's META-INF/neoforge.mods.toml, constructs every class annotated {@code @Mod(modId)} for the client (the
 * common one, then the {@code dist = CLIENT} one) in the game class loader, which applies the mixin configs of its
 * {@code [[mixins]]} tables (see {@link GameClassLoader}), with the mod's own event bus (a real
 * {@code IEventBus}), posts the mod-bus events on it (payload handlers, the client's payload handlers, key mappings,
 * reload listeners, run at the game's first resource load and again on each "lang" line), starts the stand-in
 * server on GAME_DIR/saves/world and posts the game events on {@code NeoForge.EVENT_BUS}, joins the local player
 * Dev (permission level 4) whose payloads cross through NeoForge's networking ({@code ClientPacketDistributor} to
 * the server, {@code PacketDistributor} back), then reads the lines of {@link ClientHost}, each followed by one
 * tick. With "vanilla" the server does not accept the mod's channel, so the client has no server link. A data
 * reload posts {@code TagsUpdatedEvent} on the server side, and again when the client receives the tags.
 */
public final class NeoForgeClientExample extends ClientHost {
    private static final Pattern MIXINS = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"");
    /** The client reload listeners that the mods added at start. */
    private AddClientReloadListenersEvent reloadListeners;

    public NeoForgeClientExample(PrintStream out) {
        super(out);
    }

    public static void main(String[] args) throws Exception {
        if (!GameClassLoader.relaunch(NeoForgeClientExample.class, args))
            ClientHost.main(args, "NeoForgeClientExample", new NeoForgeClientExample(System.out));
    }

    @Override
    public void start(Path jar, Path gameDir, String gameMode, boolean vanilla) throws Exception {
        Map<String, String> mod;
        List<String> candidates;
        List<String> mixins = new ArrayList<>();
        try (var file = new JarFile(jar.toFile())) {
            String toml = new String(file.getInputStream(file.getEntry("META-INF/neoforge.mods.toml")).readAllBytes(),
                    StandardCharsets.UTF_8);
            mod = NeoForgeServerExample.firstMod(toml);
            // the config of each [[mixins]] table
            MIXINS.matcher(toml).results().forEach(config -> mixins.add(config.group(1)));
            candidates = NeoForgeServerExample.annotatedClasses(file);
        }
        String modId = mod.get("modId");
        String version = mod.get("version");
        FMLPaths.setGameDir(gameDir);
        ModContainer container = ModList.get().addMod(modId, version);
        var classes = GameClassLoader.withMod(NeoForgeClientExample.class, jar, mixins);
        startGame(gameDir, classes);

        // The mod's own bus carries the mod-bus events only; the game events go on NeoForge.EVENT_BUS.
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        List<Class<?>> entries = clientClasses(candidates, modId, classes);
        for (Class<?> entry : entries) NeoForgeServerExample.construct(entry, modBus, container);
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterClientPayloadHandlersEvent());
        modBus.post(new RegisterKeyMappingsEvent(mc.options));
        // The game's first resource load runs the reload listeners once.
        reloadListeners = modBus.post(new AddClientReloadListenersEvent());
        resourcesReloaded();

        startServer(gameDir);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        mc.setSingleplayerServer(server);
        NeoForge.EVENT_BUS.post(new ClientStartedEvent());
        join(gameType(gameMode), vanilla);
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        tick();
        out.println("[mixin] " + classes.audit());
        out.println("[client] started " + modId + " " + version + " ("
                + String.join(", ", entries.stream().map(Class::getName).toList()) + ") player Dev " + gameMode);
    }

    /** The classes annotated {@code @Mod(modId)} that the client constructs: those for both sides first. */
    private static List<Class<?>> clientClasses(List<String> candidates, String modId, ClassLoader classes)
            throws ClassNotFoundException {
        List<Class<?>> found = new ArrayList<>();
        for (String name : candidates) {
            Class<?> type = Class.forName(name, false, classes);
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId) && List.of(mod.dist()).contains(Dist.CLIENT)) found.add(type);
        }
        if (found.isEmpty()) throw new IllegalStateException("no class annotated @Mod(\"" + modId + "\") for the client in the jar");
        found.sort(Comparator.comparingInt(type -> type.getAnnotation(Mod.class).dist().length == 1 ? 1 : 0));
        return found;
    }

    @Override
    protected StreamCodec<? super RegistryFriendlyByteBuf, ?> codec(Identifier id, boolean serverbound) {
        return serverbound ? NetworkRegistry.serverboundCodec(id) : NetworkRegistry.clientboundCodec(id);
    }

    @Override
    protected boolean allowKeyPress(Screen screen, KeyEvent event) {
        return !NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, event)).isCanceled();
    }

    /** The client's own command source (client commands do not run on the server). */
    @Override
    protected Object commandSource() {
        return mc.getConnection().getSuggestionsProvider();
    }

    @Override
    protected void clientTick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** The server's tags were reloaded (posted on the one game bus that the client and its server share). */
    @Override
    protected void reloaded() {
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent());
    }

    /** The client received the reloaded tags. */
    @Override
    protected void tagsReceived() {
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent());
    }

    /** The listeners that the event collected at start. */
    @Override
    protected void resourcesReloaded() {
        reloadListeners.reload(mc.getResourceManager());
    }

    @Override
    protected void stopping() {
        NeoForge.EVENT_BUS.post(new ClientStoppingEvent());
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(serverPlayer));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }
}
