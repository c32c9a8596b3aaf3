/*
 * Treats a connected pair of chest halves as one 54-slot container for editing. connect resolves
 * and validates the partner half, and addView renders both halves in combined slot order. prepare
 * splits a combined slot delta into one delta per half and merges each half separately; write then
 * applies both halves and rolls them back on failure. A topology tag stored in the baseline under
 * TOPOLOGY records each half's identity, so requirePresent can detect that the pair changed
 * between reading and writing. Every structural mismatch raises the same identity conflict on the
 * container/double path.
 */
package dev.pellano.editor.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorSessions;
import dev.pellano.editor.StackCodec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoubleBlockCombiner;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;

import org.slf4j.LoggerFactory;

/** A large chest is edited and verified as one multi-block value. */
public final class DoubleChestEdit {
	/**
	 * Keys inside the combined session tag; single removes both to leave one half's own data.
	 */
	static final String PARTNER = "cad_chest_partner", TOPOLOGY = "cad_chest_topology";
	private DoubleChestEdit() {}

	/**
	 * Leaves target.partner unset for targets without a position, for non-chests and for single
	 * chests. Otherwise the other half must be loaded, present, not removed and mutually
	 * connected, or the identity conflict is thrown.
	 */
	static void connect(WorldTarget target) {
		if (target.blockPos == null || !(target.blockState().getBlock() instanceof ChestBlock)
			|| target.blockState().getValue(ChestBlock.TYPE) == ChestType.SINGLE) return;
		BlockPos partnerPos = target.blockPos.relative(ChestBlock.getConnectedDirection(target.blockState()));
		// An unloaded partner counts as a changed structure, not as a single chest.
		if (!WorldAccess.isLoaded(target.level, partnerPos)) throw changed();
		BlockEntity partner = target.level.getBlockEntity(partnerPos);
		if (!(target.block instanceof ChestBlockEntity) || target.block.isRemoved()
			|| !(partner instanceof ChestBlockEntity) || partner.isRemoved()
			|| !connected(target.blockPos, target.blockState(), partnerPos, target.level.getBlockState(partnerPos)))
				throw changed();
		target.partner = target.half(partner);
	}

	/**
	 * Checks both sides of the pairing: same chest block, opposite non-single types, same facing,
	 * and each half's connected direction leading to the other's position. For example, a LEFT
	 * half pairs only with a RIGHT half of the same facing that sits one block away in its
	 * connected direction and points back.
	 */
	public static boolean connected(BlockPos first, BlockState firstState, BlockPos second, BlockState secondState) {
		return firstState.getBlock() instanceof ChestBlock && secondState.is(firstState.getBlock())
			&& firstState.getValue(ChestBlock.TYPE) != ChestType.SINGLE
			&& secondState.getValue(ChestBlock.TYPE) == firstState.getValue(ChestBlock.TYPE).getOpposite()
			&& firstState.getValue(ChestBlock.FACING) == secondState.getValue(ChestBlock.FACING)
			&& first.relative(ChestBlock.getConnectedDirection(firstState)).equals(second)
			&& second.relative(ChestBlock.getConnectedDirection(secondState)).equals(first);
	}

	/**
	 * The FIRST half holds combined slots 0–26 and the other half holds 27–53, both in addView and
	 * in prepare.
	 */
	public static boolean first(BlockState state) { return ChestBlock.getBlockType(state) == DoubleBlockCombiner.BlockType.FIRST; }
	/**
	 * Every structural mismatch reports this one path and reason, so a client sees a single
	 * conflict for the pair.
	 */
	static WorldMerge.Conflict changed() { return new WorldMerge.Conflict(List.of(List.of("container", "double")), "identity"); }

	/**
	 * Requires target.partner to be set, because identity reads its position and state.
	 */
	static CompoundTag topology(WorldTarget target) {
		CompoundTag out = new CompoundTag(); out.put("self", identity(target)); out.put("partner", identity(target.partner)); return out;
	}

	/**
	 * Holds the fields compared by requirePresent; a change to the position, block, block entity
	 * type, chest type or facing makes the tags unequal.
	 */
	private static CompoundTag identity(WorldTarget target) {
		CompoundTag out = new CompoundTag(); out.putInt("x", target.blockPos.getX()); out.putInt("y", target.blockPos.getY()); out.putInt("z", target.blockPos.getZ());
		out.putString("block", BuiltInRegistries.BLOCK.getKey(target.blockState().getBlock()).toString());
		out.putString("block_entity", BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(target.block.getType()).toString());
		out.putString("type", target.blockState().getValue(ChestBlock.TYPE).getSerializedName());
		out.putString("facing", target.blockState().getValue(ChestBlock.FACING).getSerializedName()); return out;
	}

	/**
	 * Baselines without a topology entry pass unchecked. Otherwise it rebuilds a target at the
	 * recorded self position and requires that target to have a partner and a fresh topology equal
	 * to the stored one.
	 */
	static void requirePresent(Level level, CompoundTag baseline) {
		if (!baseline.contains(TOPOLOGY)) return;
		CompoundTag expected = baseline.getCompound(TOPOLOGY).orElseThrow();
		CompoundTag self = expected.getCompound("self").orElseThrow();
		BlockPos pos = new BlockPos(self.getInt("x").orElseThrow(), self.getInt("y").orElseThrow(), self.getInt("z").orElseThrow());
		if (!WorldAccess.isLoaded(level, pos) || !(level.getBlockEntity(pos) instanceof ChestBlockEntity)) throw changed();
		WorldTarget current = WorldTarget.forBlock(level, level.getBlockEntity(pos));
		if (current.partner == null || !expected.equals(topology(current))) throw changed();
	}

	static CompoundTag single(CompoundTag data) {
		CompoundTag result = data.copy(); result.remove(PARTNER); result.remove(TOPOLOGY); return result;
	}

	/**
	 * Slot contents come from block entities built by WorldTarget.copyBlock from the session data
	 * in complete, for self and for the PARTNER entry. Both the container size and the layout size
	 * are set to 54.
	 */
	static void addView(JsonObject result, WorldTarget target, CompoundTag complete) {
		RegistryAccess registries = target.level.registryAccess();
		BlockEntity self = WorldTarget.copyBlock(target.block, BlockSessionData.data(complete), registries);
		BlockEntity partner = WorldTarget.copyBlock(target.partner.block,
			BlockSessionData.data(complete.getCompound(PARTNER).orElseThrow()), registries);
		JsonObject container = result.getAsJsonObject("container"), layout = new JsonObject();
		JsonObject anchor = new JsonObject(); anchor.addProperty("x", partner.getBlockPos().getX());
		anchor.addProperty("y", partner.getBlockPos().getY()); anchor.addProperty("z", partner.getBlockPos().getZ());
		layout.add("partner", anchor); layout.addProperty("size", 54); layout.addProperty("order", "vanilla");
		container.add("double", layout); container.addProperty("size", 54);
		// A pending loot table on either half means the contents are not final, so the slot list
		// stays empty and this flag tells the client why.
		boolean unresolvedLoot = ((ChestBlockEntity) self).getLootTable() != null || ((ChestBlockEntity) partner).getLootTable() != null;
		container.addProperty("unresolved_loot", unresolvedLoot);
		JsonArray slots = new JsonArray();
		// Combined slot 30 is read from the second half at index 3 (30 % 27).
		BlockEntity firstHalf = DoubleChestEdit.first(target.blockState()) ? self : partner;
		BlockEntity secondHalf = firstHalf == self ? partner : self;
		if (!unresolvedLoot) for (int slot = 0; slot < 54; slot++) {
			JsonObject row = new JsonObject(); row.addProperty("slot", slot);
			row.add("stack", WorldTarget.stack(WorldTarget.inventory(slot < 27 ? firstHalf : secondHalf).get(slot % 27), registries));
			slots.add(row);
		}
		container.add("slots", slots);
	}

	/**
	 * Only container slot rows are split between the halves. All other delta keys stay with the
	 * target half, and the partner receives only its slot rows.
	 */
	static WorldMergePlan prepare(WorldTarget target, CompoundTag complete, CompoundTag completeOriginal, JsonObject delta) {
		WorldMerge.requireIdentity(complete, target.sessionData());
		JsonObject self = delta.deepCopy(), partner = new JsonObject();
		if (delta.has("container")) {
			JsonArray firstSlots = new JsonArray(), secondSlots = new JsonArray();
			// Rejects duplicate combined slot numbers before they fold onto per-half indexes.
			HashSet<Integer> seen = new HashSet<>();
			for (JsonElement value : StackCodec.object(delta, "container").getAsJsonArray("slots")) {
				JsonObject row = value.getAsJsonObject().deepCopy();
				int slot = StackCodec.integer(row, "slot", 0, 53);
				if (!seen.add(slot)) EditorSessions.fail("invalid_request", EditorI18n.tr("cadeditor.message.doublechestedit.44aec1f72a"));
				// A row goes to the target's own delta when its half matches the target's. With
				// the target FIRST, slot 40 becomes index 13 for the partner; with the target
				// second, slot 40 becomes index 13 for the target itself.
				row.addProperty("slot", slot % 27);
				(slot < 27 == DoubleChestEdit.first(target.blockState()) ? firstSlots : secondSlots).add(row);
			}
			// Other fields in the request's container object are not carried into either half.
			JsonObject first = new JsonObject(); first.add("slots", firstSlots); self.add("container", first);
			JsonObject second = new JsonObject(); second.add("slots", secondSlots); partner.add("container", second);
		}
		// single strips the partner and topology keys so the single-block merge sees only this
		// half's data.
		WorldMergePlan selfPlan = WorldMergePlan.prepareSingle(target, single(complete), completeOriginal == null ? null : single(completeOriginal), self);
		WorldMergePlan partnerPlan;
		try {
			partnerPlan = WorldMergePlan.prepareSingle(target.partner, complete.getCompound(PARTNER).orElseThrow(),
				completeOriginal == null ? null : completeOriginal.getCompound(PARTNER).orElseThrow(), partner);
		} catch (WorldMerge.Conflict conflict) {
			// Partner conflict paths are prefixed with container/double/partner so they point at
			// the correct half; the stale reason is passed through unchanged.
			ArrayList<List<String>> paths = new ArrayList<>();
			for (List<String> path : conflict.paths) {
				ArrayList<String> nested = new ArrayList<>(); nested.add("container"); nested.add("double");
				nested.add("partner"); nested.addAll(path); paths.add(nested);
			}
			throw new WorldMerge.Conflict(paths, conflict.stale);
		}
		// The merged states must still form the same pair with the same FIRST ordering, or
		// combined slot numbers would land on the wrong half.
		if (!connected(target.blockPos, selfPlan.blockState(), target.partner.blockPos, partnerPlan.blockState())
			|| DoubleChestEdit.first(selfPlan.blockState()) != DoubleChestEdit.first(target.blockState()))
				throw changed();
		// The limit is measured on the partner tag's string form: 1048576 characters.
		if (partnerPlan.nbt().toString().length() > 1048576) EditorSessions.fail("payload_too_large", EditorI18n.tr("cadeditor.message.doublechestedit.8939f0e71d"));
		return new WorldMergePlan(selfPlan.nbt(), selfPlan.blockState(), partnerPlan.nbt());
	}

	/**
	 * For a pair, packs the merged data of both halves into one combined tag and adds the double
	 * view; the partner keeps its current block state.
	 */
	public static JsonObject preview(WorldTarget target, WorldMergePlan plan, JsonObject scope, boolean undo) {
		JsonObject payload = target.preview(plan.nbt(), scope, undo, plan.blockState());
		if (target.partner != null) {
			CompoundTag complete = BlockSessionData.pack(plan.nbt(), plan.blockState());
			complete.put(PARTNER, BlockSessionData.pack(plan.partnerNbt(), target.partner.blockState()));
			addView(payload, target, complete);
		}
		return payload;
	}

	/**
	 * Order of work: check the topology, write the target, write the partner with its existing
	 * state, recheck, notify if immediate, then recheck again. Any RuntimeException, including one
	 * thrown by success, restores both halves from snapshots taken first and is rethrown. Rollback
	 * failures are attached as suppressed exceptions and logged.
	 */
	public static void write(WorldTarget target, WorldMergePlan plan, boolean immediate, Runnable success) {
		CompoundTag completeOriginal = target.sessionData(), originalData = target.save();
		BlockState originalState = target.blockState();
		CompoundTag partnerOriginal = target.partner == null ? null : target.partner.save();
		BlockState partnerOriginalState = target.partner == null ? null : target.partner.blockState();
		if (target.partner != null) requirePresent(target.level, completeOriginal);
		try {
			// For a pair, the target's own immediate flag is false, so notification waits until
			// both halves are written.
			target.write(plan.nbt(), plan.blockState(), target.partner == null && immediate);
			if (target.partner != null) {
				target.partner.write(plan.partnerNbt(), partnerOriginalState, false);
				requirePresent(target.level, completeOriginal);
				if (immediate) {
					notify(target); notify(target.partner);
					// Neighbours are updated only when the target's block state actually changed.
					if (!originalState.equals(plan.blockState()))
						target.level.updateNeighborsAt(target.blockPos, plan.blockState().getBlock(), null);
				}
				requirePresent(target.level, completeOriginal);
			}
			success.run();
		} catch (RuntimeException writeError) {
			try { target.write(originalData, originalState, false); }
			catch (RuntimeException rollback) { writeError.addSuppressed(rollback); }
			if (target.partner != null) try { target.partner.write(partnerOriginal, partnerOriginalState, false); }
				catch (RuntimeException rollback) { writeError.addSuppressed(rollback); }
			if (writeError.getSuppressed().length > 0) LoggerFactory.getLogger("WorldEditor")
				.error("World edit rollback failed target={}", target.blockPos, writeError);
			throw writeError;
		}
	}

	/**
	 * Marks the half changed and refreshes the comparator output at its position.
	 */
	private static void notify(WorldTarget target) {
		target.block.setChanged();
		target.level.updateNeighbourForOutputSignal(target.blockPos, target.blockState().getBlock());
	}
}
