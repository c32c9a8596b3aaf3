/*
 * Checks the three-way merge of NBT compounds against a common base, and the identity check a
 * merge plan runs against the live target.
 */
package dev.pellano.editor.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldMergeTest {
    @TempDir Path world;

    static CompoundTag tag(String snbt) {
        return WorldNbt.parse(snbt);
    }

    @Test
    void changesOnOneSideMergeAndTheSameValueChangedOnBothSidesConflicts() {
        CompoundTag base = tag("{a:1,b:1,c:{d:1}}");
        // a changed only on the first side and b only on the second, so both changes survive.
        assertEquals(tag("{a:2,b:5,c:{d:1}}"), WorldMerge.merge(base, tag("{a:2,b:1,c:{d:1}}"), tag("{a:1,b:5,c:{d:1}}")));
        var conflict = assertThrows(WorldMerge.Conflict.class,
                () -> WorldMerge.merge(base, tag("{a:1,b:1,c:{d:2}}"), tag("{a:1,b:1,c:{d:3}}")));
        // Each conflicting path is reported as its list of keys from the root, here c then d.
        assertEquals(List.of(List.of("c", "d")), conflict.paths);
        // With the same inputs that made merge throw, applyEdits returns the first edited
        // compound, with d:2.
        assertEquals(tag("{a:1,b:1,c:{d:2}}"), WorldMerge.applyEdits(base, tag("{a:1,b:1,c:{d:2}}"), tag("{a:1,b:1,c:{d:3}}")));
    }

    @Test
    void planRejectsATargetReplacedSinceOpening() {
        // Permission level 4, through WorldTargetTest's helper, on this test's own temporary
        // world.
        var alex = WorldTargetTest.player(world, 4);
        BlockPos pos = new BlockPos(1, 0, 1);
        alex.level().setBlock(pos, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        JsonObject slot = WorldTargetTest.slot(pos);
        // The session snapshot is taken while the block is still a chest.
        CompoundTag opened = WorldTarget.resolve(alex, slot).sessionData();
        alex.level().setBlock(pos, Blocks.BARREL.defaultBlockState(), Block.UPDATE_ALL);
        var conflict = assertThrows(WorldMerge.Conflict.class,
                () -> WorldMergePlan.prepare(WorldTarget.resolve(alex, slot), opened, null, new JsonObject()));
        assertEquals("identity", conflict.stale);
    }
}
