// Stand-in for Minecraft's class net.minecraft.world.level.block.entity.JigsawBlockEntity, written for this project.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps none of Minecraft's jigsaw fields such as name, target, pool or joint; only the codecs are
 * here.
 */
public class JigsawBlockEntity extends BlockEntity {
    /** A template pool id, kept as a resource key of the template pool registry. */
    public static final Codec<ResourceKey<Object>> POOL_CODEC = ResourceKey.codec(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/template_pool")));

    public JigsawBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.JIGSAW, pos, state);
    }

    public enum JointType implements StringRepresentable {
        ROLLABLE("rollable"),
        ALIGNED("aligned");

        public static final StringRepresentable.EnumCodec<JointType> CODEC = StringRepresentable.fromEnum(JointType::values);
        private final String name;

        JointType(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}
