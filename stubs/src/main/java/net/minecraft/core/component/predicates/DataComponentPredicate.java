// Stand-in for Minecraft's interface net.minecraft.core.component.predicates.DataComponentPredicate, written for this project.
package net.minecraft.core.component.predicates;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Partial component tests, written as an object keyed by predicate type id. The value shapes are
 * kept as given (no typed predicates here); a component type id is accepted as a presence test.
 */
public interface DataComponentPredicate {
    Codec<Map<Type, Dynamic<?>>> CODEC = Codec.unboundedMap(Type.CODEC, Codec.PASSTHROUGH);

    /** A predicate type id. */
    record Type(Identifier id) {
        public static final Set<String> KNOWN = Set.of("damage", "enchantments", "stored_enchantments", "potion_contents",
                "custom_data", "container", "bundle_contents", "firework_explosion", "fireworks", "writable_book_content",
                "written_book_content", "attribute_modifiers", "trim", "jukebox_playable", "villager/variant");
        public static final Codec<Type> CODEC = Identifier.CODEC.flatXmap(id -> {
            boolean known = id.getNamespace().equals("minecraft") && KNOWN.contains(id.getPath());
            if (known || BuiltInRegistries.DATA_COMPONENT_TYPE.containsKey(id)) return DataResult.success(new Type(id));
            return DataResult.error(() -> "Unknown component predicate type: " + id);
        }, type -> DataResult.success(type.id()));
    }
}
