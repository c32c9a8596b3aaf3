// Stand-in for Minecraft's class net.minecraft.world.level.block.entity.BlockEntityType, written for
// this project (minimal: a registered id and whether only operators may set its data).
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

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

    /**
     * Minecraft's constructor takes a factory and the set of valid blocks; this one takes only the
     * operator flag.
     */
    public BlockEntityType(boolean onlyOpCanSetNbt) {
        this.onlyOpCanSetNbt = onlyOpCanSetNbt;
    }

    public boolean onlyOpCanSetNbt() {
        return onlyOpCanSetNbt;
    }

    /** The type kept by this block, found by its id (a chest keeps a chest, any sign a sign...), or null. */
    public static BlockEntityType<?> forBlock(Block block) {
        var id = BuiltInRegistries.BLOCK.getKey(block);
        if (id == null) return null;
        String path = id.getPath();
        String name = switch (path) {
            case "spawner" -> "mob_spawner";
            case "chain_command_block", "repeating_command_block" -> "command_block";
            case "bee_nest" -> "beehive";
            case "player_head" -> "skull";
            case "soul_campfire" -> "campfire";
            default -> path.endsWith("_shulker_box") ? "shulker_box" : path.endsWith("_hanging_sign") ? "hanging_sign"
                    : path.endsWith("_sign") ? "sign" : path.endsWith("_banner") ? "banner" : path.endsWith("_head") || path.endsWith("_skull") ? "skull" : path;
        };
        var type = BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(net.minecraft.resources.Identifier.withDefaultNamespace(name));
        return type;
    }

    /**
     * Minecraft checks the fixed set of valid blocks given at construction; here the block's id is
     * mapped to a type name through forBlock, so a soul_campfire state counts as valid for the
     * campfire type.
     */
    public boolean isValid(BlockState state) {
        return forBlock(state.getBlock()) == this;
    }

    /** A new block entity of this type at pos, or null when the state's block does not keep this type. */
    public BlockEntity create(BlockPos pos, BlockState state) {
        var id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(this);
        if (id == null) return null;
        return switch (id.getPath()) {
            case "chest", "trapped_chest" -> new ChestBlockEntity(this, pos, state) { };
            case "barrel", "dispenser", "dropper", "shulker_box" -> new RandomizableContainerBlockEntity(this, pos, state, 27);
            case "sign", "hanging_sign" -> new SignBlockEntity(this, pos, state);
            case "command_block" -> new CommandBlockEntity(pos, state);
            case "jukebox" -> new JukeboxBlockEntity(pos, state);
            case "lectern" -> new LecternBlockEntity(pos, state);
            case "structure_block" -> new StructureBlockEntity(pos, state);
            case "jigsaw" -> new JigsawBlockEntity(pos, state);
            case "mob_spawner" -> new SpawnerBlockEntity(pos, state);
            case "trial_spawner" -> new TrialSpawnerBlockEntity(pos, state);
            case "vault" -> new net.minecraft.world.level.block.entity.vault.VaultBlockEntity(pos, state);
            case "beacon" -> new BeaconBlockEntity(pos, state);
            case "beehive" -> new BeehiveBlockEntity(pos, state);
            case "campfire" -> new CampfireBlockEntity(pos, state);
            case "chiseled_bookshelf" -> new ChiseledBookShelfBlockEntity(pos, state);
            case "conduit" -> new ConduitBlockEntity(pos, state);
            case "crafter" -> new CrafterBlockEntity(pos, state);
            case "decorated_pot" -> new DecoratedPotBlockEntity(pos, state);
            case "banner" -> new BannerBlockEntity(pos, state);
            case "bell" -> new BellBlockEntity(pos, state);
            case "brewing_stand" -> new BrewingStandBlockEntity(pos, state);
            case "furnace", "smoker", "blast_furnace" -> new AbstractFurnaceBlockEntity(this, pos, state);
            case "hopper" -> new HopperBlockEntity(pos, state);
            case "skull" -> new SkullBlockEntity(pos, state);
            case "sculk_sensor", "calibrated_sculk_sensor" -> new SculkSensorBlockEntity(this, pos, state);
            case "sculk_shrieker" -> new SculkShriekerBlockEntity(pos, state);
            case "sculk_catalyst" -> new SculkCatalystBlockEntity(pos, state);
            case "end_gateway" -> new TheEndGatewayBlockEntity(pos, state);
            default -> new BlockEntity(this, pos, state);
        };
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
