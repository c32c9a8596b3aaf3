package dev.pellano.editor.examples;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.pellano.editor.examples.launch.GameClassLoader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.CommonLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

/**
 * The Fabric client start: plays the loader, the game client and an integrated server in one JVM. It reads the
 * artifact's fabric.mod.json, adds the jar to the game class loader with the mixin configs it names (see
 * {@link GameClassLoader}), creates its "main" and "client" entry points, runs the client resources'
 * {@code ResourceLoader} listeners (the game's first resource load; again on each "lang" line), starts
 * the stand-in server on GAME_DIR/saves/world, joins a local player (Dev, permission level 4) whose packets go to
 * the server and back through the registered payload codecs (with "vanilla" the server does not accept the mod's
 * channel, so the client has no server link), then reads the lines of {@link ClientHost}, each followed by one tick.
 * A data reload fires the server's events as the Fabric server start does, and {@code TAGS_LOADED} (client side) when
 * the client receives the tags. Pages opened, patches, toasts, chat lines and the server's replies are printed, one
 * line each.
 */
public final class FabricClientExample extends ClientHost {
    public FabricClientExample(PrintStream out) {
        super(out);
    }

    public static void main(String[] args) throws Exception {
        if (!GameClassLoader.relaunch(FabricClientExample.class, args))
            ClientHost.main(args, "FabricClientExample", new FabricClientExample(System.out));
    }

    /** With {@code vanilla}, the server does not accept the mod's channel: the client has no server link. */
    @Override
    public void start(Path jar, Path gameDir, String gameMode, boolean vanilla) throws Exception {
        JsonObject meta;
        try (var file = new JarFile(jar.toFile())) {
            meta = JsonParser.parseReader(new InputStreamReader(
                    file.getInputStream(file.getEntry("fabric.mod.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        FabricLoader loader = FabricLoader.getInstance();
        loader.setGameDir(gameDir);
        loader.addMod(meta.get("id").getAsString(), meta.get("version").getAsString());
        List<String> mixins = new ArrayList<>();
        if (meta.has("mixins")) for (var config : meta.getAsJsonArray("mixins")) mixins.add(config.getAsString());
        var classes = GameClassLoader.withMod(FabricClientExample.class, jar, mixins);
        startGame(gameDir, classes);
        var entrypoints = meta.getAsJsonObject("entrypoints");
        for (var entry : entrypoints.getAsJsonArray("main"))
            ((ModInitializer) Class.forName(entry.getAsString(), true, classes).getConstructor().newInstance()).onInitialize();
        if (entrypoints.has("client")) for (var entry : entrypoints.getAsJsonArray("client"))
            ((ClientModInitializer) Class.forName(entry.getAsString(), true, classes).getConstructor().newInstance())
                    .onInitializeClient();
        // The game's first resource load runs the reload listeners once.
        resourcesReloaded();
        startServer(gameDir);
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
                CommandBuildContext.simple(server.registryAccess()), Commands.CommandSelection.INTEGRATED);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        mc.setSingleplayerServer(server);
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(mc);
        join(gameType(gameMode), vanilla);
        ClientCommandRegistrationCallback.EVENT.invoker().register(clientCommands,
                CommandBuildContext.simple(server.registryAccess()));
        tick();
        out.println("[mixin] " + classes.audit());
        out.println("[client] started " + meta.get("id").getAsString() + " " + meta.get("version").getAsString()
                + " player Dev " + gameMode);
    }

    @Override
    protected StreamCodec<? super RegistryFriendlyByteBuf, ?> codec(Identifier id, boolean serverbound) {
        var registry = serverbound ? PayloadTypeRegistry.serverboundPlay() : PayloadTypeRegistry.clientboundPlay();
        var entry = registry.get(id);
        return entry == null ? null : entry.codec();
    }

    @Override
    protected void shown(Screen screen) {
        ScreenEvents.AFTER_INIT.invoker().afterInit(mc, screen, screen.width, screen.height);
    }

    @Override
    protected void joined() {
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(serverPlayer.connection,
                ServerPlayNetworking.getSender(serverPlayer), server);
    }

    @Override
    protected boolean allowKeyPress(Screen screen, KeyEvent event) {
        return ScreenKeyboardEvents.allowKeyPress(screen).invoker().allowKeyPress(screen, event);
    }

    @Override
    protected Object commandSource() {
        FabricClientCommandSource source = () -> mc;
        return source;
    }

    @Override
    protected void clientTick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
    }

    @Override
    protected void reloaded() {
        FabricServerExample.reloaded(server);
    }

    @Override
    protected void tagsReceived() {
        CommonLifecycleEvents.TAGS_LOADED.invoker().onTagsLoaded(mc.getConnection().registryAccess(), true);
    }

    @Override
    protected void resourcesReloaded() {
        ResourceLoader.get(PackType.CLIENT_RESOURCES).reload(mc.getResourceManager());
    }

    @Override
    protected void stopping() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.getConnection(), mc);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(serverPlayer.connection, server);
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }
}
