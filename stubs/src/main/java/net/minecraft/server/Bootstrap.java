// Stand-in for Minecraft's class net.minecraft.server.Bootstrap, written for this project.
package net.minecraft.server;

import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ClassPathResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.equipment.trim.MaterialAssetGroup;
import net.minecraft.world.item.equipment.trim.TrimMaterial;
import net.minecraft.world.item.equipment.trim.TrimPattern;

/**
 * Loads, once, the classes whose static initializers register the game's values, then reads the game's own data pack
 * (data/ on this stand-in's class path): the registries that come from data (enchantments, trim materials and
 * patterns), then the tags of every registry.
 */
public final class Bootstrap {
    private static final List<String> VALUE_HOLDERS = List.of(
            "net.minecraft.core.component.DataComponents",
            "net.minecraft.world.item.Items",
            "net.minecraft.world.effect.MobEffects",
            "net.minecraft.world.level.block.Blocks",
            "net.minecraft.world.level.block.entity.BlockEntityType",
            "net.minecraft.world.entity.EntityType",
            "net.minecraft.world.entity.ai.attributes.Attributes",
            "net.minecraft.world.item.alchemy.Potions",
            "net.minecraft.stats.Stats",
            "net.minecraft.sounds.SoundEvents");
    private static volatile boolean started;

    private Bootstrap() {
    }

    public static synchronized void bootStrap() {
        if (started) return;
        started = true;
        ClassLoader loader = Bootstrap.class.getClassLoader();
        for (String name : VALUE_HOLDERS) {
            try {
                Class.forName(name, true, loader);
            } catch (ClassNotFoundException missing) {
                // Not written yet in this stand-in: nothing of that kind is registered.
            }
        }
        ResourceManager data = new ClassPathResourceManager(loader, PackType.SERVER_DATA);
        RegistryDataLoader.load(data, BuiltInRegistries.registryOf(Registries.ENCHANTMENT), Enchantment::new);
        RegistryDataLoader.load(data, BuiltInRegistries.registryOf(Registries.TRIM_MATERIAL),
                json -> new TrimMaterial(new MaterialAssetGroup.AssetInfo(json.get("asset_name").getAsString())));
        RegistryDataLoader.load(data, BuiltInRegistries.registryOf(Registries.TRIM_PATTERN), json -> new TrimPattern(
                Identifier.parse(json.get("asset_id").getAsString()), json.has("decal") && json.get("decal").getAsBoolean()));
        TagLoader.loadAndBindAll(data);
    }

    public static boolean isBootstrapped() {
        return started;
    }
}
