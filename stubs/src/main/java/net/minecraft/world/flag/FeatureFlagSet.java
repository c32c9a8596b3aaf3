// Stand-in for Minecraft's class net.minecraft.world.flag.FeatureFlagSet, written for this project.
package net.minecraft.world.flag;

import java.util.Set;
import net.minecraft.resources.Identifier;

/** The set of enabled feature flags (by id). */
public record FeatureFlagSet(Set<Identifier> flags) {
    public static FeatureFlagSet of(Identifier... flags) {
        return new FeatureFlagSet(Set.of(flags));
    }

    public boolean contains(Identifier flag) {
        return flags.contains(flag);
    }
}
