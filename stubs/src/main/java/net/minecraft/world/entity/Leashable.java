// Stand-in for Minecraft's interface net.minecraft.world.entity.Leashable, written for this project.
package net.minecraft.world.entity;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;

/** Something that can be leashed: its leash data, or null. */
public interface Leashable {
    LeashData getLeashData();

    /** The leash holder: an entity UUID or a fence position. */
    final class LeashData {
        public static final Codec<LeashData> CODEC = Codec.either(UUIDUtil.CODEC, BlockPos.CODEC).xmap(LeashData::new, LeashData::holder);
        private final Either<UUID, BlockPos> holder;

        public LeashData(Either<UUID, BlockPos> holder) {
            this.holder = holder;
        }

        Either<UUID, BlockPos> holder() { return holder; }
    }
}
