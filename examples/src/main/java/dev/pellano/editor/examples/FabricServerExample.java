package dev.pellano.editor.examples;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.netty.buffer.Unpooled;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.jar.JarFile;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.CommonLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The Fabric server start: plays the loader's and the server's part. It reads the artifact's
 * fabric.mod.json, creates its "main" entry points on a class loader of their own, starts the
 * stand-in server on a world folder and fires the lifecycle and command events, then reads the lines
 * of {@link ServerHost}. Joining and leaving fire Fabric's JOIN and DISCONNECT events; a {@code request}
 * goes through Fabric's networking, and each reply is read back through its registered codec. A data reload
 * fires {@code TAGS_LOADED} (server side) and {@code END_DATA_PACK_RELOAD}.
 */
public final class FabricServerExample extends ServerHost {
    public FabricServerExample(PrintStream out) {
        super(out);
    }

    public static void main(String[] args) throws Exception {
        ServerHost.main(args, "FabricServerExample MOD_JAR WORLD_DIR", new FabricServerExample(System.out));
    }

    /** Loads the artifact as Fabric does and starts the server on the world folder. */
    @Override
    public void start(Path jar, Path world) throws Exception {
        JsonObject meta;
        try (var file = new JarFile(jar.toFile())) {
            meta = JsonParser.parseReader(new InputStreamReader(
                    file.getInputStream(file.getEntry("fabric.mod.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        FabricLoader loader = FabricLoader.getInstance();
        loader.setGameDir(world);
        loader.addMod(meta.get("id").getAsString(), meta.get("version").getAsString());
        var classes = new URLClassLoader(new URL[] {jar.toUri().toURL()}, FabricServerExample.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(classes);
        for (var entry : meta.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
            var type = Class.forName(entry.getAsString(), true, classes);
            ((ModInitializer) type.getConstructor().newInstance()).onInitialize();
        }
        startServer(world);
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
                CommandBuildContext.simple(server.registryAccess()), Commands.CommandSelection.DEDICATED);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        server.runAllTasks();
        out.println("[server] started " + meta.get("id").getAsString() + " " + meta.get("version").getAsString() + " in " + world);
    }

    @Override
    protected void joined(ServerPlayer player) {
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, ServerPlayNetworking.getSender(player), server);
    }

    @Override
    protected void left(ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
    }

    /** Encodes the JSON as the client's payload would be, and hands it to the connection. */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void request(ServerPlayer player, String json) {
        var entry = PayloadTypeRegistry.serverboundPlay().get(Identifier.parse("cadeditor:request"));
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        buf.writeUtf(json);
        CustomPacketPayload payload = (CustomPacketPayload) ((net.minecraft.network.codec.StreamCodec) entry.codec()).decode(buf);
        player.connection.handleCustomPayload(new ServerboundCustomPayloadPacket(payload));
    }

    /** A mod payload as its wire text, read back through the registered clientbound codec. */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected String reply(Packet<?> packet) {
        if (!(packet instanceof ClientboundCustomPayloadPacket custom)) return null;
        var entry = PayloadTypeRegistry.clientboundPlay().get(custom.payload().type().id());
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        ((net.minecraft.network.codec.StreamCodec) entry.codec()).encode(buf, custom.payload());
        return buf.readUtf();
    }

    /** Fabric's events of a data reload: the server's tags loaded, then the end of the reload (it succeeded). */
    @Override
    protected void reloaded() {
        reloaded(server);
    }

    static void reloaded(MinecraftServer server) {
        CommonLifecycleEvents.TAGS_LOADED.invoker().onTagsLoaded(server.registryAccess(), false);
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.invoker().endDataPackReload(server, () -> {
        }, true);
    }

    @Override
    protected void stopping() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }
}
