// Stand-in for Mojang's codec class com.mojang.serialization.codecs.ListCodec, written for this project.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** A list of elementCodec values with minSize to maxSize elements. */
public record ListCodec<E>(Codec<E> elementCodec, int minSize, int maxSize) implements Codec<List<E>> {

    @Override
    public <T> DataResult<Pair<List<E>, T>> decode(DynamicOps<T> ops, T input) {
        return ops.getStream(input).flatMap(stream -> {
            List<T> elements = stream.toList();
            if (elements.size() < minSize) {
                return DataResult.error(() -> "List is too short: " + elements.size() + ", expected range [" + minSize + "-" + maxSize + "]");
            }
            if (elements.size() > maxSize) {
                return DataResult.error(() -> "List is too long: " + elements.size() + ", expected range [" + minSize + "-" + maxSize + "]");
            }
            List<E> values = new ArrayList<>(elements.size());
            List<String> errors = new ArrayList<>();
            for (int i = 0; i < elements.size(); i++) {
                DataResult<E> element = elementCodec.parse(ops, elements.get(i));
                int index = i;
                element.error().ifPresent(e -> errors.add("[" + index + "]: " + e.message()));
                element.partialOrResult().ifPresent(values::add);
            }
            List<E> list = Collections.unmodifiableList(values);
            // The remainder returned here is always ops.empty(). The library's ListCodec instead
            // returns a list of the input elements that failed to decode.
            Pair<List<E>, T> pair = Pair.of(list, ops.empty());
            if (errors.isEmpty()) return DataResult.success(pair);
            return DataResult.error(() -> String.join("; ", errors), pair);
        });
    }

    @Override
    public <T> DataResult<T> encode(List<E> input, DynamicOps<T> ops, T prefix) {
        List<T> encoded = new ArrayList<>(input.size());
        List<String> errors = new ArrayList<>();
        for (E element : input) {
            DataResult<T> result = elementCodec.encodeStart(ops, element);
            result.error().ifPresent(e -> errors.add(e.message()));
            result.partialOrResult().ifPresent(encoded::add);
        }
        DataResult<T> list = Objects.equals(prefix, ops.empty())
            ? DataResult.success(ops.createList(encoded.stream()))
            : ops.mergeToList(prefix, encoded);
        if (errors.isEmpty()) return list;
        String message = String.join("; ", errors);
        return list.isSuccess() ? DataResult.error(() -> message, list.getOrThrow()) : list.mapError(m -> message + "; " + m);
    }

    @Override
    public String toString() {
        return "ListCodec[" + elementCodec + "]";
    }
}
