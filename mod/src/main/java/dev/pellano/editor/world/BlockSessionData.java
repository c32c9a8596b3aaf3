/*
 * Wraps block-entity NBT together with a block state and its block registry id under fixed keys,
 * and unwraps it again. With a null state the payload is just a copy of the NBT, so data accepts
 * both the wrapped and the plain form.
 */
package dev.pellano.editor.world;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/** Session payload that optionally bundles a block state and block id with the block-entity NBT. */
public final class BlockSessionData {
    private BlockSessionData() {}

    public static CompoundTag pack(CompoundTag data, BlockState state) {
        if (state == null) return data.copy();
        CompoundTag result = new CompoundTag();
        result.put("cad_session_nbt", data.copy());
        result.put("cad_session_state", BlockStateEdit.tag(state));
        result.putString("cad_session_block", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        return result;
    }

    public static CompoundTag data(CompoundTag session) {
        // A tag without the wrapped key is treated as plain NBT. The result is a copy either way,
        // so callers can change it without touching the session tag.
        return session.getCompound("cad_session_nbt").orElse(session).copy();
    }
}
