// Stand-in for Mojang's codec class com.mojang.serialization.codecs.FieldEncoder, written for this project.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapEncoder;
import com.mojang.serialization.RecordBuilder;
import java.util.stream.Stream;

/** Writes the key name with elementCodec. */
public final class FieldEncoder<A> implements MapEncoder<A> {
    private final String name;
    private final Codec<A> elementCodec;

    public FieldEncoder(String name, Codec<A> elementCodec) {
        this.name = name;
        this.elementCodec = elementCodec;
    }

    @Override
    public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
        // Unlike the library's FieldEncoder, which adds the element encoder's result unchanged,
        // this stub puts the field name and a colon in front of any error message.
        return prefix.add(name, elementCodec.encodeStart(ops, input).mapError(message -> name + ": " + message));
    }

    @Override
    public <T> Stream<T> keys(DynamicOps<T> ops) {
        return Stream.of(ops.createString(name));
    }

    @Override
    public String toString() {
        return "FieldEncoder[" + name + ": " + elementCodec + "]";
    }
}
