/*
 * Hosts the editor core as a Paper plugin. On enable it obtains the editor's Paper platform, binds
 * it to the plugin and starts the core. It then wires plugin channels, Bukkit events and the
 * command lifecycle so that each server event is forwarded to the matching platform dispatch
 * method. Incoming request bodies reach the platform on the main server thread, with the Bukkit
 * player unwrapped to its server player. The platform field is set during enable and cleared on
 * disable, and the event handlers skip forwarding while it is null.
 */
package cn.nordanex.cadeditorpaper;

import dev.pellano.editor.EditorMod;
import dev.pellano.editor.platform.Platform;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.event.server.ServerResourcesReloadedEvent;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.jspecify.annotations.Nullable;

public final class CadEditorPaperPlugin extends JavaPlugin implements Listener {

    /**
     * Non-null only between enable and disable; each handler copies it into a local and does
     * nothing when it is null, so events arriving after disable are ignored.
     */
    private @Nullable PaperPlatform platform;

    @Override
    public void onEnable() {
        PaperPlatform p = loadPlatform();
        // Binding must come before the core starts, because plugin() throws until bind has run and
        // configDir and send both go through it.
        p.bind(this);
        this.platform = p;

        // The editor core is initialised once the platform is bound to this plugin.
        new EditorMod().onInitialize();

        Messenger messenger = getServer().getMessenger();
        // The reply channel has to be registered as outgoing before PaperPlatform.send can deliver
        // plugin messages on it.
        messenger.registerOutgoingPluginChannel(this, EditorChannel.REPLY);
        messenger.registerIncomingPluginChannel(this, EditorChannel.REQUEST, (channel, player, body) -> {
            // Deliveries made off the primary thread are re-posted to the scheduler, so receivers
            // always run on the main thread.
            if (getServer().isPrimaryThread()) {
                p.received(handle(player), body);
            } else {
                // Requests are handled on the main thread; a player who left in the
                // meantime is skipped.
                getServer().getScheduler().runTask(this, () -> {
                    if (player.isOnline()) {
                        p.received(handle(player), body);
                    }
                });
            }
        });

        getServer().getPluginManager().registerEvents(this, this);
        // The cast exposes the registrar, and registerCommands reruns every collected command
        // callback into a fresh dispatcher each time the event fires.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event ->
                p.registerCommands(((ReloadableRegistrarEvent<Commands>) event).registrar()));

        // Server-starting callbacks run when the plugin is enabled.
        p.serverStarting(MinecraftServer.getServer());
    }

    @Override
    public void onDisable() {
        // Stopped callbacks run while the platform is still bound, before the field is cleared and
        // the channels are unregistered.
        PaperPlatform p = this.platform;
        if (p != null) {
            p.serverStopped(MinecraftServer.getServer());
        }
        this.platform = null;

        Messenger messenger = getServer().getMessenger();
        messenger.unregisterIncomingPluginChannel(this);
        messenger.unregisterOutgoingPluginChannel(this);
    }

    /**
     * MONITOR priority makes this run after listeners of every other priority have handled the
     * quit.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        PaperPlatform p = this.platform;
        if (p != null) {
            p.disconnected(handle(event.getPlayer()));
        }
    }

    @EventHandler
    public void onResourcesReloaded(ServerResourcesReloadedEvent event) {
        PaperPlatform p = this.platform;
        if (p != null) {
            p.dataReloaded();
        }
    }

    /**
     * Casts to the CraftBukkit player to reach the underlying server player that the platform API
     * works with.
     */
    private static ServerPlayer handle(Player player) {
        return ((CraftPlayer) player).getHandle();
    }

    /**
     * Resolves the editor's platform with this plugin's class loader set as the
     * context class loader, and checks that it is the {@link PaperPlatform}.
     *
     * @return the {@link PaperPlatform} the editor core loaded.
     */
    private PaperPlatform loadPlatform() {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // The previous context loader is saved first and restored in finally, so the swap never
        // outlives this lookup, even when the type check throws.
        thread.setContextClassLoader(getClassLoader());
        try {
            if (!(Platform.get() instanceof PaperPlatform paper)) {
                throw new IllegalStateException("The editor loaded "
                        + Platform.get().getClass().getName() + " instead of PaperPlatform");
            }
            return paper;
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}
