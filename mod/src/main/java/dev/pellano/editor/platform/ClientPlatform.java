package dev.pellano.editor.platform;

import com.mojang.brigadier.CommandDispatcher;

import dev.pellano.editor.EditorPackets;

import java.util.ServiceLoader;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client subsystem contract, resolved through {@link ServiceLoader}. */
public interface ClientPlatform {

    /**
     * Lazily initialised through the holder class; if no provider exists, the first call fails and
     * every later call fails too.
     */
    static ClientPlatform get() {
        return Holder.INSTANCE;
    }

    /** Registers a keybinding. */
    KeyMapping registerKey(final KeyMapping mapping);

    void onCommands(final Consumer<CommandDispatcher<Object>> handler);

    void onTick(final Consumer<Minecraft> handler);

    void onStarted(final Consumer<Minecraft> handler);

    void onStopping(final Consumer<Minecraft> handler);

    void onDisconnect(final Consumer<Minecraft> handler);

    /** Offers a key press on a screen to the handler. */
    void onScreenKey(final BiPredicate<Screen, KeyEvent> handler);

    /** Runs an action after the client's resources (or tags) reload. */
    void onResourcesReload(final Runnable action);

    void onTagsReload(final Runnable action);

    boolean canSend(final CustomPacketPayload.Type<?> type);

    /** Sends one request to the server. */
    void send(final EditorPackets.Request request);

    /** Installs the receiver for server replies. */
    void receive(final Consumer<EditorPackets.Reply> reply);

    final class Holder {

        /**
         * Only the first provider found is used; any others are ignored.
         */
        private static final ClientPlatform INSTANCE =
                ServiceLoader.load(ClientPlatform.class).findFirst().orElseThrow();

        private Holder() {}
    }
}
