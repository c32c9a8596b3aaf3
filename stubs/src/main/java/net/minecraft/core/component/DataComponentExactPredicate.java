// Stand-in for Minecraft's class net.minecraft.core.component.DataComponentExactPredicate, written for this project.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Exact component values an item must have; written like a patch but without "!id" removals. */
public final class DataComponentExactPredicate {
    public static final DataComponentExactPredicate EMPTY = new DataComponentExactPredicate(List.of());
    public static final Codec<DataComponentExactPredicate> CODEC = DataComponentPatch.CODEC.flatXmap(patch -> {
        List<TypedDataComponent<?>> out = new ArrayList<>();
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.entrySet()) {
            if (entry.getValue().isEmpty()) return DataResult.error(() -> "Removals are not allowed in an exact component predicate: " + entry.getKey());
            out.add(TypedDataComponent.of(entry.getKey(), entry.getValue().get()));
        }
        return DataResult.success(new DataComponentExactPredicate(out));
    }, predicate -> {
        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        for (TypedDataComponent<?> typed : predicate.expected) builder.set(typed);
        return DataResult.success(builder.build());
    });

    private final List<TypedDataComponent<?>> expected;

    private DataComponentExactPredicate(List<TypedDataComponent<?>> expected) {
        this.expected = List.copyOf(expected);
    }

    public boolean test(DataComponentMap components) {
        for (TypedDataComponent<?> typed : expected) if (!Objects.equals(components.get(typed.type()), typed.value())) return false;
        return true;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Collects expected values. */
    public static final class Builder {
        private final List<TypedDataComponent<?>> expected = new ArrayList<>();

        /**
         * A type given twice is kept twice here, so test needs the value to equal both;
         * Minecraft's builder throws for a type it already holds.
         */
        public <T> Builder expect(DataComponentType<T> type, T value) {
            expected.add(TypedDataComponent.of(type, value));
            return this;
        }

        public DataComponentExactPredicate build() {
            return new DataComponentExactPredicate(expected);
        }
    }

    public boolean alwaysTrue() {
        return expected.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataComponentExactPredicate that && expected.equals(that.expected);
    }

    @Override
    public int hashCode() {
        return expected.hashCode();
    }
}
