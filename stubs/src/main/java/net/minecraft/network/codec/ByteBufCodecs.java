// Stand-in for Minecraft's class net.minecraft.network.codec.ByteBufCodecs, written for this project.
package net.minecraft.network.codec;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Codecs for plain values. Here they work on FriendlyByteBuf (the wrapper every packet buffer extends), not on a bare
 * netty ByteBuf.
 */
public final class ByteBufCodecs {
    public static final int MAX_STRING_LENGTH = 32767;

    public static final StreamCodec<FriendlyByteBuf, Boolean> BOOL = StreamCodec.of(
            (buffer, value) -> buffer.writeBoolean(value), FriendlyByteBuf::readBoolean);
    public static final StreamCodec<FriendlyByteBuf, Integer> VAR_INT = StreamCodec.of(
            (buffer, value) -> buffer.writeVarInt(value), FriendlyByteBuf::readVarInt);
    public static final StreamCodec<FriendlyByteBuf, String> STRING_UTF8 = stringUtf8(MAX_STRING_LENGTH);

    private ByteBufCodecs() {
    }

    /** UTF-8 text after a VarInt byte count; longer than {@code maxLength} characters fails both ways. */
    public static StreamCodec<FriendlyByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buffer, value) -> buffer.writeUtf(value, maxLength), buffer -> buffer.readUtf(maxLength));
    }
}
