// Stand-in for Minecraft's class net.minecraft.world.level.block.SculkSpreader, written for this project.
package net.minecraft.world.level.block;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.BlockPos;

public final class SculkSpreader {
    private SculkSpreader() {}

    /** One spreading charge: where it is, how much it carries and its delays. */
    public record ChargeCursor(BlockPos pos, int charge, int updateDelay, int decayDelay) {
        public static final Codec<ChargeCursor> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(ChargeCursor::pos),
                Codec.intRange(0, 1000).fieldOf("charge").forGetter(ChargeCursor::charge),
                Codec.intRange(0, 1).optionalFieldOf("decay_delay", 1).forGetter(ChargeCursor::decayDelay),
                Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("update_delay", 0).forGetter(ChargeCursor::updateDelay)
        ).apply(i, (pos, charge, decay, update) -> new ChargeCursor(pos, charge, update, decay)));
    }
}
