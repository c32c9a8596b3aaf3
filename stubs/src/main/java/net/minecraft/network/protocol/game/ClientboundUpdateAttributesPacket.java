// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket, written for this project.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** Tells the client the attributes of one entity: a snapshot of each instance given. */
public record ClientboundUpdateAttributesPacket(int entityId, List<AttributeSnapshot> values) implements Packet<PacketListener> {
    public ClientboundUpdateAttributesPacket(int entityId, Collection<AttributeInstance> instances) {
        this(entityId, instances.stream()
                .map(i -> new AttributeSnapshot(i.getAttribute(), i.getBaseValue(), List.copyOf(i.getModifiers()))).toList());
    }

    /** One attribute's base value and modifiers at the time of sending. */
    public record AttributeSnapshot(Holder<Attribute> attribute, double base, List<AttributeModifier> modifiers) {
    }
}
