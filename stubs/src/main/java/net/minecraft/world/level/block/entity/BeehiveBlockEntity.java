// Stand-in for Minecraft's class net.minecraft.world.level.block.entity.BeehiveBlockEntity, written for this project.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/** A beehive or nest and the bees inside it ("bees"). */
public class BeehiveBlockEntity extends BlockEntity {
    public static final int MAX_OCCUPANTS = 3;

    public BeehiveBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BEEHIVE, pos, state);
    }

    /** One bee: its saved entity data and its time in the hive. */
    public record Occupant(CompoundTag entityData, int ticksInHive, int minTicksInHive) {
        public static final Codec<Occupant> CODEC = RecordCodecBuilder.create(i -> i.group(
                CompoundTag.CODEC.optionalFieldOf("entity_data", new CompoundTag()).forGetter(Occupant::entityData),
                Codec.INT.fieldOf("ticks_in_hive").forGetter(Occupant::ticksInHive),
                Codec.INT.fieldOf("min_ticks_in_hive").forGetter(Occupant::minTicksInHive)
        ).apply(i, Occupant::new));
        public static final Codec<List<Occupant>> LIST_CODEC = CODEC.listOf();
    }
}
