// Stand-in for Minecraft's class net.minecraft.world.level.block.entity.BlockEntityType, written for
// this project (minimal: a registered id and whether only operators may set its data).
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public class BlockEntityType<T> {
    public static final Codec<BlockEntityType<?>> CODEC = Codec.lazyInitialized(() -> BuiltInRegistries.BLOCK_ENTITY_TYPE.byNameCodec());

    public static final BlockEntityType<Object> FURNACE = register("furnace", false);
    public static final BlockEntityType<Object> CHEST = register("chest", false);
    public static final BlockEntityType<Object> TRAPPED_CHEST = register("trapped_chest", false);
    public static final BlockEntityType<Object> ENDER_CHEST = register("ender_chest", false);
    public static final BlockEntityType<Object> JUKEBOX = register("jukebox", false);
    public static final BlockEntityType<Object> DISPENSER = register("dispenser", false);
    public static final BlockEntityType<Object> DROPPER = register("dropper", false);
    public static final BlockEntityType<Object> SIGN = register("sign", false);
    public static final BlockEntityType<Object> HANGING_SIGN = register("hanging_sign", false);
    public static final BlockEntityType<Object> MOB_SPAWNER = register("mob_spawner", true);
    public static final BlockEntityType<Object> CREAKING_HEART = register("creaking_heart", false);
    public static final BlockEntityType<Object> PISTON = register("piston", false);
    public static final BlockEntityType<Object> BREWING_STAND = register("brewing_stand", false);
    public static final BlockEntityType<Object> ENCHANTING_TABLE = register("enchanting_table", false);
    public static final BlockEntityType<Object> END_PORTAL = register("end_portal", false);
    public static final BlockEntityType<Object> BEACON = register("beacon", false);
    public static final BlockEntityType<Object> SKULL = register("skull", false);
    public static final BlockEntityType<Object> DAYLIGHT_DETECTOR = register("daylight_detector", false);
    public static final BlockEntityType<Object> HOPPER = register("hopper", false);
    public static final BlockEntityType<Object> COMPARATOR = register("comparator", false);
    public static final BlockEntityType<Object> BANNER = register("banner", false);
    public static final BlockEntityType<Object> STRUCTURE_BLOCK = register("structure_block", true);
    public static final BlockEntityType<Object> END_GATEWAY = register("end_gateway", false);
    public static final BlockEntityType<Object> COMMAND_BLOCK = register("command_block", true);
    public static final BlockEntityType<Object> SHULKER_BOX = register("shulker_box", false);
    public static final BlockEntityType<Object> BED = register("bed", false);
    public static final BlockEntityType<Object> CONDUIT = register("conduit", false);
    public static final BlockEntityType<Object> BARREL = register("barrel", false);
    public static final BlockEntityType<Object> SMOKER = register("smoker", false);
    public static final BlockEntityType<Object> BLAST_FURNACE = register("blast_furnace", false);
    public static final BlockEntityType<Object> LECTERN = register("lectern", false);
    public static final BlockEntityType<Object> BELL = register("bell", false);
    public static final BlockEntityType<Object> JIGSAW = register("jigsaw", true);
    public static final BlockEntityType<Object> CAMPFIRE = register("campfire", false);
    public static final BlockEntityType<Object> BEEHIVE = register("beehive", false);
    public static final BlockEntityType<Object> SCULK_SENSOR = register("sculk_sensor", false);
    public static final BlockEntityType<Object> CALIBRATED_SCULK_SENSOR = register("calibrated_sculk_sensor", false);
    public static final BlockEntityType<Object> SCULK_CATALYST = register("sculk_catalyst", false);
    public static final BlockEntityType<Object> SCULK_SHRIEKER = register("sculk_shrieker", false);
    public static final BlockEntityType<Object> CHISELED_BOOKSHELF = register("chiseled_bookshelf", false);
    public static final BlockEntityType<Object> SHELF = register("shelf", false);
    public static final BlockEntityType<Object> BRUSHABLE_BLOCK = register("brushable_block", false);
    public static final BlockEntityType<Object> DECORATED_POT = register("decorated_pot", false);
    public static final BlockEntityType<Object> CRAFTER = register("crafter", false);
    public static final BlockEntityType<Object> TRIAL_SPAWNER = register("trial_spawner", true);
    public static final BlockEntityType<Object> VAULT = register("vault", false);
    public static final BlockEntityType<Object> TEST_BLOCK = register("test_block", true);
    public static final BlockEntityType<Object> TEST_INSTANCE_BLOCK = register("test_instance_block", true);
    public static final BlockEntityType<Object> COPPER_GOLEM_STATUE = register("copper_golem_statue", false);

    private final boolean onlyOpCanSetNbt;

    public BlockEntityType(boolean onlyOpCanSetNbt) {
        this.onlyOpCanSetNbt = onlyOpCanSetNbt;
    }

    public boolean onlyOpCanSetNbt() {
        return onlyOpCanSetNbt;
    }

    private static <T> BlockEntityType<T> register(String name, boolean opOnly) {
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, name, new BlockEntityType<>(opOnly));
    }

    @Override
    public String toString() {
        var id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(this);
        return id == null ? "unregistered block entity type" : id.toString();
    }
}
