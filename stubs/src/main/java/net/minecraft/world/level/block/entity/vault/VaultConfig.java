// Stand-in for Minecraft's record net.minecraft.world.level.block.entity.vault.VaultConfig, written for this project.
package net.minecraft.world.level.block.entity.vault;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;

/** A vault's settings ("config"): its loot table, the player ranges and the key item. */
public record VaultConfig(ResourceKey<LootTable> lootTable, double activationRange, double deactivationRange, ItemStack keyItem) {
    public static final VaultConfig DEFAULT = new VaultConfig(BuiltInLootTables.TRIAL_CHAMBERS_REWARD, 4.0, 4.5, new ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("trial_key"))));
    /**
     * Reads four fields; Minecraft's record also has an override loot table to display and player
     * detection settings.
     */
    public static final Codec<VaultConfig> CODEC = RecordCodecBuilder.<VaultConfig>create(i -> i.group(
            LootTable.KEY_CODEC.optionalFieldOf("loot_table", DEFAULT.lootTable()).forGetter(VaultConfig::lootTable),
            Codec.DOUBLE.optionalFieldOf("activation_range", DEFAULT.activationRange()).forGetter(VaultConfig::activationRange),
            Codec.DOUBLE.optionalFieldOf("deactivation_range", DEFAULT.deactivationRange()).forGetter(VaultConfig::deactivationRange),
            ItemStack.CODEC.optionalFieldOf("key_item", DEFAULT.keyItem()).forGetter(VaultConfig::keyItem)
    ).apply(i, VaultConfig::new)).validate(c -> c.activationRange() > c.deactivationRange()
            ? com.mojang.serialization.DataResult.error(() -> "Activation range must be no larger than deactivation range")
            : com.mojang.serialization.DataResult.success(c));
}
