// Stand-in for Minecraft's class net.minecraft.server.ReloadableServerRegistries, written for this project.
package net.minecraft.server;

import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ClassPathResourceManager;
import net.minecraft.world.level.storage.loot.LootTable;

/** The registries that data packs reload: here the loot tables, read from the game's data pack (data/ on the class path). */
public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {
    }

    /** The world's registries together with the reloaded ones, as one lookup. */
    public static class Holder {
        private final HolderLookup.Provider lookup;

        public Holder(HolderLookup.Provider registries) {
            MappedRegistry<LootTable> lootTables = new MappedRegistry<>(Registries.LOOT_TABLE);
            RegistryDataLoader.load(new ClassPathResourceManager(ReloadableServerRegistries.class.getClassLoader(), PackType.SERVER_DATA),
                    lootTables, json -> new LootTable());
            this.lookup = new HolderLookup.Provider() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> Optional<? extends HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
                    return key.identifier().equals(Registries.LOOT_TABLE.identifier())
                            ? Optional.of((HolderLookup.RegistryLookup<T>) (Object) lootTables) : registries.lookup(key);
                }

                @Override
                public Stream<HolderLookup.RegistryLookup<?>> listRegistries() {
                    return Stream.concat(registries.listRegistries(), Stream.of(lootTables));
                }
            };
        }

        public HolderLookup.Provider lookup() {
            return lookup;
        }
    }
}
