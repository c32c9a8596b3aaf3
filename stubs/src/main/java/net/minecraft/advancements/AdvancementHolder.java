// Stand-in for Minecraft's record net.minecraft.advancements.AdvancementHolder, written for this project.
package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

/** An advancement with its id. Equal when the ids are equal. */
public record AdvancementHolder(Identifier id, Advancement value) {
    @Override
    public boolean equals(Object other) {
        return other instanceof AdvancementHolder holder && holder.id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
