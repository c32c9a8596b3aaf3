// Stand-in for Minecraft's interface net.minecraft.world.level.storage.ValueOutput, written for this project.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;

/** Saved data being written: named values, encoded with codecs in the output's registry context. */
public interface ValueOutput {
    <T> void store(String key, Codec<T> codec, T value);

    <T> void storeNullable(String key, Codec<T> codec, T value);

    ValueOutput child(String key);

    void putString(String key, String value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);

    void putShort(String key, short value);

    void putByte(String key, byte value);

    void putBoolean(String key, boolean value);

    void discard(String key);

    boolean isEmpty();

    /** The compound written to (live, not a copy). */
    CompoundTag asTag();
}
