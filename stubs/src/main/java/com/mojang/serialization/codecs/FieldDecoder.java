// Stand-in for Mojang's codec class com.mojang.serialization.codecs.FieldDecoder, written for this project.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapDecoder;
import com.mojang.serialization.MapLike;
import java.util.stream.Stream;

/** Reads the required key name with elementCodec. */
public final class FieldDecoder<A> implements MapDecoder<A> {
    private final String name;
    private final Codec<A> elementCodec;

    public FieldDecoder(String name, Codec<A> elementCodec) {
        this.name = name;
        this.elementCodec = elementCodec;
    }

    @Override
    public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
        T value = input.get(name);
        if (value == null) return DataResult.error(() -> "No key " + name + " in " + input);
        // Unlike the library's FieldDecoder, which returns the element decoder's error unchanged,
        // this stub puts the field name and a colon in front of the message.
        return elementCodec.parse(ops, value).mapError(message -> name + ": " + message);
    }

    @Override
    public <T> Stream<T> keys(DynamicOps<T> ops) {
        return Stream.of(ops.createString(name));
    }

    @Override
    public String toString() {
        return "FieldDecoder[" + name + ": " + elementCodec + "]";
    }
}
