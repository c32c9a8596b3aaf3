package dev.pellano.editor.examples;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;

/**
 * The host side the server starts share: the stand-in server, its players and the input lines. A start loads
 * its artifact, creates the server with {@link #startServer} and fires its loader's start events; through the
 * hooks below it gives what is its loader's own: the join and quit events, the path a {@code request} takes to
 * the mod, how a reply is read back from the loader's channel, the reload events, its own input lines and what
 * stopping fires. The lines:
 * <pre>
 * join NAME [LEVEL] [creative|survival]   a player joins with a permission level (default 0)
 * leave NAME                              the player disconnects
 * console COMMAND                         a command as the console ("console reload" reloads the server's data)
 * as NAME COMMAND                         a command as the player
 * item NAME SLOT SNBT                     puts an item stack (SNBT) into an inventory slot
 * request NAME JSON                       a request on cadeditor:request, through the loader's networking
 * block X Y Z ID[PROP=V,...] [SNBT]       places a block in the overworld, with its block entity's data
 * entity TYPE X Y Z [SNBT]                spawns an entity in the overworld and prints its UUID
 * playerdata UUID SNBT                    writes an offline player's file playerdata/UUID.dat
 * menu NAME X Y Z                         the player opens the chest (27-slot container) there: its menu, slots
 *                                         0-26 the chest's, 27-62 the inventory's, gets the next id (1-100)
 * close NAME                              the player closes the open menu
 * stop                                    stops the server
 * </pre>
 * Empty lines and lines starting with {@code #} are skipped. Every reply, command feedback and message is
 * printed on one line.
 */
abstract class ServerHost {
    protected final PrintStream out;
    private final Map<String, ServerPlayer> players = new HashMap<>();
    private final Map<String, Integer> containerCounters = new HashMap<>();
    protected MinecraftServer server;

    ServerHost(PrintStream out) {
        this.out = out;
    }

    /** Loads the artifact as the loader does and starts the server on the world folder. */
    public abstract void start(Path jar, Path world) throws Exception;

    /** Fires the loader's event for a player who has just joined (none unless the start gives one). */
    protected void joined(ServerPlayer player) {
    }

    /** Fires the loader's quit event: on "leave", and at stop for each player still on. */
    protected abstract void left(ServerPlayer player);

    /** Delivers the JSON as the player's request on cadeditor:request, through the loader's own network path. */
    protected abstract void request(ServerPlayer player, String json);

    /** The text of a reply on the loader's own channel, or null when the packet is not one. */
    protected abstract String reply(Packet<?> packet);

    /** Fires what the loader fires when the server stops (after the players' quit events). */
    protected abstract void stopping();

    /** Fires the loader's events for a data reload (/reload) that has ended. */
    protected abstract void reloaded();

    /** Handles an input line of the start's own; false when the start has no such line. */
    protected boolean input(String word, String rest) {
        return false;
    }

    /** A start's main: MOD_JAR WORLD_DIR, then the lines on stdin. */
    static void main(String[] args, String usage, ServerHost host) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: " + usage);
            System.exit(2);
        }
        host.start(Path.of(args[0]), Path.of(args[1]));
        host.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Creates the stand-in server on the world folder; its console output is printed as "[console] ...". */
    protected final void startServer(Path world) {
        server = new MinecraftServer(world, RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        server.setConsoleOutput(message -> out.println("[console] " + message.getString()));
        server.setReloadListener(this::reloaded);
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
                left(player);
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
            case "menu" -> menu(rest.split(" "));
            case "close" -> {
                player(rest).closeContainer();
                out.println("[close] " + rest);
            }
            case "entity" -> entity(rest.split(" ", 5));
            case "playerdata" -> {
                String[] parts = rest.split(" ", 2);
                Path file = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(UUID.fromString(parts[0]) + ".dat");
                try {
                    Files.createDirectories(file.getParent());
                    NbtIo.writeCompressed(snbt(parts[1]), file);
                } catch (IOException failure) {
                    throw new UncheckedIOException(failure);
                }
                out.println("[playerdata] " + parts[0] + " -> " + file);
            }
            case "stop" -> {
                return false;
            }
            default -> {
                if (!input(words[0], rest)) out.println("[error] unknown input: " + words[0]);
            }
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

    /** menu NAME X Y Z: as when the player opens the chest there, any open menu is closed and a chest menu opens. */
    private void menu(String[] args) {
        ServerPlayer player = player(args[0]);
        BlockPos pos = new BlockPos(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        if (!(server.overworld().getBlockEntity(pos) instanceof Container container) || container.getContainerSize() != 27)
            throw new IllegalArgumentException("no chest at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
        player.closeContainer();
        int id = containerCounters.merge(args[0], 1, (last, one) -> last % 100 + 1);
        player.containerMenu = ChestMenu.threeRows(id, player.getInventory(), container);
        player.containerMenu.sendAllDataToRemote();
        out.println("[menu] " + args[0] + " id " + id + " " + player.containerMenu.slots.size() + " slots");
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

    /** Places an offline-mode player; its messages and the packets sent to it are printed, replies as their text. */
    private void join(String[] args) {
        String name = args[0];
        var profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        var player = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        server.getPlayerList().placeNewPlayer(player);
        if (args.length > 1) server.getPlayerList().setPermissionLevel(profile.id(), Integer.parseInt(args[1]));
        player.setGameMode(args.length > 2 && args[2].equals("creative") ? GameType.CREATIVE : GameType.SURVIVAL);
        player.setMessageSink(message -> out.println("[message " + name + "] " + message.getString()));
        player.connection.setSink(packet -> {
            String reply = reply(packet);
            if (reply != null) out.println("[reply " + name + "] " + reply);
            else out.println("[packet " + name + "] " + packet);
        });
        players.put(name, player);
        joined(player);
        out.println("[join] " + name);
    }

    protected final ServerPlayer player(String name) {
        ServerPlayer player = players.get(name);
        if (player == null) throw new IllegalArgumentException("no player " + name);
        return player;
    }

    /** The players leave, then the loader's stop events are fired. */
    public void stop() {
        for (ServerPlayer player : players.values()) left(player);
        stopping();
        server.runAllTasks();
        out.println("[server] stopped");
    }
}
