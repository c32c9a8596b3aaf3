// Stand-in for Minecraft's class net.minecraft.stats.Stats, written for this project.
package net.minecraft.stats;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** The stat types, registered in BuiltInRegistries.STAT_TYPE, and a few custom stats (registry "custom_stat"). */
public final class Stats {
    /**
     * Custom stats get a registry of their own here, unlike Minecraft, which keeps them in
     * BuiltInRegistries.CUSTOM_STAT.
     */
    public static final Registry<Identifier> CUSTOM_STAT =
            BuiltInRegistries.registryOf(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("custom_stat")));

    public static final StatType<Block> BLOCK_MINED = register("mined", BuiltInRegistries.BLOCK);
    public static final StatType<Item> ITEM_CRAFTED = register("crafted", BuiltInRegistries.ITEM);
    public static final StatType<Item> ITEM_USED = register("used", BuiltInRegistries.ITEM);
    public static final StatType<Item> ITEM_BROKEN = register("broken", BuiltInRegistries.ITEM);
    public static final StatType<Item> ITEM_PICKED_UP = register("picked_up", BuiltInRegistries.ITEM);
    public static final StatType<Item> ITEM_DROPPED = register("dropped", BuiltInRegistries.ITEM);
    public static final StatType<EntityType<?>> ENTITY_KILLED = register("killed", BuiltInRegistries.ENTITY_TYPE);
    public static final StatType<EntityType<?>> ENTITY_KILLED_BY = register("killed_by", BuiltInRegistries.ENTITY_TYPE);
    public static final StatType<Identifier> CUSTOM = register("custom", CUSTOM_STAT);

    public static final Identifier LEAVE_GAME = custom("leave_game");
    public static final Identifier PLAY_TIME = custom("play_time");
    public static final Identifier TIME_SINCE_DEATH = custom("time_since_death");
    public static final Identifier WALK_ONE_CM = custom("walk_one_cm");
    public static final Identifier JUMP = custom("jump");
    public static final Identifier DEATHS = custom("deaths");
    public static final Identifier MOB_KILLS = custom("mob_kills");
    public static final Identifier PLAYER_KILLS = custom("player_kills");
    public static final Identifier DAMAGE_DEALT = custom("damage_dealt");
    public static final Identifier DAMAGE_TAKEN = custom("damage_taken");

    private Stats() {
    }

    private static <T> StatType<T> register(String name, Registry<T> registry) {
        return Registry.register(BuiltInRegistries.STAT_TYPE, name, new StatType<>(registry));
    }

    /**
     * A custom stat takes no StatFormatter here, unlike Minecraft, where each is made with a
     * formatter that sets how its value is shown.
     */
    private static Identifier custom(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Registry.register(CUSTOM_STAT, name, id);
        CUSTOM.get(id);
        return id;
    }
}
