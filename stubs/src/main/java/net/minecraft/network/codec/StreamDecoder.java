// Stand-in for Minecraft's interface net.minecraft.network.codec.StreamDecoder, written for this project.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<B, V> {
    V decode(B buffer);
}
