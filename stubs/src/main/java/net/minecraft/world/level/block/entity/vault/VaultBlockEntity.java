// Stand-in for Minecraft's class net.minecraft.world.level.block.entity.vault.VaultBlockEntity, written for this project.
package net.minecraft.world.level.block.entity.vault;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;

/** A vault: its config ("config"), and server and shared data kept as saved. */
public class VaultBlockEntity extends BlockEntity {
    private VaultConfig config = VaultConfig.DEFAULT;

    public VaultBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.VAULT, pos, state);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        config = in.read("config", VaultConfig.CODEC).orElse(VaultConfig.DEFAULT);
    }

    public VaultConfig getConfig() {
        return config;
    }
}
