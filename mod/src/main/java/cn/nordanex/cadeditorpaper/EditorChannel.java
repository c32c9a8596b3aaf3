/*
 * Converts editor request and reply packets to and from the byte arrays carried by Bukkit plugin
 * messages, using the packets' stream codecs over a registry-aware Netty buffer. The channel names
 * are the packet type identifiers turned into strings.
 */
package cn.nordanex.cadeditorpaper;

import dev.pellano.editor.EditorPackets;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;

/**
 * Encodes and decodes editor packets as plugin message bodies.
 */
public final class EditorChannel {

    public static final String REQUEST = EditorPackets.Request.TYPE.id().toString();
    public static final String REPLY = EditorPackets.Reply.TYPE.id().toString();

    private EditorChannel() {
    }

    public static EditorPackets.Request decodeRequest(byte[] body, RegistryAccess registries) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(body), registries);
        try {
            EditorPackets.Request request = EditorPackets.Request.CODEC.decode(buf);
            // A body must be consumed exactly; for example, a 10-byte body whose request decodes
            // from 8 bytes throws "2 bytes after the request".
            if (buf.isReadable()) {
                throw new DecoderException(buf.readableBytes() + " bytes after the request");
            }
            return request;
        } finally {
            // Released in finally so the buffer is freed on both success and decode failure.
            buf.release();
        }
    }

    public static byte[] encodeReply(EditorPackets.Reply reply, RegistryAccess registries) {
        ByteBuf raw = Unpooled.buffer();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(raw, registries);
        try {
            EditorPackets.Reply.CODEC.encode(buf, reply);
            // The array is sized to the readable bytes, which copies only what the codec wrote and
            // not the buffer's spare capacity.
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            return bytes;
        } finally {
            buf.release();
        }
    }
}
