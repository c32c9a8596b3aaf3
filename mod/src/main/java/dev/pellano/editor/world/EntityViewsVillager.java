/*
 * Reports a zombie villager's ConversionTime and ConversionPlayer as a read-only section, using
 * JSON null for keys absent from the saved tag. apply throws whenever the edit contains this
 * section, whatever the target entity is.
 */
package dev.pellano.editor.world;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.zombie.ZombieVillager;

final class EntityViewsVillager {
private EntityViewsVillager() {}
    static boolean supports(String key) { return key.equals("zombie_conversion"); }
    static void views(JsonObject out, Entity entity, CompoundTag saved) {
        if (entity instanceof ZombieVillager) {
            JsonObject view = new JsonObject();
            view.addProperty("readOnly", true);
            for (String key : new String[] { "ConversionTime", "ConversionPlayer" })
                view.add(key, saved.contains(key) ? EntityWorldEdit.json(saved.get(key)) : JsonNull.INSTANCE);
            out.add("zombie_conversion", view);
        }
    }
    /**
     * The refusal does not check the entity type, so the section is rejected even for targets that
     * are not zombie villagers.
     */
    static void apply(JsonObject edit) { if (edit.has("zombie_conversion")) throw new IllegalArgumentException("Zombie conversion state is read-only"); }
}
