// Stand-in for Paper's interface io.papermc.paper.plugin.configuration.PluginMeta, written for this project.
package io.papermc.paper.plugin.configuration;

/** What a plugin declares in its descriptor (plugin.yml or paper-plugin.yml). */
public interface PluginMeta {
    String getName();

    String getVersion();

    String getMainClass();
}
