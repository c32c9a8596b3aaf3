/*
 * Checks how WorldTarget.resolve treats block slots and how DoubleChestEdit.connected pairs chest
 * halves. It also provides helpers that WorldMergeTest reuses: a player on a new server, a block
 * slot in JSON, and the failure code thrown by an action. Refusals are compared by their code
 * string. The pairing cases vary position order, facing and chest type one at a time, then place a
 * real pair and resolve its partner.
 */
package dev.pellano.editor.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import dev.pellano.editor.EditorSessions;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldTargetTest {
    @TempDir Path world;

    /** A player at the origin of a fresh server's overworld, with this permission level. */
    static ServerPlayer player(Path world, int level) {
        // Every call builds a new server rooted at the given folder, so players made by separate
        // calls share no world.
        var server = new MinecraftServer(world, RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        var player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Alex"), ClientInformation.createDefault());
        server.getPlayerList().placeNewPlayer(player);
        // The permission level is set after the player joins the player list.
        server.getPlayerList().setPermissionLevel(player.getUUID(), level);
        return player;
    }

    /**
     * A block slot always names the overworld; the coordinates come from pos.
     */
    static JsonObject slot(BlockPos pos) {
        JsonObject slot = new JsonObject();
        slot.addProperty("kind", "block");
        slot.addProperty("dim", "minecraft:overworld");
        slot.addProperty("x", pos.getX());
        slot.addProperty("y", pos.getY());
        slot.addProperty("z", pos.getZ());
        return slot;
    }

    /**
     * Fails the test unless the action throws EditorSessions.Failure, and returns that failure's
     * code.
     */
    static String code(Runnable action) {
        return assertThrows(EditorSessions.Failure.class, action::run).code;
    }

    /**
     * Both halves built here face north, so any difference between two calls lies only in type
     * unless a test changes the facing afterwards.
     */
    static BlockState chest(ChestType type) {
        return Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH).setValue(ChestBlock.TYPE, type);
    }

    @Test
    void blocksOutOfReachOrInAProtectedAreaAreRefused() {
        ServerPlayer alex = player(world, 0);
        alex.level().setBlock(new BlockPos(1, 0, 1), Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        alex.level().setBlock(new BlockPos(20, 0, 1), Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        // At level 0 a chest one block away along x and z resolves to a target with a block.
        assertNotNull(WorldTarget.resolve(alex, slot(new BlockPos(1, 0, 1))).block);
        // The chest at x 20 lies about 20 blocks from the player at the origin and is refused as
        // out_of_reach.
        assertEquals("out_of_reach", code(() -> WorldTarget.resolve(alex, slot(new BlockPos(20, 0, 1)))));
        alex.setGameMode(GameType.ADVENTURE);
        // The same reachable chest is refused as protected_area once the player is in adventure
        // mode.
        assertEquals("protected_area", code(() -> WorldTarget.resolve(alex, slot(new BlockPos(1, 0, 1)))));
    }

    @Test
    void chestHalvesPairOnlyFacingTheSameWayAndSideBySide() {
        BlockPos left = new BlockPos(2, 0, 0), right = new BlockPos(3, 0, 0);
        // LEFT at x 2 next to RIGHT at x 3, both facing north, is the one pairing accepted.
        assertTrue(DoubleChestEdit.connected(left, chest(ChestType.LEFT), right, chest(ChestType.RIGHT)));
        // The same two types with their positions swapped do not pair.
        assertFalse(DoubleChestEdit.connected(right, chest(ChestType.LEFT), left, chest(ChestType.RIGHT)));
        assertFalse(DoubleChestEdit.connected(left, chest(ChestType.LEFT), right,
                chest(ChestType.RIGHT).setValue(ChestBlock.FACING, Direction.SOUTH)));
        // A SINGLE chest never pairs, even beside a LEFT half.
        assertFalse(DoubleChestEdit.connected(left, chest(ChestType.LEFT), right, chest(ChestType.SINGLE)));

        ServerPlayer alex = player(world, 4);
        alex.level().setBlock(left, chest(ChestType.LEFT), Block.UPDATE_ALL);
        alex.level().setBlock(right, chest(ChestType.RIGHT), Block.UPDATE_ALL);
        // Resolving the left half gives the right half's position as its partner.
        assertEquals(right, WorldTarget.resolve(alex, slot(left)).partner.blockPos);
    }
}
