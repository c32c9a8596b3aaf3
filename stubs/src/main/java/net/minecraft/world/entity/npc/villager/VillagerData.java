// Stand-in for Minecraft's record net.minecraft.world.entity.npc.villager.VillagerData, written for this project.
package net.minecraft.world.entity.npc.villager;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

/** A villager's biome type (kept as its id), profession and level; saved as VillagerData {type, profession, level}. */
public record VillagerData(Identifier type, Holder<VillagerProfession> profession, int level) {
    public static final VillagerData DEFAULT = new VillagerData(Identifier.withDefaultNamespace("plains"), VillagerProfession.NONE, 1);
    public static final Codec<VillagerData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.optionalFieldOf("type", DEFAULT.type()).forGetter(VillagerData::type),
            BuiltInRegistries.VILLAGER_PROFESSION.holderByNameCodec().optionalFieldOf("profession", VillagerProfession.NONE).forGetter(VillagerData::profession),
            Codec.INT.optionalFieldOf("level", 1).forGetter(VillagerData::level)
    ).apply(i, VillagerData::new));

    public VillagerData {
        level = Math.max(1, level);
    }

    public VillagerData withProfession(Holder<VillagerProfession> profession) { return new VillagerData(type, profession, level); }
    public VillagerData withLevel(int level) { return new VillagerData(type, profession, level); }

    /** Reads and removes VillagerData from an entity save; DEFAULT when absent or unreadable. */
    public static VillagerData read(CompoundTag tag, DynamicOps<Tag> ops) {
        Tag saved = tag.remove("VillagerData");
        return saved == null ? DEFAULT : CODEC.parse(ops, saved).result().orElse(DEFAULT);
    }

    public static void write(CompoundTag tag, DynamicOps<Tag> ops, VillagerData data) {
        CODEC.encodeStart(ops, data).result().ifPresent(t -> tag.put("VillagerData", t));
    }
}
