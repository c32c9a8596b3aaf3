// Stand-in for Minecraft's class net.minecraft.world.entity.npc.villager.VillagerProfession, written for this project.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** A villager profession, known by its registry id. The stand-in registers the professions below. */
public class VillagerProfession {
    /**
     * Each profession here is an empty object held as a Holder; Minecraft's constants are registry
     * keys, and its professions carry a name, job-site tests, wanted items and a work sound.
     */
    public static final Holder<VillagerProfession> NONE = register("none");
    public static final Holder<VillagerProfession> ARMORER = register("armorer");
    public static final Holder<VillagerProfession> BUTCHER = register("butcher");
    public static final Holder<VillagerProfession> CARTOGRAPHER = register("cartographer");
    public static final Holder<VillagerProfession> CLERIC = register("cleric");
    public static final Holder<VillagerProfession> FARMER = register("farmer");
    public static final Holder<VillagerProfession> FISHERMAN = register("fisherman");
    public static final Holder<VillagerProfession> FLETCHER = register("fletcher");
    public static final Holder<VillagerProfession> LEATHERWORKER = register("leatherworker");
    public static final Holder<VillagerProfession> LIBRARIAN = register("librarian");
    public static final Holder<VillagerProfession> MASON = register("mason");
    public static final Holder<VillagerProfession> NITWIT = register("nitwit");
    public static final Holder<VillagerProfession> SHEPHERD = register("shepherd");
    public static final Holder<VillagerProfession> TOOLSMITH = register("toolsmith");
    public static final Holder<VillagerProfession> WEAPONSMITH = register("weaponsmith");

    private static Holder<VillagerProfession> register(String name) {
        return Registry.registerForHolder(BuiltInRegistries.VILLAGER_PROFESSION, Identifier.withDefaultNamespace(name), new VillagerProfession());
    }
}
