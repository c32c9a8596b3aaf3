// Stand-in for Minecraft's enum net.minecraft.util.datafix.DataFixTypes, written for this project.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;
import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.datafix.fixes.References;

/** Kinds of saved files, each upgraded through the data fixer as one kind of data. */
public enum DataFixTypes {
    /**
     * The game's enum has more kinds than the ten listed here.
     */
    LEVEL(References.LEVEL),
    PLAYER(References.PLAYER),
    CHUNK(References.CHUNK),
    HOTBAR(References.HOTBAR),
    OPTIONS(References.OPTIONS),
    STRUCTURE(References.STRUCTURE),
    STATS(References.STATS),
    SAVED_DATA_COMMAND_STORAGE(References.SAVED_DATA_COMMAND_STORAGE),
    ADVANCEMENTS(References.ADVANCEMENTS),
    ENTITY_CHUNK(References.ENTITY_CHUNK);

    private final DSL.TypeReference type;

    DataFixTypes(DSL.TypeReference type) {
        this.type = type;
    }

    public DSL.TypeReference type() {
        return type;
    }

    public <T> Dynamic<T> update(DataFixer fixer, Dynamic<T> input, int version, int newVersion) {
        return fixer.update(type, input, version, newVersion);
    }

    public CompoundTag update(DataFixer fixer, CompoundTag tag, int version, int newVersion) {
        return (CompoundTag) update(fixer, new Dynamic<Tag>(NbtOps.INSTANCE, tag), version, newVersion).getValue();
    }

    public CompoundTag updateToCurrentVersion(DataFixer fixer, CompoundTag tag, int version) {
        return update(fixer, tag, version, SharedConstants.getCurrentVersion().dataVersion().version());
    }

    public <T> Dynamic<T> updateToCurrentVersion(DataFixer fixer, Dynamic<T> input, int version) {
        return update(fixer, input, version, SharedConstants.getCurrentVersion().dataVersion().version());
    }
}
