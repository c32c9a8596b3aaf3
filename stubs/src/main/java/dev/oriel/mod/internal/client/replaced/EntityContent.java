// Stand-in for the UI library dev.oriel's class dev.oriel.mod.internal.client.replaced.EntityContent, written for this project.
package dev.oriel.mod.internal.client.replaced;

import dev.oriel.engine.dom.Element;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * An entity shown in a page: its element's {@code entity} attribute names the type; the entity is created once,
 * in the given level, and its components applied. No rendering.
 */
public class EntityContent extends TurnableContent {
    private Entity created;

    public EntityContent(Element element) {
        super(element);
    }

    /** The shown entity, created on first use (null when the type is unknown or cannot be created). */
    public Entity entity(Level level) {
        if (created == null) {
            Entity entity = EntityType.byString(element.getAttribute("entity"))
                    .map(type -> type.create(level, EntitySpawnReason.LOAD)).orElse(null);
            if (entity != null) applyComponents(entity);
        }
        return created;
    }

    /** Binds the entity to the content (the stand-in applies no components of its own). */
    private void applyComponents(Entity entity) {
        created = entity;
    }

    /** One of the element's attributes changed. */
    public void attributeChanged(String name) {
    }
}
