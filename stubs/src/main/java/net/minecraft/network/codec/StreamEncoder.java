// Stand-in for Minecraft's interface net.minecraft.network.codec.StreamEncoder, written for this project.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<B, V> {
    void encode(B buffer, V value);
}
