// Stand-in for Minecraft's class net.minecraft.world.level.block.Blocks, written for this project
// (the blocks this project's items and fixtures name; the world stand-ins may add more).
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.DyeColor;

public final class Blocks {
    /**
     * Each block registered here as a plain Block gets no state properties, unlike Minecraft,
     * where blocks such as the furnace, barrel, hopper, oak log and campfire carry facing, axis,
     * lit or other properties.
     */
    public static final Block AIR = register("air", new Block());
    public static final Block STONE = register("stone", new Block());
    public static final Block DIRT = register("dirt", new Block());
    public static final Block GRASS_BLOCK = register("grass_block", new Block());
    public static final Block COBBLESTONE = register("cobblestone", new Block());
    public static final Block OAK_PLANKS = register("oak_planks", new Block());
    public static final Block OAK_LOG = register("oak_log", new Block());
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block());
    public static final Block CHEST = register("chest", new ChestBlock());
    public static final Block BARREL = register("barrel", new Block());
    public static final Block FURNACE = register("furnace", new Block());
    public static final Block HOPPER = register("hopper", new Block());
    public static final Block DISPENSER = register("dispenser", new Block());
    public static final Block DROPPER = register("dropper", new Block());
    public static final Block BEEHIVE = register("beehive", new Block());
    public static final Block BEE_NEST = register("bee_nest", new Block());
    public static final Block DECORATED_POT = register("decorated_pot", new Block());
    public static final Block SPAWNER = register("spawner", new Block());
    public static final Block TRIAL_SPAWNER = register("trial_spawner", new Block());
    public static final Block VAULT = register("vault", new Block());
    public static final Block COMMAND_BLOCK = register("command_block", new CommandBlock(false));
    public static final Block CHAIN_COMMAND_BLOCK = register("chain_command_block", new CommandBlock(true));
    public static final Block REPEATING_COMMAND_BLOCK = register("repeating_command_block", new CommandBlock(false));
    public static final Block OAK_SIGN = register("oak_sign", new Block());
    public static final Block JUKEBOX = register("jukebox", new JukeboxBlock());
    public static final Block LECTERN = register("lectern", new LecternBlock());
    public static final Block BEACON = register("beacon", new Block());
    public static final Block BREWING_STAND = register("brewing_stand", new Block());
    public static final Block PLAYER_HEAD = register("player_head", new Block());
    public static final Block TRIPWIRE_HOOK = register("tripwire_hook", new Block());
    public static final Block BRICKS = register("bricks", new Block());
    public static final Block GLASS = register("glass", new Block());
    public static final Block SAND = register("sand", new Block());
    public static final Block GRAVEL = register("gravel", new Block());
    public static final Block OBSIDIAN = register("obsidian", new Block());
    public static final Block TORCH = register("torch", new Block());
    public static final Block CAMPFIRE = register("campfire", new Block());
    public static final Block BELL = register("bell", new Block());
    public static final Block STRUCTURE_BLOCK = register("structure_block", new StructureBlock());
    public static final Block JIGSAW = register("jigsaw", new JigsawBlock());
    public static final Block SHULKER_BOX = register("shulker_box", new ShulkerBoxBlock(null));
    public static final Block WHITE_SHULKER_BOX = register("white_shulker_box", new ShulkerBoxBlock(DyeColor.WHITE));
    public static final Block ORANGE_SHULKER_BOX = register("orange_shulker_box", new ShulkerBoxBlock(DyeColor.ORANGE));
    public static final Block MAGENTA_SHULKER_BOX = register("magenta_shulker_box", new ShulkerBoxBlock(DyeColor.MAGENTA));
    public static final Block LIGHT_BLUE_SHULKER_BOX = register("light_blue_shulker_box", new ShulkerBoxBlock(DyeColor.LIGHT_BLUE));
    public static final Block YELLOW_SHULKER_BOX = register("yellow_shulker_box", new ShulkerBoxBlock(DyeColor.YELLOW));
    public static final Block LIME_SHULKER_BOX = register("lime_shulker_box", new ShulkerBoxBlock(DyeColor.LIME));
    public static final Block PINK_SHULKER_BOX = register("pink_shulker_box", new ShulkerBoxBlock(DyeColor.PINK));
    public static final Block GRAY_SHULKER_BOX = register("gray_shulker_box", new ShulkerBoxBlock(DyeColor.GRAY));
    public static final Block LIGHT_GRAY_SHULKER_BOX = register("light_gray_shulker_box", new ShulkerBoxBlock(DyeColor.LIGHT_GRAY));
    public static final Block CYAN_SHULKER_BOX = register("cyan_shulker_box", new ShulkerBoxBlock(DyeColor.CYAN));
    public static final Block PURPLE_SHULKER_BOX = register("purple_shulker_box", new ShulkerBoxBlock(DyeColor.PURPLE));
    public static final Block BLUE_SHULKER_BOX = register("blue_shulker_box", new ShulkerBoxBlock(DyeColor.BLUE));
    public static final Block BROWN_SHULKER_BOX = register("brown_shulker_box", new ShulkerBoxBlock(DyeColor.BROWN));
    public static final Block GREEN_SHULKER_BOX = register("green_shulker_box", new ShulkerBoxBlock(DyeColor.GREEN));
    public static final Block RED_SHULKER_BOX = register("red_shulker_box", new ShulkerBoxBlock(DyeColor.RED));
    public static final Block BLACK_SHULKER_BOX = register("black_shulker_box", new ShulkerBoxBlock(DyeColor.BLACK));

    /**
     * A plain ChestBlock here, while Minecraft uses a TrappedChestBlock subclass, so checks for
     * that subclass do not match this block.
     */
    public static final Block TRAPPED_CHEST = register("trapped_chest", new ChestBlock());
    public static final Block CHISELED_BOOKSHELF = register("chiseled_bookshelf", new ChiseledBookShelfBlock());
    public static final Block CONDUIT = register("conduit", new Block());
    public static final Block CRAFTER = register("crafter", new Block());
    public static final Block WHITE_BANNER = register("white_banner", new Block());
    public static final Block SCULK_SENSOR = register("sculk_sensor", new Block());
    public static final Block SCULK_SHRIEKER = register("sculk_shrieker", new Block());
    public static final Block SCULK_CATALYST = register("sculk_catalyst", new Block());
    public static final Block END_GATEWAY = register("end_gateway", new Block());
    public static final Block SMOKER = register("smoker", new Block());
    public static final Block BLAST_FURNACE = register("blast_furnace", new Block());

    private Blocks() {}

    private static <T extends Block> T register(String name, T block) {
        return Registry.register(BuiltInRegistries.BLOCK, name, block);
    }
}
