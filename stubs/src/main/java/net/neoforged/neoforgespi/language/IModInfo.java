// Stand-in for NeoForge SPI's interface net.neoforged.neoforgespi.language.IModInfo, written for this project.
package net.neoforged.neoforgespi.language;

/** What a mod declares in its neoforge.mods.toml: id and version (here the version is kept as its text). */
public interface IModInfo {
    String getModId();

    String getVersion();
}
