/*
 * Builds the NBT and block state that an edit request should leave on a world target. prepare
 * checks identity, then sends targets with a partner to DoubleChestEdit and the rest to
 * prepareSingle. prepareSingle derives mine from an undo snapshot or from the request, rebases
 * volatile entity and block data against the live save, packs it into session form and merges it
 * over the live session with mine winning. The merged data is prepared again by the target and
 * checked for retained edits before the plan is returned.
 */
package dev.pellano.editor.world;

import com.google.gson.JsonObject;

import dev.pellano.editor.StackCodec;

import java.util.Comparator;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Result of merging an edit into a world target: new NBT, block state and partner chest NBT. */
public record WorldMergePlan(CompoundTag nbt, BlockState blockState, CompoundTag partnerNbt) {
    /** Plan without partner chest NBT. */
    public WorldMergePlan(CompoundTag nbt, BlockState state) { this(nbt, state, null); }

    public static WorldMergePlan prepare(WorldTarget target, CompoundTag base, CompoundTag undo, JsonObject request) {
        // Checked against the live session first, so a stale target fails before any request is
        // parsed.
        WorldMerge.requireIdentity(base, target.sessionData());
        return target.partner == null ? prepareSingle(target, base, undo, request) : DoubleChestEdit.prepare(target, base, undo, request);
    }

    static WorldMergePlan prepareSingle(WorldTarget target, CompoundTag base, CompoundTag undo, JsonObject request) {
        // The live save feeds the volatile rebasing and the retention checks. currentSession is
        // the packed form that the session merge compares with.
        CompoundTag current = target.save();
        CompoundTag currentSession = target.singleSessionData();
        CompoundTag opened = data(base, target);
        BlockState openedState = state(base, target.blockState());
        final CompoundTag mine;
        final BlockState mineState;
        // An undo replays the stored session data and state as mine, with no request parsing.
        if (undo != null) {
            mine = data(undo, target);
            mineState = state(undo, target.blockState());
        } else {
            WorldTarget draft = target.draft(opened, openedState);
            // Without snbt the request edits a copy of the opened data, so only views and the
            // other request fields change it.
            CompoundTag requested = request.has("snbt") ? WorldNbt.parse(StackCodec.string(request, "snbt")) : opened.copy();
            WorldNbt.protect(opened, requested, target.entity != null);
            // Apply block views on top of the requested NBT.
            if (request.has("views") && draft.block != null) requested = BlockViews.apply(draft.block, requested,
                    StackCodec.object(request, "views"),
                    request.has("views_snbt") ? StackCodec.object(request, "views_snbt") : new JsonObject(),
                    target.level.registryAccess());
            // Project only the paths the request changed onto the requested NBT instead of replacing it.
            CompoundTag canonicalInput = draft.prepare(requested, new JsonObject());
            // Both are prepared from the same requested NBT, one with an empty request, so their
            // difference is only what the request's fields change.
            CompoundTag canonicalMine = draft.prepare(requested, request);
            mine = WorldMerge.projectChanges(canonicalInput, canonicalMine, requested);
            JsonObject edits = request.has("block_state") ? StackCodec.object(request, "block_state") : new JsonObject();
            // The block type is switched first and the block_state edits are applied after it.
            // With no opened state, mineState stays null.
            mineState = openedState == null ? null : BlockStateEdit.prepare(request.has("block_type")
                    ? BlockStateEdit.commandType(openedState, StackCodec.string(request, "block_type")) : openedState, edits);
        }
        CompoundTag withEntity = target.entity != null ? EntityVolatile.rebase(opened, mine, current, undo != null) : mine;
        withEntity = BlockVolatile.merge(withEntity, opened, current);
        CompoundTag mineSession = target.entity != null ? EntitySessionData.pack(withEntity, target.entity)
                : BlockSessionData.pack(withEntity, mineState);
        // applyEdits reports no conflicts, so where the live session also changed a value, the
        // edit overrides it.
        CompoundTag merged = WorldMerge.applyEdits(base, mineSession, currentSession);
        CompoundTag mergedData = data(merged, target);
        // Chest items are ordered by Slot read as an unsigned byte, so a stored -1 sorts as 255,
        // and a missing Slot counts as 0.
        if ((Object) target.block instanceof ChestBlockEntity)
            mergedData.getList("Items").ifPresent(items -> items.sort(Comparator.comparingInt(
                    item -> ((CompoundTag) item).getByte("Slot").orElse((byte) 0) & 255)));
        CompoundTag next = target.prepare(mergedData, new JsonObject());
        // The prepared result is compared with the merged data, and GenericSchema adds its own
        // check only when the request carries generic edits.
        WorldNbt.requireEditedFieldsRetained(current, mergedData, next);
        if (GenericSchema.hasEdits(request)) GenericSchema.requireRetained(mergedData, next);
        BlockState nextState = state(merged, target.blockState());
        // For blocks, the state is passed through BlockViews.contentState with the live save and
        // the prepared NBT.
        if (target.block != null) nextState = BlockViews.contentState(
                target.block, current, next, nextState, target.level.registryAccess());
        return new WorldMergePlan(next, nextState);
    }

    private static CompoundTag data(CompoundTag session, WorldTarget target) {
        return target.entity != null ? EntitySessionData.data(session) : BlockSessionData.data(session);
    }

    /**
     * A null target state stays null, and a session without cad_session_state keeps the live
     * state. Otherwise the stored block id must be present: it switches the type only when it
     * differs from the live block's registry id, and the stored properties are applied on top.
     */
    private static BlockState state(CompoundTag session, BlockState current) {
        if (current == null) return null;
        if (!session.contains("cad_session_state")) return current;
        String id = session.getString("cad_session_block").orElseThrow();
        String actual = BuiltInRegistries.BLOCK
                .getKey(current.getBlock()).toString();
        BlockState start = id.equals(actual) ? current : BlockStateEdit.commandType(current, id);
        return BlockStateEdit.prepare(start, BlockStateEdit.json(session.getCompound("cad_session_state").orElseThrow()));
    }
}
