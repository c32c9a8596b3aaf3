// Stand-in for Minecraft's record net.minecraft.advancements.criterion.BlockPredicate, written for this project.
package net.minecraft.advancements.criterion;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;

/** Which blocks match: a block set, state properties and block entity NBT, all optional. */
public record BlockPredicate(Optional<HolderSet<Block>> blocks, Optional<StatePropertiesPredicate> properties,
                             Optional<CompoundTag> nbt) {
    public static final Codec<BlockPredicate> CODEC = Codec.lazyInitialized(() -> RecordCodecBuilder.create(i -> i.group(
            RegistryCodecs.homogeneousList(Registries.BLOCK).optionalFieldOf("blocks").forGetter(BlockPredicate::blocks),
            StatePropertiesPredicate.CODEC.optionalFieldOf("state").forGetter(BlockPredicate::properties),
            CompoundTag.CODEC.optionalFieldOf("nbt").forGetter(BlockPredicate::nbt)
    ).apply(i, BlockPredicate::new)));
}
