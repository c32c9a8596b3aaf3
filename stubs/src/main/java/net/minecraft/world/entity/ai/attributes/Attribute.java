// Stand-in for Minecraft's class net.minecraft.world.entity.ai.attributes.Attribute, written for this project.
package net.minecraft.world.entity.ai.attributes;

/** An attribute kind: its translation key and default value. */
public class Attribute {
    private final String descriptionId;
    private final double defaultValue;

    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    public String getDescriptionId() { return descriptionId; }
    public double getDefaultValue() { return defaultValue; }
    public boolean isClientSyncable() { return true; }
}
