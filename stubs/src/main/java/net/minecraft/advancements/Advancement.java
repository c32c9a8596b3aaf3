// Stand-in for Minecraft's record net.minecraft.advancements.Advancement, written for this project.
package net.minecraft.advancements;

import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;

/** An advancement: its parent, how it shows (if it does) and its criteria by name. Done when every criterion is. */
public record Advancement(Optional<Identifier> parent, Optional<DisplayInfo> display, Map<String, Criterion> criteria) {
    public Advancement {
        criteria = Map.copyOf(criteria);
    }
}
