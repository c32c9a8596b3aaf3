// Stand-in for Mojang's codec class com.mojang.serialization.Dynamic, written for this project.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

/** A value together with the DynamicOps that reads it. */
public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops) {
        this(ops, null);
    }

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public DynamicOps<T> getOps() {
        return ops;
    }

    public T getValue() {
        return value;
    }

    public <U> Dynamic<U> convert(DynamicOps<U> outOps) {
        return new Dynamic<>(outOps, convert(ops, outOps, value));
    }

    public static <S, U> U convert(DynamicOps<S> inOps, DynamicOps<U> outOps, S input) {
        if (Objects.equals(inOps, outOps)) {
            @SuppressWarnings("unchecked") U same = (U) input;
            return same;
        }
        return inOps.convertTo(outOps, input);
    }

    public Dynamic<T> map(Function<? super T, ? extends T> function) {
        return new Dynamic<>(ops, function.apply(value));
    }

    public <A> DataResult<A> read(Decoder<? extends A> decoder) {
        return decoder.parse(ops, value).map(a -> (A) a);
    }

    public OptionalDynamic<T> get(String key) {
        return new OptionalDynamic<>(ops, ops.get(value, key).map(v -> new Dynamic<>(ops, v)));
    }

    public DataResult<T> getElement(String key) {
        return ops.get(value, key);
    }

    public T getElement(String key, T defaultValue) {
        return ops.get(value, key).result().orElse(defaultValue);
    }

    public Dynamic<T> set(String key, Dynamic<?> child) {
        return map(v -> ops.set(v, key, convert(child.getOps(), child.getValue())));
    }

    public Dynamic<T> remove(String key) {
        return map(v -> ops.remove(v, key));
    }

    public Dynamic<T> update(String key, Function<Dynamic<?>, Dynamic<?>> function) {
        return ops.get(value, key)
            .map(v -> set(key, function.apply(new Dynamic<>(ops, v))))
            .result().orElse(this);
    }

    private <S> T convert(DynamicOps<S> inOps, Object input) {
        @SuppressWarnings("unchecked") S typed = (S) input;
        return convert(inOps, ops, typed);
    }

    public DataResult<Number> asNumber() {
        return ops.getNumberValue(value);
    }

    public Number asNumber(Number defaultValue) {
        return asNumber().result().orElse(defaultValue);
    }

    public int asInt(int defaultValue) {
        return asNumber(defaultValue).intValue();
    }

    public long asLong(long defaultValue) {
        return asNumber(defaultValue).longValue();
    }

    public float asFloat(float defaultValue) {
        return asNumber(defaultValue).floatValue();
    }

    public double asDouble(double defaultValue) {
        return asNumber(defaultValue).doubleValue();
    }

    public byte asByte(byte defaultValue) {
        return asNumber(defaultValue).byteValue();
    }

    public short asShort(short defaultValue) {
        return asNumber(defaultValue).shortValue();
    }

    public boolean asBoolean(boolean defaultValue) {
        return ops.getBooleanValue(value).result().orElse(defaultValue);
    }

    public DataResult<String> asString() {
        return ops.getStringValue(value);
    }

    public String asString(String defaultValue) {
        return asString().result().orElse(defaultValue);
    }

    public Stream<Dynamic<T>> asStream() {
        return ops.getStream(value).result().orElse(Stream.empty()).map(v -> new Dynamic<>(ops, v));
    }

    public <U> List<U> asList(Function<Dynamic<T>, U> function) {
        return asStream().map(function).toList();
    }

    public DataResult<Map<Dynamic<T>, Dynamic<T>>> getMapValues() {
        return ops.getMapValues(value).map(entries -> {
            Map<Dynamic<T>, Dynamic<T>> map = new LinkedHashMap<>();
            entries.forEach(e -> map.put(new Dynamic<>(ops, e.getFirst()), new Dynamic<>(ops, e.getSecond())));
            return map;
        });
    }

    /**
     * This stub returns a mutable LinkedHashMap, which is empty when the value is not a map, while
     * the library's asMap returns an immutable map.
     */
    public <K, V> Map<K, V> asMap(Function<Dynamic<T>, K> keys, Function<Dynamic<T>, V> values) {
        Map<K, V> map = new LinkedHashMap<>();
        getMapValues().result().ifPresent(m -> m.forEach((k, v) -> map.put(keys.apply(k), values.apply(v))));
        return map;
    }

    public Dynamic<T> emptyMap() {
        return new Dynamic<>(ops, ops.emptyMap());
    }

    public Dynamic<T> emptyList() {
        return new Dynamic<>(ops, ops.emptyList());
    }

    public Dynamic<T> createString(String text) {
        return new Dynamic<>(ops, ops.createString(text));
    }

    public Dynamic<T> createInt(int number) {
        return new Dynamic<>(ops, ops.createInt(number));
    }

    public Dynamic<T> createLong(long number) {
        return new Dynamic<>(ops, ops.createLong(number));
    }

    public Dynamic<T> createDouble(double number) {
        return new Dynamic<>(ops, ops.createDouble(number));
    }

    public Dynamic<T> createBoolean(boolean flag) {
        return new Dynamic<>(ops, ops.createBoolean(flag));
    }

    public Dynamic<T> createList(Stream<? extends Dynamic<?>> input) {
        return new Dynamic<>(ops, ops.createList(input.map(d -> convert(d.getOps(), d.getValue()))));
    }

    public Dynamic<T> createMap(Map<? extends Dynamic<?>, ? extends Dynamic<?>> map) {
        return new Dynamic<>(ops, ops.createMap(map.entrySet().stream()
            .map(e -> Pair.of(convert(e.getKey().getOps(), e.getKey().getValue()), convert(e.getValue().getOps(), e.getValue().getValue())))));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Dynamic<?> d && Objects.equals(ops, d.ops) && Objects.equals(value, d.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ops, value);
    }

    /**
     * The library formats a Dynamic as ops followed by the value in square brackets, while this
     * stub joins the two with a space.
     */
    @Override
    public String toString() {
        return ops + " " + value;
    }
}
