// Stand-in for Minecraft's class net.minecraft.world.level.storage.TagValueInput, written for this project.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/** Reads from a CompoundTag; a value that fails to decode is reported and read as absent. */
public final class TagValueInput implements ValueInput {
    private final ProblemReporter problems;
    private final HolderLookup.Provider lookup;
    private final CompoundTag tag;

    private TagValueInput(ProblemReporter problems, HolderLookup.Provider lookup, CompoundTag tag) {
        this.problems = problems;
        this.lookup = lookup;
        this.tag = tag;
    }

    public static ValueInput create(ProblemReporter problems, HolderLookup.Provider lookup, CompoundTag tag) {
        return new TagValueInput(problems, lookup, tag);
    }

    private DynamicOps<Tag> ops() {
        return lookup == null ? NbtOps.INSTANCE : lookup.createSerializationContext(NbtOps.INSTANCE);
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag value = tag.get(key);
        if (value == null) return Optional.empty();
        var result = codec.parse(ops(), value);
        // A value that fails to decode reads as empty here even when the codec has a partial
        // result, unlike Minecraft, which reports the failure and returns that partial value.
        if (result.error().isPresent()) {
            String message = result.error().get().message();
            problems.forChild(new ProblemReporter.FieldPathElement(key)).report(() -> "Failed to decode value '" + value + "': " + message);
            return Optional.empty();
        }
        return result.result();
    }

    @Override
    public Optional<ValueInput> child(String key) {
        return tag.getCompound(key).map(c -> new TagValueInput(problems.forChild(new ProblemReporter.FieldPathElement(key)), lookup, c));
    }

    @Override
    public ValueInput childOrEmpty(String key) {
        return child(key).orElseGet(() -> new TagValueInput(problems, lookup, new CompoundTag()));
    }

    @Override
    public Optional<String> getString(String key) {
        return tag.getString(key);
    }

    @Override
    public String getStringOr(String key, String fallback) {
        return tag.getStringOr(key, fallback);
    }

    @Override
    public Optional<Integer> getInt(String key) {
        return tag.getInt(key);
    }

    @Override
    public int getIntOr(String key, int fallback) {
        return tag.getIntOr(key, fallback);
    }

    @Override
    public long getLongOr(String key, long fallback) {
        return tag.getLongOr(key, fallback);
    }

    @Override
    public float getFloatOr(String key, float fallback) {
        return tag.getFloatOr(key, fallback);
    }

    @Override
    public double getDoubleOr(String key, double fallback) {
        return tag.getDoubleOr(key, fallback);
    }

    @Override
    public short getShortOr(String key, short fallback) {
        return tag.getShortOr(key, fallback);
    }

    @Override
    public byte getByteOr(String key, byte fallback) {
        return tag.getByteOr(key, fallback);
    }

    @Override
    public boolean getBooleanOr(String key, boolean fallback) {
        return tag.getBooleanOr(key, fallback);
    }

    @Override
    public HolderLookup.Provider lookup() {
        return lookup;
    }

    @Override
    public CompoundTag asTag() {
        return tag.copy();
    }
}
