// Stand-in for Minecraft's class net.minecraft.world.level.Level, written for this project.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A world: its dimension key, its registries and whether it is the client's copy. No simulation. */
public class Level {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final boolean clientSide;

    public Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean clientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.clientSide = clientSide;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(path));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    // Blocks: a map of placed states and block entities; anything else is air. No chunks, no ticking.
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Integer, Entity> entitiesById = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private long gameTime;

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** Places state; a block entity the new block cannot keep is removed, a missing one is created. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Flags are ignored and no neighbour, client or chunk updates happen, unlike Minecraft.
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        if (state.isAir()) blocks.remove(pos); else blocks.put(pos, state);
        BlockEntity existing = blockEntities.get(pos);
        if (existing != null && !existing.getType().isValid(state)) {
            removeBlockEntity(pos);
            existing = null;
        }
        if (existing != null) existing.setBlockState(state);
        else {
            BlockEntity created = state.getBlock().newBlockEntity(pos, state);
            if (created != null) setBlockEntity(created);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockEntity old = blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity old = blockEntities.remove(pos);
        if (old != null) old.setRemoved();
    }

    /**
     * Does nothing here, while Minecraft marks the chunk as needing a save.
     */
    public void blockEntityChanged(BlockPos pos) {
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
    }

    public void updateNeighborsAt(BlockPos pos, Block block, Object orientation) {
    }

    private final net.minecraft.world.damagesource.DamageSources damageSources = new net.minecraft.world.damagesource.DamageSources();

    public net.minecraft.world.damagesource.DamageSources damageSources() {
        return damageSources;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    /**
     * Fixed for every dimension here, while Minecraft reads the height range from the dimension
     * type, so the nether spans 0 to 255 there.
     */
    public int getMinY() {
        return -64;
    }

    public int getMaxY() {
        return 319;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < getMinY() || pos.getY() > getMaxY();
    }

    public boolean isInWorldBounds(BlockPos pos) {
        // Math.abs rejects -30,000,000, which Minecraft's horizontal check accepts.
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
    }

    public boolean mayInteract(Entity entity, BlockPos pos) {
        return true;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    /** The entity with this id in this level, or null. Entities are added by addFreshEntity. */
    public Entity getEntity(int id) {
        return entitiesById.get(id);
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : entitiesById.values()) if (uuid.equals(entity.getUUID())) return entity;
        return null;
    }

    /**
     * Always true here, and it replaces any entity with the same id, unlike a Minecraft server
     * level, which refuses a duplicate UUID.
     */
    public boolean addFreshEntity(Entity entity) {
        entitiesById.put(entity.getId(), entity);
        return true;
    }

    public Iterable<Entity> getAllEntities() {
        return entitiesById.values();
    }

    /** Chunks are all present in the stand-in. */
    public ChunkSource getChunkSource() {
        // A new object on each call, unlike Minecraft's single chunk source.
        return new ChunkSource();
    }

    /** The chunk at these chunk coordinates: every chunk is present, so this is only a marker. */
    public Object getChunk(int chunkX, int chunkZ) {
        return getChunkSource();
    }

    /**
     * Always null here, unlike a Minecraft server level.
     */
    public net.minecraft.server.MinecraftServer getServer() {
        return null;
    }

    /** Stand-in for the level's chunk source: every chunk is loaded. */
    public static class ChunkSource {
        public boolean hasChunk(int x, int z) {
            return true;
        }
    }

    public net.minecraft.world.scores.Scoreboard getScoreboard() {
        return getServer() == null ? null : getServer().getScoreboard();
    }
}
