// Stand-in for Minecraft's class net.minecraft.world.level.storage.TagValueOutput, written for this project.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/** Writes into a CompoundTag; a value that fails to encode is reported and left out. */
public final class TagValueOutput implements ValueOutput {
    private final ProblemReporter problems;
    private final HolderLookup.Provider lookup;
    private final CompoundTag tag;

    private TagValueOutput(ProblemReporter problems, HolderLookup.Provider lookup, CompoundTag tag) {
        this.problems = problems;
        this.lookup = lookup;
        this.tag = tag;
    }

    public static TagValueOutput createWithContext(ProblemReporter problems, HolderLookup.Provider lookup) {
        return new TagValueOutput(problems, lookup, new CompoundTag());
    }

    public static TagValueOutput createWithoutContext(ProblemReporter problems) {
        return new TagValueOutput(problems, null, new CompoundTag());
    }

    private DynamicOps<Tag> ops() {
        return lookup == null ? NbtOps.INSTANCE : lookup.createSerializationContext(NbtOps.INSTANCE);
    }

    public CompoundTag buildResult() {
        return tag;
    }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        var result = codec.encodeStart(ops(), value);
        // On an encoding failure nothing is put under the key here, unlike Minecraft, which
        // reports the failure and still writes any partial result the codec produced.
        if (result.error().isPresent()) {
            String message = result.error().get().message();
            problems.forChild(new ProblemReporter.FieldPathElement(key)).report(() -> "Failed to encode value '" + value + "': " + message);
        } else {
            tag.put(key, result.getOrThrow());
        }
    }

    @Override
    public <T> void storeNullable(String key, Codec<T> codec, T value) {
        if (value != null) store(key, codec, value);
    }

    @Override
    public ValueOutput child(String key) {
        CompoundTag child = new CompoundTag();
        tag.put(key, child);
        return new TagValueOutput(problems.forChild(new ProblemReporter.FieldPathElement(key)), lookup, child);
    }

    @Override public void putString(String key, String value) { tag.putString(key, value); }
    @Override public void putInt(String key, int value) { tag.putInt(key, value); }
    @Override public void putLong(String key, long value) { tag.putLong(key, value); }
    @Override public void putFloat(String key, float value) { tag.putFloat(key, value); }
    @Override public void putDouble(String key, double value) { tag.putDouble(key, value); }
    @Override public void putShort(String key, short value) { tag.putShort(key, value); }
    @Override public void putByte(String key, byte value) { tag.putByte(key, value); }
    @Override public void putBoolean(String key, boolean value) { tag.putBoolean(key, value); }

    @Override
    public void discard(String key) {
        tag.remove(key);
    }

    @Override
    public boolean isEmpty() {
        return tag.isEmpty();
    }

    @Override
    public CompoundTag asTag() {
        return tag;
    }
}
