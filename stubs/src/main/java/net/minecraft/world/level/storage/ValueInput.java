// Stand-in for Minecraft's interface net.minecraft.world.level.storage.ValueInput, written for this project.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/** Saved data being read: named values, decoded with codecs in the lookup's registry context. */
public interface ValueInput {
    <T> Optional<T> read(String key, Codec<T> codec);

    Optional<ValueInput> child(String key);

    ValueInput childOrEmpty(String key);

    Optional<String> getString(String key);

    String getStringOr(String key, String fallback);

    Optional<Integer> getInt(String key);

    int getIntOr(String key, int fallback);

    long getLongOr(String key, long fallback);

    float getFloatOr(String key, float fallback);

    double getDoubleOr(String key, double fallback);

    short getShortOr(String key, short fallback);

    byte getByteOr(String key, byte fallback);

    boolean getBooleanOr(String key, boolean fallback);

    HolderLookup.Provider lookup();

    /** The whole saved compound (a copy). */
    CompoundTag asTag();
}
