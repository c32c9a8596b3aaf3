// Stand-in for Minecraft's class net.minecraft.server.Bootstrap, written for this project.
package net.minecraft.server;

import java.util.List;

/** Loads, once, the classes whose static initializers register the game's values. */
public final class Bootstrap {
    private static final List<String> VALUE_HOLDERS = List.of(
            "net.minecraft.core.component.DataComponents",
            "net.minecraft.world.item.Items",
            "net.minecraft.world.item.enchantment.Enchantments",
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
    }

    public static boolean isBootstrapped() {
        return started;
    }
}
