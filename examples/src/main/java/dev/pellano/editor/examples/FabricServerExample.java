package dev.pellano.editor.examples;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarFile;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;

/**
 * The Fabric server start: plays the loader's and the server's part. It reads the artifact's
 * fabric.mod.json, creates its "main" entry points on a class loader of their own, starts the
 * stand-in server on a world folder and fires the lifecycle and command events, then reads lines:
 * <pre>
 * join NAME [LEVEL] [creative|survival]   a player joins with a permission level (default 0)
 * leave NAME                              the player disconnects
 * console COMMAND                         a command as the console
 * as NAME COMMAND                         a command as the player
 * item NAME SLOT SNBT                     puts an item stack (SNBT) into an inventory slot
 * request NAME JSON                       a request on cadeditor:request, through Fabric's networking
 * block X Y Z ID[PROP=V,...] [SNBT]       places a block in the overworld, with its block entity's data
 * entity TYPE X Y Z [SNBT]                spawns an entity in the overworld and prints its UUID
 * playerdata UUID SNBT                    writes an offline player's file playerdata/UUID.dat
 * stop                                    stops the server
 * </pre>
 * Every reply, command feedback and message is printed on one line.
 */
public final class FabricServerExample {
    private final PrintStream out;
    private final Map<String, ServerPlayer> players = new HashMap<>();
    private MinecraftServer server;

    public FabricServerExample(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: FabricServerExample MOD_JAR WORLD_DIR");
            System.exit(2);
        }
        var example = new FabricServerExample(System.out);
        example.start(Path.of(args[0]), Path.of(args[1]));
        example.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Loads the artifact as Fabric does and starts the server on the world folder. */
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
        server = new MinecraftServer(world, RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        server.setConsoleOutput(message -> out.println("[console] " + message.getString()));
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
                CommandBuildContext.simple(server.registryAccess()), Commands.CommandSelection.DEDICATED);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        server.runAllTasks();
        out.println("[server] started " + meta.get("id").getAsString() + " " + meta.get("version").getAsString() + " in " + world);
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
                ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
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
            case "block" -> block(rest.split(" ", 5));
            case "entity" -> entity(rest.split(" ", 5));
            case "playerdata" -> {
                String[] parts = rest.split(" ", 2);
                Path file = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(UUID.fromString(parts[0]) + ".dat");
                try {
                    Files.createDirectories(file.getParent());
                    NbtIo.writeCompressed(snbt(parts[1]), file);
                } catch (IOException failure) {
                    throw new java.io.UncheckedIOException(failure);
                }
                out.println("[playerdata] " + parts[0] + " -> " + file);
            }
            case "stop" -> {
                return false;
            }
            default -> out.println("[error] unknown input: " + words[0]);
        }
        return true;
    }

    /** block X Y Z ID[PROP=V,...] [SNBT]: the state is set, then the block entity loads the SNBT. */
    private void block(String[] args) {
        BlockPos pos = new BlockPos(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        String spec = args[3];
        int open = spec.indexOf('[');
        Block block = BuiltInRegistries.BLOCK.getOptional(Identifier.parse(open < 0 ? spec : spec.substring(0, open)))
                .orElseThrow(() -> new IllegalArgumentException("unknown block " + spec));
        BlockState state = block.defaultBlockState();
        if (open >= 0) {
            for (String pair : spec.substring(open + 1, spec.length() - 1).split(",")) {
                String[] kv = pair.split("=", 2);
                state = withValue(state, block.getStateDefinition().getProperty(kv[0]), kv[1]);
            }
        }
        ServerLevel level = server.overworld();
        level.setBlock(pos, state, Block.UPDATE_ALL);
        if (args.length > 4) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity == null) throw new IllegalArgumentException(spec + " has no block entity");
            blockEntity.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, server.registryAccess(), snbt(args[4])));
            blockEntity.setChanged();
        }
        out.println("[block] " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " = " + level.getBlockState(pos));
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        if (property == null) throw new IllegalArgumentException("unknown property in " + value);
        return state.setValue(property, property.getValue(value)
                .orElseThrow(() -> new IllegalArgumentException("bad value " + value + " for " + property.getName())));
    }

    /** entity TYPE X Y Z [SNBT]: a fresh entity of the type loads the SNBT and is added at the position. */
    private void entity(String[] args) {
        EntityType<?> type = EntityType.byString(args[0]).orElseThrow(() -> new IllegalArgumentException("unknown entity " + args[0]));
        ServerLevel level = server.overworld();
        Entity entity = type.create(level, EntitySpawnReason.COMMAND);
        if (entity == null) throw new IllegalArgumentException(args[0] + " cannot be spawned");
        if (args.length > 4) entity.load(TagValueInput.create(ProblemReporter.DISCARDING, server.registryAccess(), snbt(args[4])));
        entity.setPos(Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]));
        level.addFreshEntity(entity);
        out.println("[entity] " + entity.getStringUUID() + " " + args[0] + " id " + entity.getId());
    }

    private static CompoundTag snbt(String text) {
        try {
            return TagParser.parseCompoundFully(text);
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException failure) {
            throw new IllegalArgumentException(failure.getMessage(), failure);
        }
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
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, ServerPlayNetworking.getSender(player), server);
        out.println("[join] " + name);
    }

    /** Encodes the JSON as the client's payload would be, and hands it to the connection. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void request(ServerPlayer player, String json) {
        var entry = PayloadTypeRegistry.serverboundPlay().get(Identifier.parse("cadeditor:request"));
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        buf.writeUtf(json);
        CustomPacketPayload payload = (CustomPacketPayload) ((net.minecraft.network.codec.StreamCodec) entry.codec()).decode(buf);
        player.connection.handleCustomPayload(new ServerboundCustomPayloadPacket(payload));
    }

    /** The reply as its wire text, read back through the registered clientbound codec. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private String wire(CustomPacketPayload payload) {
        var entry = PayloadTypeRegistry.clientboundPlay().get(payload.type().id());
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        ((net.minecraft.network.codec.StreamCodec) entry.codec()).encode(buf, payload);
        return buf.readUtf();
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = players.get(name);
        if (player == null) throw new IllegalArgumentException("no player " + name);
        return player;
    }

    public void stop() {
        for (ServerPlayer player : players.values())
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        server.runAllTasks();
        out.println("[server] stopped");
    }
}
