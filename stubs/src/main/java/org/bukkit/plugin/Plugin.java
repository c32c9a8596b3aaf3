// Stand-in for Bukkit's interface org.bukkit.plugin.Plugin, written for this project.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;

/** A plugin as the server sees it. */
public interface Plugin {
    Server getServer();

    PluginMeta getPluginMeta();
}
