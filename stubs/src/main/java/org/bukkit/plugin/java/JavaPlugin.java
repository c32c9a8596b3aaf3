// Stand-in for Bukkit's class org.bukkit.plugin.java.JavaPlugin, written for this project.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import java.io.File;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A plugin's main class. The server creates it on the plugin's own class loader, hands it the server, its
 * descriptor and its data folder with {@link #init}, then calls {@link #onEnable()} (and {@link #onDisable()} at the end).
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private Logger logger;
    private final LifecycleEventManager<Plugin> lifecycleManager = new LifecycleEventManager<>();

    protected JavaPlugin() {
    }

    /** Gives the plugin its server, descriptor and data folder (stand-in only: the server's side). */
    public final void init(Server server, PluginMeta meta, File dataFolder) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.logger = LoggerFactory.getLogger(meta.getName());
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final PluginMeta getPluginMeta() {
        return meta;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getSLF4JLogger() {
        return logger;
    }

    public final LifecycleEventManager<Plugin> getLifecycleManager() {
        return lifecycleManager;
    }

    /** The class loader the plugin's classes came from. */
    protected final ClassLoader getClassLoader() {
        return getClass().getClassLoader();
    }
}
