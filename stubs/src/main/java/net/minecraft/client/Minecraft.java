// Stand-in for Minecraft's class net.minecraft.client.Minecraft, written for this project.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.AtlasManager;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ClassPathResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;
import org.jspecify.annotations.Nullable;

/**
 * The game client: the thread that created it is the game thread. Work posted with {@link #execute} (from another
 * thread) and {@link #schedule} waits in a queue that {@link #runQueuedTasks()} drains. The screen is kept here and
 * in {@link #gui}; {@link #setScreen} removes the old screen and initialises the new one. Resources come from the
 * class path. No window or rendering; sounds play through OpenAL (see SoundEngine).
 */
public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Gui gui;
    public final Options options;
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final net.minecraft.client.gui.Font font = new net.minecraft.client.gui.Font();
    public @Nullable LocalPlayer player;
    public @Nullable ClientLevel level;
    public @Nullable Screen screen;
    public @Nullable HitResult hitResult;
    private final Thread gameThread;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Window window = new Window();
    private final LanguageManager languageManager;
    private final SoundManager soundManager = new SoundManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private ResourceManager resourceManager = new ClassPathResourceManager(Minecraft.class.getClassLoader());
    private @Nullable ClientPacketListener connection;
    private @Nullable IntegratedServer singleplayerServer;
    private @Nullable ServerData currentServer;
    private final List<Consumer<Screen>> screenListeners = new ArrayList<>();

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.gameThread = Thread.currentThread();
        this.options = new Options(gameDirectory);
        this.languageManager = new LanguageManager(options.languageCode);
        this.gui = new Gui(this);
        stitchAtlases();
        instance = this;
    }

    /**
     * The block and item atlases hold one sprite per registered block and item, named as the game names them
     * ({@code minecraft:block/stone}, {@code minecraft:item/stick}); the art is a blank 16x16 placeholder.
     */
    private void stitchAtlases() {
        TextureAtlas blocks = atlasManager.add(AtlasIds.BLOCKS), items = atlasManager.add(AtlasIds.ITEMS);
        for (Identifier id : BuiltInRegistries.BLOCK.keySet())
            blocks.add(new TextureAtlasSprite(id.withPrefix("block/"), 16, 16));
        for (Identifier id : BuiltInRegistries.ITEM.keySet())
            items.add(new TextureAtlasSprite(id.withPrefix("item/"), 16, 16));
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Runs the task now on the game thread; from another thread it is queued. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else schedule(task);
    }

    /** Queues the task for the next drain of the queue. */
    public void schedule(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        CompletableFuture<V> future = new CompletableFuture<>();
        execute(() -> {
            try {
                future.complete(task.get());
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    public CompletableFuture<Void> submit(Runnable task) {
        return submit(() -> {
            task.run();
            return null;
        });
    }

    /** Runs queued tasks, including those queued while running (stand-in: what the game loop does each frame). */
    public int runQueuedTasks() {
        int ran = 0;
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) return ran;
            task.run();
            ran++;
        }
    }

    public void setScreen(@Nullable Screen next) {
        Screen previous = this.screen;
        if (previous != null && previous != next) previous.removed();
        this.screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        for (Consumer<Screen> listener : List.copyOf(screenListeners)) listener.accept(next);
    }

    /** Called with every screen set, null included (stand-in: for the host, e.g. screen events or printing). */
    public void addScreenListener(Consumer<Screen> listener) {
        screenListeners.add(listener);
    }

    public @Nullable ClientPacketListener getConnection() {
        return connection;
    }

    /** Joins a world: the connection, level and player (stand-in; the host calls it). */
    public void setConnection(@Nullable ClientPacketListener connection) {
        this.connection = connection;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    public Window getWindow() {
        return window;
    }

    public @Nullable IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(@Nullable IntegratedServer server) {
        this.singleplayerServer = server;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public boolean isLocalServer() {
        return singleplayerServer != null;
    }

    public @Nullable ServerData getCurrentServer() {
        return currentServer;
    }

    public void setCurrentServer(@Nullable ServerData server) {
        this.currentServer = server;
    }
}
