/*
 * Defines the two custom payloads of the editor channel: a request and a reply under the cadeditor
 * namespace. Each wraps a single JSON string, encoded by a codec that writes it as UTF-8 and caps
 * its length at MAX_JSON.
 */
package dev.pellano.editor;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class EditorPackets {
    /**
     * Shared by both codecs and by the length check EditorMod applies to each incoming chunk
     * before reassembly.
     */
    public static final int MAX_JSON = 32_767;

    private EditorPackets() {
    }

    /**
     * The body is the raw JSON text and is not parsed here; EditorMod parses it after reassembling
     * the chunks.
     */
    public record Request(String json) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("cadeditor", "request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(MAX_JSON), Request::json, Request::new);

        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }

    public record Reply(String json) implements CustomPacketPayload {
        public static final Type<Reply> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("cadeditor", "reply"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Reply> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(MAX_JSON), Reply::json, Reply::new);

        @Override
        public Type<Reply> type() {
            return TYPE;
        }
    }
}
