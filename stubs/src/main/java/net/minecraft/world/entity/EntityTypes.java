// Stand-in for Minecraft's class net.minecraft.world.entity.EntityTypes, written for this project.
package net.minecraft.world.entity;

/** The entity types by name (the same objects as EntityType's constants). */
public final class EntityTypes {
    public static final EntityType<Entity> ARMOR_STAND = EntityType.ARMOR_STAND;
    public static final EntityType<Entity> AXOLOTL = EntityType.AXOLOTL;
    public static final EntityType<Entity> COD = EntityType.COD;
    public static final EntityType<Entity> PLAYER = EntityType.PLAYER;
    public static final EntityType<Entity> PUFFERFISH = EntityType.PUFFERFISH;
    public static final EntityType<Entity> SALMON = EntityType.SALMON;
    public static final EntityType<Entity> SULFUR_CUBE = EntityType.SULFUR_CUBE;
    public static final EntityType<Entity> TADPOLE = EntityType.TADPOLE;
    public static final EntityType<Entity> TROPICAL_FISH = EntityType.TROPICAL_FISH;

    private EntityTypes() {
    }
}
