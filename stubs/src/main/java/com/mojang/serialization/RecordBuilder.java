// Stand-in for Mojang's codec class com.mojang.serialization.RecordBuilder, written for this project.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

/** Collects the fields of a map value while a MapEncoder writes them. */
public interface RecordBuilder<T> {
    DynamicOps<T> ops();

    RecordBuilder<T> add(T key, T value);

    RecordBuilder<T> add(T key, DataResult<T> value);

    RecordBuilder<T> add(DataResult<T> key, DataResult<T> value);

    RecordBuilder<T> withErrorsFrom(DataResult<?> result);

    RecordBuilder<T> mapError(UnaryOperator<String> onError);

    DataResult<T> build(T prefix);

    default RecordBuilder<T> add(String key, T value) {
        return add(ops().createString(key), value);
    }

    default RecordBuilder<T> add(String key, DataResult<T> value) {
        return add(ops().createString(key), value);
    }

    default <E> RecordBuilder<T> add(String key, E value, Encoder<E> encoder) {
        return add(key, encoder.encodeStart(ops(), value));
    }

    default DataResult<T> build(DataResult<T> prefix) {
        return prefix.flatMap(this::build);
    }

    /** The plain builder: entries in insertion order, errors joined. */
    final class MapBuilder<T> implements RecordBuilder<T> {
        private final DynamicOps<T> ops;
        private final List<Pair<T, T>> entries = new ArrayList<>();
        private final List<String> errors = new ArrayList<>();
        private UnaryOperator<String> errorMapper = UnaryOperator.identity();

        public MapBuilder(DynamicOps<T> ops) {
            this.ops = ops;
        }

        @Override
        public DynamicOps<T> ops() {
            return ops;
        }

        @Override
        public RecordBuilder<T> add(T key, T value) {
            entries.add(Pair.of(key, value));
            return this;
        }

        @Override
        public RecordBuilder<T> add(T key, DataResult<T> value) {
            return add(DataResult.success(key), value);
        }

        @Override
        public RecordBuilder<T> add(DataResult<T> key, DataResult<T> value) {
            key.partialOrResult().ifPresent(k -> value.partialOrResult().ifPresent(v -> entries.add(Pair.of(k, v))));
            withErrorsFrom(key);
            return withErrorsFrom(value);
        }

        @Override
        public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
            result.error().ifPresent(e -> errors.add(e.message()));
            return this;
        }

        /**
         * The composed mapper is applied at build to every collected error, including errors added
         * after this call. The library's builder maps only the errors already present when
         * mapError is called.
         */
        @Override
        public RecordBuilder<T> mapError(UnaryOperator<String> onError) {
            UnaryOperator<String> previous = errorMapper;
            errorMapper = m -> onError.apply(previous.apply(m));
            return this;
        }

        /**
         * Entries and errors are never cleared, so a second build repeats them, where the library
         * resets its builder after each build. With an empty prefix this uses createMap rather
         * than mergeToMap, which the library always calls.
         */
        @Override
        public DataResult<T> build(T prefix) {
            DataResult<T> merged = Objects.equals(prefix, ops.empty())
                ? DataResult.success(ops.createMap(entries.stream()))
                : ops.mergeToMap(prefix, MapLike.forEntries(entries, ops));
            if (!errors.isEmpty()) {
                String message = errorMapper.apply(String.join("; ", errors));
                return merged.isSuccess()
                    ? DataResult.error(() -> message, merged.getOrThrow())
                    : merged.mapError(m -> message + "; " + m);
            }
            return merged;
        }
    }
}
