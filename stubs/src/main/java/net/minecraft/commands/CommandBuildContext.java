// Stand-in for Minecraft's interface net.minecraft.commands.CommandBuildContext, written for this project.
package net.minecraft.commands;

import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

/** The registries command arguments may look things up in while the tree is built. */
public interface CommandBuildContext extends HolderLookup.Provider {
    static CommandBuildContext simple(HolderLookup.Provider registries) {
        return new CommandBuildContext() {
            @Override
            public <T> Optional<? extends HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
                return registries.lookup(key);
            }

            @Override
            public Stream<HolderLookup.RegistryLookup<?>> listRegistries() {
                return registries.listRegistries();
            }
        };
    }
}
