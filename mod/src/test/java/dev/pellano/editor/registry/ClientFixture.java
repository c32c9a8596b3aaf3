package dev.pellano.editor.registry;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import dev.oriel.mod.client.DocumentDriver;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ClientSuggestionProvider;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/**
 * One client for every page test of this JVM (the channels keep static state, as in the game): a
 * game directory, a creative player in a level, the client commands, and the editor page's driver
 * with the page channels attached as the page host attaches them. Messages go in through
 * {@link #send}; {@link #await} ticks the client until a patch answers.
 */
public final class ClientFixture {
    private static ClientFixture instance;

    public final Path gameDir;
    public final Minecraft mc;
    public final DocumentDriver driver;
    public final CommandDispatcher<ClientSuggestionProvider> commands = new CommandDispatcher<>();

    public static synchronized ClientFixture get() {
        if (instance == null) instance = new ClientFixture();
        return instance;
    }

    private ClientFixture() {
        try {
            gameDir = Files.createTempDirectory("cadeditor-client");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("cadeditor.vault.dir", gameDir.resolve("vault").toString());
        FabricLoader.getInstance().setGameDir(gameDir);
        FabricLoader.getInstance().setConfigDir(gameDir.resolve("config"));
        mc = new Minecraft(gameDir.toFile());
        var registries = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        var connection = new ClientPacketListener(mc, registries, PermissionSet.ALL_PERMISSIONS);
        connection.setCommands(commands);
        var level = new ClientLevel(Level.OVERWORLD, registries);
        var player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Dev"), connection);
        player.setGameMode(GameType.CREATIVE);
        mc.level = level;
        mc.player = player;
        mc.setConnection(connection);
        driver = new DocumentDriver("cadeditor:ui/index.html", false);
        driver.load();
        RegistryBridge.attach(driver);
        CodeAssistChannel.attach(driver);
        CommandChannel.attach(driver);
        ImageArtChannel.attach(driver);
    }

    /** The page sends a message, written in relaxed JSON. */
    public void send(String message, String json) {
        if (!driver.deliver(message, JsonParser.parseString(json))) fail("no handler for " + message);
    }

    /** One client tick, then the tasks posted to the client thread. */
    public void tick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
        mc.runQueuedTasks();
    }

    /** Ticks (for at most 20 seconds) until a patch under key matches; several may come in one tick. */
    public JsonObject await(String key, Predicate<JsonObject> done) {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < deadline) {
            tick();
            for (var patch : driver.patches()) {
                if (!key.equals(patch.key())) continue;
                JsonElement json = JsonParser.parseString(patch.json());
                if (json.isJsonObject() && done.test(json.getAsJsonObject())) return json.getAsJsonObject();
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return fail("no patch " + key + " matched; last: " + driver.lastPatch(key));
    }

    /** The latest patch under key carrying this requestId. */
    public JsonObject await(String key, String requestId) {
        return await(key, patch -> patch.has("requestId") && patch.get("requestId").getAsString().equals(requestId));
    }
}
