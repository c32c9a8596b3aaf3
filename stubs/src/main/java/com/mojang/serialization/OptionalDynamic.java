// Stand-in for Mojang's codec class com.mojang.serialization.OptionalDynamic, written for this project.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;

/** The result of Dynamic.get(key): a Dynamic that may be missing. */
public final class OptionalDynamic<T> {
    private final DynamicOps<T> ops;
    private final DataResult<Dynamic<T>> delegate;

    public OptionalDynamic(DynamicOps<T> ops, DataResult<Dynamic<T>> delegate) {
        this.ops = ops;
        this.delegate = delegate;
    }

    public DataResult<Dynamic<T>> get() {
        return delegate;
    }

    public Optional<Dynamic<T>> result() {
        return delegate.result();
    }

    public <U> DataResult<U> map(Function<? super Dynamic<T>, U> function) {
        return delegate.map(function);
    }

    public OptionalDynamic<T> get(String key) {
        return new OptionalDynamic<>(ops, delegate.flatMap(d -> d.get(key).get()));
    }

    public <A> DataResult<A> read(Decoder<? extends A> decoder) {
        return delegate.flatMap(d -> d.read(decoder));
    }

    public Dynamic<T> orElseEmptyMap() {
        return result().orElseGet(() -> new Dynamic<>(ops, ops.emptyMap()));
    }

    public Dynamic<T> orElseEmptyList() {
        return result().orElseGet(() -> new Dynamic<>(ops, ops.emptyList()));
    }

    public DataResult<Number> asNumber() {
        return delegate.flatMap(Dynamic::asNumber);
    }

    public DataResult<String> asString() {
        return delegate.flatMap(Dynamic::asString);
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

    public double asDouble(double defaultValue) {
        return asNumber(defaultValue).doubleValue();
    }

    public float asFloat(float defaultValue) {
        return asNumber(defaultValue).floatValue();
    }

    public boolean asBoolean(boolean defaultValue) {
        return result().map(d -> d.asBoolean(defaultValue)).orElse(defaultValue);
    }

    public String asString(String defaultValue) {
        return asString().result().orElse(defaultValue);
    }
}
