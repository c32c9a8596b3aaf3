// Stand-in for Minecraft's class net.minecraft.world.entity.EntityReference, written for this project.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;
import java.util.Objects;
import java.util.UUID;
import net.minecraft.core.UUIDUtil;

/** A reference to an entity by UUID, saved as the UUID. */
public final class EntityReference<T> {
    /**
     * Only the UUID is held and it cannot be resolved to a live entity here; Minecraft's reference
     * can also hold the entity itself.
     */
    private final UUID uuid;

    private EntityReference(UUID uuid) {
        this.uuid = uuid;
    }

    public static <T> EntityReference<T> of(UUID uuid) { return new EntityReference<>(uuid); }
    public static <T extends Entity> EntityReference<T> of(T entity) { return new EntityReference<>(entity.getUUID()); }
    public static <T> Codec<EntityReference<T>> codec() { return UUIDUtil.CODEC.xmap(EntityReference::new, EntityReference::getUUID); }

    public UUID getUUID() { return uuid; }
    public boolean matches(Entity entity) { return uuid.equals(entity.getUUID()); }

    @Override
    public boolean equals(Object other) { return other instanceof EntityReference<?> ref && Objects.equals(uuid, ref.uuid); }

    @Override
    public int hashCode() { return uuid.hashCode(); }
}
