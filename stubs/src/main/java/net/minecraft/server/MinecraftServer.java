// Stand-in for Minecraft's class net.minecraft.server.MinecraftServer, written for this project.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.DataFixer;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundUpdateTagsPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ClassPathResourceManager;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.UserNameToIdResolver;
import net.minecraft.tags.TagLoader;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import org.jspecify.annotations.Nullable;

/**
 * A server without a game loop: a world directory, registries, levels, the player list, the command tree and a task
 * queue. Tasks given to {@link #execute} wait until the caller drives them with {@link #runAllTasks()}. The thread that
 * creates the server is its server thread. The console's output goes to a settable sink (stdout by default).
 */
public class MinecraftServer implements CommandSource, Executor {
    private static volatile @Nullable MinecraftServer current;

    private final Path worldRoot;
    private final RegistryAccess.Frozen registryAccess;
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Thread serverThread = Thread.currentThread();
    private Consumer<Component> consoleOutput = message -> System.out.println(message.getString());
    private Runnable reloadListener = () -> {
    };
    private boolean running = true;
    private final RecipeManager recipeManager = new RecipeManager();
    private final WorldData worldData = new WorldData();
    private final ServerAdvancementManager advancements;
    private final ReloadableServerRegistries.Holder reloadableRegistries;
    private final Services services = new Services(new UserNameToIdResolver());
    private final ServerScoreboard scoreboard = new ServerScoreboard(this);

    public MinecraftServer(Path worldRoot, RegistryAccess.Frozen registryAccess) {
        this.worldRoot = worldRoot;
        this.registryAccess = registryAccess;
        this.playerList = new PlayerList(this);
        this.advancements = new ServerAdvancementManager(registryAccess);
        this.reloadableRegistries = new ReloadableServerRegistries.Holder(registryAccess);
        addLevel(new ServerLevel(this, Level.OVERWORLD));
        current = this;
    }

    /** The last server created (Paper's static accessor). */
    public static @Nullable MinecraftServer getServer() {
        return current;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldRoot.resolve(resource.id()).normalize();
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public Services services() {
        return services;
    }

    public ServerScoreboard getScoreboard() {
        return scoreboard;
    }

    public Commands getCommands() {
        return commands;
    }

    public DataFixer getFixerUpper() {
        return DataFixers.getDataFixer();
    }

    /** Adds a level, replacing any level of the same dimension (for subclasses of ServerLevel). */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public @Nullable ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Collection<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    /** The permissions of a player by profile: the operator level the player list holds for it. */
    public PermissionSet getProfilePermissions(GameProfile profile) {
        return LevelBasedPermissionSet.forLevel(playerList.getPermissionLevel(profile.id()));
    }

    /** A source for the console: owner level, named "Server", output to the console sink. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, LevelBasedPermissionSet.OWNER, "Server", Component.literal("Server"), this, null);
    }

    public boolean isSingleplayer() {
        return false;
    }

    public @Nullable GameProfile getSingleplayerProfile() {
        return null;
    }

    public boolean isRunning() {
        return running;
    }

    public void halt() {
        running = false;
    }

    // ---- tasks ----

    /** Queues the task; it runs when {@link #runAllTasks()} is called. */
    @Override
    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    public CompletableFuture<Void> submit(Runnable task) {
        return submit(() -> {
            task.run();
            return null;
        });
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        CompletableFuture<V> future = new CompletableFuture<>();
        execute(() -> {
            try {
                future.complete(task.get());
            } catch (Throwable error) {
                future.completeExceptionally(error);
            }
        });
        return future;
    }

    /** Runs queued tasks, including those they queue, until none is left; returns how many ran. */
    public int runAllTasks() {
        int count = 0;
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) return count;
            task.run();
            count++;
        }
    }

    public int getPendingTasksCount() {
        synchronized (tasks) {
            return tasks.size();
        }
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    // ---- data reload ----

    /**
     * A data reload, as /reload asks: it runs as a task, after the command has answered. The tags are read again
     * from the data and bound; then every player is sent the tags and the reload listener runs (where the host fires
     * its loader's events).
     */
    public void reloadResources() {
        execute(() -> {
            TagLoader.loadAndBindAll(new ClassPathResourceManager(MinecraftServer.class.getClassLoader(), PackType.SERVER_DATA));
            for (ServerPlayer player : playerList.getPlayers()) player.connection.send(new ClientboundUpdateTagsPacket());
            reloadListener.run();
        });
    }

    /** What runs when a data reload has ended: the loader's reload events, which the host (the loader) fires. */
    public void setReloadListener(Runnable listener) {
        this.reloadListener = listener;
    }

    // ---- console ----

    public void setConsoleOutput(Consumer<Component> output) {
        this.consoleOutput = output;
    }

    @Override
    public void sendSystemMessage(Component message) {
        consoleOutput.accept(message);
    }
}
