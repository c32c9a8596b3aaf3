// Part of the stand-in for Minecraft's entities, written for this project: the table that says which
// class each entity type is built as, its size, flags and default attributes.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.animal.equine.AbstractChestedHorse;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.animal.equine.Llama;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.painting.Painting;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.monster.zombie.ZombieVillager;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.boat.ChestBoat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecartContainer;
import net.minecraft.world.entity.vehicle.minecart.MinecartCommandBlock;
import net.minecraft.world.level.Level;

@FunctionalInterface
interface EntityFactory {
    /** Types not listed below: a plain entity that keeps its data. */
    EntityFactory DEFAULT = (type, level) -> new Entity(type, level) {};

    Entity create(EntityType<?> type, Level level);

    static void install() {
        EntityFactory mob = (type, level) -> new Mob(type, level) {};
        EntityFactory animal = (type, level) -> new AgeableMob(type, level) {};
        EntityFactory tamable = (type, level) -> new TamableAnimal(type, level) {};
        EntityFactory horseLike = (type, level) -> new AbstractHorse(type, level) {};
        EntityFactory chested = (type, level) -> new AbstractChestedHorse(type, level) {};
        EntityFactory minecart = (type, level) -> new AbstractMinecart(type, level) {};
        EntityFactory boat = (type, level) -> new AbstractBoat(type, level) {};
        EntityFactory arrow = (type, level) -> new AbstractArrow(type, level) {};

        // All these types share one 0.9 by 1.4 box and 10 health here, though Minecraft gives each
        // its own; a chicken, for one, is 0.4 by 0.7 with 4 health, and a camel is far larger.
        for (String name : new String[] {"armadillo", "axolotl", "bee", "camel", "camel_husk", "chicken", "cow", "dolphin", "fox", "frog",
                "goat", "glow_squid", "happy_ghast", "hoglin", "mooshroom", "nautilus", "ocelot", "panda", "pig", "polar_bear", "rabbit",
                "sheep", "sniffer", "squid", "strider", "tadpole", "turtle", "zombie_nautilus"})
            living(name, animal, EntityDimensions.scalable(0.9F, 1.4F), 10);
        // Cat, parrot and wolf share one box and 8 health here; in Minecraft their sizes and
        // health differ.
        for (String name : new String[] {"cat", "parrot", "wolf"}) living(name, tamable, EntityDimensions.scalable(0.6F, 0.85F), 8);
        // Each of these gets a 0.6 by 1.95 box and 20 health here, whereas in Minecraft sizes and
        // health vary widely; a ghast, for example, has a 4 by 4 box.
        for (String name : new String[] {"allay", "bat", "blaze", "bogged", "breeze", "cave_spider", "cod", "copper_golem", "creaking",
                "elder_guardian", "endermite", "evoker", "ghast", "giant", "guardian", "illusioner", "iron_golem", "parched", "piglin",
                "piglin_brute", "pillager", "pufferfish", "ravager", "salmon", "shulker", "silverfish", "skeleton", "snow_golem", "spider",
                "stray", "tropical_fish", "vex", "vindicator", "warden", "witch", "wither", "wither_skeleton", "zoglin", "mannequin"})
            living(name, mob, EntityDimensions.scalable(0.6F, 1.95F), 20);
        living("zombie", Zombie::new, EntityDimensions.scalable(0.6F, 1.95F), 20);
        living("husk", Zombie::new, EntityDimensions.scalable(0.6F, 1.95F), 20);
        living("drowned", Zombie::new, EntityDimensions.scalable(0.6F, 1.95F), 20);
        living("zombified_piglin", Zombie::new, EntityDimensions.scalable(0.6F, 1.95F), 20);
        living("zombie_villager", ZombieVillager::new, EntityDimensions.scalable(0.6F, 1.95F), 20);
        living("creeper", Creeper::new, EntityDimensions.scalable(0.6F, 1.7F), 20);
        living("enderman", EnderMan::new, EntityDimensions.scalable(0.6F, 2.9F), 40);
        living("slime", Slime::new, EntityDimensions.scalable(0.52F, 0.52F), 1);
        living("magma_cube", Slime::new, EntityDimensions.scalable(0.52F, 0.52F), 1);
        living("phantom", Phantom::new, EntityDimensions.scalable(0.9F, 0.5F), 20);
        living("ender_dragon", EnderDragon::new, EntityDimensions.scalable(16.0F, 8.0F), 200);
        living("horse", Horse::new, EntityDimensions.scalable(1.3964844F, 1.6F), 15);
        living("skeleton_horse", horseLike, EntityDimensions.scalable(1.3964844F, 1.6F), 15);
        living("zombie_horse", horseLike, EntityDimensions.scalable(1.3964844F, 1.6F), 15);
        living("donkey", chested, EntityDimensions.scalable(1.3964844F, 1.5F), 15);
        living("mule", chested, EntityDimensions.scalable(1.3964844F, 1.6F), 15);
        living("llama", Llama::new, EntityDimensions.scalable(0.9F, 1.87F), 15);
        living("trader_llama", Llama::new, EntityDimensions.scalable(0.9F, 1.87F), 15);
        living("villager", Villager::new, EntityDimensions.scalable(0.6F, 1.95F), 20);
        living("wandering_trader", (type, level) -> new AbstractVillager(type, level) {}, EntityDimensions.scalable(0.6F, 1.95F), 20);
        living("armor_stand", ArmorStand::new, EntityDimensions.fixed(0.5F, 1.975F), 20);
        living("player", null, EntityDimensions.scalable(0.6F, 1.8F), 20);

        plain("item", ItemEntity::new, EntityDimensions.scalable(0.25F, 0.25F));
        plain("falling_block", FallingBlockEntity::new, EntityDimensions.scalable(0.98F, 0.98F));
        plain("tnt", PrimedTnt::new, EntityDimensions.fixed(0.98F, 0.98F));
        plain("item_frame", ItemFrame::new, EntityDimensions.scalable(0.5F, 0.5F));
        plain("glow_item_frame", ItemFrame::new, EntityDimensions.scalable(0.5F, 0.5F));
        plain("painting", Painting::new, EntityDimensions.scalable(0.5F, 0.5F));
        plain("area_effect_cloud", AreaEffectCloud::new, EntityDimensions.scalable(6.0F, 0.5F));
        plain("experience_orb", ExperienceOrb::new, EntityDimensions.scalable(0.5F, 0.5F));
        plain("interaction", Interaction::new, EntityDimensions.scalable(0.0F, 0.0F));
        plain("text_display", Display.TextDisplay::new, EntityDimensions.scalable(0.0F, 0.0F));
        plain("item_display", Display.ItemDisplay::new, EntityDimensions.scalable(0.0F, 0.0F));
        plain("block_display", Display.BlockDisplay::new, EntityDimensions.scalable(0.0F, 0.0F));
        for (String name : new String[] {"arrow", "spectral_arrow", "trident"}) plain(name, arrow, EntityDimensions.scalable(0.5F, 0.5F));
        for (String name : new String[] {"minecart", "furnace_minecart", "tnt_minecart", "spawner_minecart"}) plain(name, minecart, EntityDimensions.scalable(0.98F, 0.7F));
        plain("command_block_minecart", MinecartCommandBlock::new, EntityDimensions.scalable(0.98F, 0.7F));
        plain("chest_minecart", (type, level) -> new AbstractMinecartContainer(type, level, 27), EntityDimensions.scalable(0.98F, 0.7F));
        plain("hopper_minecart", (type, level) -> new AbstractMinecartContainer(type, level, 5), EntityDimensions.scalable(0.98F, 0.7F));
        plain("boat", boat, EntityDimensions.scalable(1.375F, 0.5625F));
        plain("chest_boat", ChestBoat::new, EntityDimensions.scalable(1.375F, 0.5625F));

        for (String name : new String[] {"command_block_minecart", "spawner_minecart", "falling_block"}) type(name).configureOpOnly();
        for (String name : new String[] {"player", "lightning_bolt", "fishing_bobber"}) type(name).configureNotSerialized();
    }

    private static EntityType<?> type(String name) {
        return EntityType.byString(name).orElseThrow(() -> new IllegalStateException("Unknown entity type " + name));
    }

    private static void living(String name, EntityFactory factory, EntityDimensions dimensions, double maxHealth) {
        EntityType<?> type = type(name);
        type.configure(factory, dimensions, false, true);
        AttributeSupplier.Builder builder = LivingEntity.createLivingAttributes().add(Attributes.MAX_HEALTH, maxHealth);
        if (factory != null && !name.equals("armor_stand")) builder.add(Attributes.FOLLOW_RANGE, 16).add(Attributes.ATTACK_DAMAGE);
        if (name.equals("player")) builder.add(Attributes.ATTACK_SPEED).add(Attributes.LUCK).add(Attributes.BLOCK_INTERACTION_RANGE)
                .add(Attributes.ENTITY_INTERACTION_RANGE).add(Attributes.ATTACK_KNOCKBACK).add(Attributes.ATTACK_DAMAGE, 1);
        DefaultAttributes.register(type, builder.build());
    }

    private static void plain(String name, EntityFactory factory, EntityDimensions dimensions) {
        type(name).configure(factory, dimensions, false, true);
    }
}
