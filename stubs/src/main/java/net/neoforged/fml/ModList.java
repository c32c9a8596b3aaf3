// Stand-in for FML's class net.neoforged.fml.ModList, written for this project.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.neoforged.neoforgespi.language.IModInfo;

/** The loaded mods. Here the caller lists them (none until added). */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public synchronized List<IModInfo> getMods() {
        return mods.values().stream().map(ModContainer::getModInfo).toList();
    }

    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public synchronized boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    // ---- set by the caller (stand-in only) ----

    /** Lists a mod as loaded, replacing any with the same id. */
    public synchronized ModContainer addMod(String modId, String version) {
        ModContainer container = new ModContainer(new Info(modId, version));
        mods.put(modId, container);
        return container;
    }

    private record Info(String getModId, String getVersion) implements IModInfo {
    }
}
