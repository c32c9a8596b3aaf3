// Stand-in for Fabric Loader's interface net.fabricmc.loader.api.FabricLoader, written for this project.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * The loader's facts about this game: directories, side and loaded mods. Here they are plain fields that the caller
 * sets (game directory "." and config "./config", server side, no mods until added).
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir = Path.of(".");
    private Path configDir = Path.of("config");
    private EnvType environmentType = EnvType.SERVER;
    private boolean developmentEnvironment;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return configDir;
    }

    public EnvType getEnvironmentType() {
        return environmentType;
    }

    public boolean isDevelopmentEnvironment() {
        return developmentEnvironment;
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Collection<ModContainer> getAllMods() {
        return mods.values();
    }

    // ---- set by the caller (stand-in only) ----

    /** Sets the game directory; the config directory becomes its "config" child. */
    public void setGameDir(Path dir) {
        this.gameDir = dir;
        this.configDir = dir.resolve("config");
    }

    public void setConfigDir(Path dir) {
        this.configDir = dir;
    }

    public void setEnvironmentType(EnvType type) {
        this.environmentType = type;
    }

    public void setDevelopmentEnvironment(boolean development) {
        this.developmentEnvironment = development;
    }

    /** Lists a mod as loaded, replacing any with the same id. */
    public ModContainer addMod(String id, String version) {
        ModContainer container = new Mod(new Metadata(id, Version.of(version)));
        mods.put(id, container);
        return container;
    }

    public void removeMod(String id) {
        mods.remove(id);
    }

    private record Metadata(String getId, Version getVersion) implements ModMetadata {
    }

    private record Mod(ModMetadata getMetadata) implements ModContainer {
    }
}
