/*
 * Implements ModPlatform on Fabric. Lifecycle, disconnect, command and networking hooks are wired
 * to Fabric API events, and config folder and mod data come from FabricLoader. Permissions go
 * through fabric-permissions-api when that mod is loaded and its `check` method can be found; its
 * handle is looked up once, when the class loads. Incoming requests are handed to the server
 * thread, and outgoing replies are split into frames before sending.
 */
package dev.pellano.editor.fabric;

import com.mojang.brigadier.CommandDispatcher;

import dev.pellano.editor.EditorPackets;
import dev.pellano.editor.EditorWire;
import dev.pellano.editor.platform.ModPlatform;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.tag.FabricTagKey;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

public final class FabricPlatform implements ModPlatform {
    /** Optional fabric-permissions-api `Permissions.check(Entity,String,boolean)`. */
    private static final @Nullable MethodHandle PERMISSIONS_CHECK = permissionsApi();

    @Override public boolean hasPermission(ServerPlayer player, String node, boolean fallback) {
        // With no usable provider, every check returns the caller's fallback.
        if (PERMISSIONS_CHECK == null) return fallback;
        try {
            // invokeExact needs the exact looked-up signature (Entity, String, boolean) returning
            // boolean, so the Entity cast and the boolean cast are required; a mismatch throws and
            // ends in the fallback below.
            return (boolean) PERMISSIONS_CHECK.invokeExact((Entity) player, node, fallback);
        } catch (Throwable e) {
            // A failing provider falls back to the default.
            LoggerFactory.getLogger("cadeditor")
                    .warn("[CAD-Editor] permission provider failed for {}; using the default", node, e);
            return fallback;
        }
    }

    private static @Nullable MethodHandle permissionsApi() {
        // Checking the loaded-mod list first avoids a class lookup when the permissions mod is
        // absent.
        if (!FabricLoader.getInstance().isModLoaded("fabric-permissions-api-v0")) return null;
        try {
            Class<?> api = Class.forName("me.lucko.fabric.api.permissions.v0.Permissions");
            return MethodHandles.publicLookup().findStatic(api, "check",
                    MethodType.methodType(boolean.class, Entity.class, String.class, boolean.class));
        } catch (ReflectiveOperationException | LinkageError e) {
            // An unusable provider falls back to operator levels.
            LoggerFactory.getLogger("cadeditor").warn(
                    "[CAD-Editor] fabric-permissions-api is installed but not usable; using operator levels", e);
            return null;
        }
    }

    @Override public Path configDir() { return FabricLoader.getInstance().getConfigDir(); }
    @Override public List<String> modIds() {
        return FabricLoader.getInstance().getAllMods().stream().map(m -> m.getMetadata().getId()).toList();
    }
    @Override public String modVersion(String id) {
        // An id with no loaded mod gives "unknown" instead of throwing.
        return FabricLoader.getInstance().getModContainer(id)
                .map(m -> m.getMetadata().getVersion().getFriendlyString()).orElse("unknown");
    }
    @Override public String tagTranslationKey(TagKey<?> tag) {
        return ((FabricTagKey) tag).getTranslationKey();
    }
    @Override public void onServerStarting(Consumer<MinecraftServer> c) {
        ServerLifecycleEvents.SERVER_STARTING.register(c::accept);
    }
    @Override public void onServerStopped(Consumer<MinecraftServer> c) {
        ServerLifecycleEvents.SERVER_STOPPED.register(c::accept);
    }
    @Override public void onDataReload(Runnable c) {
        // The success flag is ignored, so the callback runs after every reload, failed ones
        // included.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register(
                (s, r, ok) -> c.run());
    }
    @Override public void onDisconnect(Consumer<ServerPlayer> c) {
        ServerPlayConnectionEvents.DISCONNECT.register(
                (h, s) -> c.accept(h.player));
    }
    @Override public void onCommands(Consumer<CommandDispatcher<CommandSourceStack>> c) {
        // The registration environment is ignored, so commands are registered in every
        // environment.
        CommandRegistrationCallback.EVENT.register(
                (d, r, e) -> c.accept(d));
    }
    @Override public void receive(BiConsumer<ServerPlayer, EditorPackets.Request> c) {
        // Packets are received off the server thread; execute queues the handler so it runs on the
        // server thread.
        ServerPlayNetworking.registerGlobalReceiver(EditorPackets.Request.TYPE,
                (payload, context) -> context.server().execute(
                        () -> c.accept(context.player(), payload)));
    }
    @Override public void send(ServerPlayer player, EditorPackets.Reply reply) {
        // EditorWire.frames splits the reply JSON, and each frame is sent in order as its own
        // Reply packet.
        for (String frame : EditorWire.frames(reply.json()))
            ServerPlayNetworking.send(player, new EditorPackets.Reply(frame));
    }
}
