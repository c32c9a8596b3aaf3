// Stand-in for Minecraft's class net.minecraft.world.entity.animal.equine.Horse, written for this project.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A horse: coat variant and markings, saved packed in Variant as variant | markings << 8. */
public class Horse extends AbstractHorse {
    private Variant variant = Variant.WHITE;
    private Markings markings = Markings.NONE;

    public Horse(EntityType<?> type, Level level) {
        super(type, level);
    }

    public Variant getVariant() { return variant; }
    public Markings getMarkings() { return markings; }

    private void setVariantAndMarkings(Variant variant, Markings markings) {
        this.variant = variant;
        this.markings = markings;
    }

    @Override
    protected void readData(CompoundTag tag) {
        super.readData(tag);
        int packed = takeInt(tag, "Variant", 0);
        // A markings id out of range gives NONE in this stub, unlike Minecraft, which wraps the id
        // around the list of markings.
        setVariantAndMarkings(Variant.byId(packed & 255), Markings.byId((packed >> 8) & 255));
    }

    @Override
    protected void writeData(CompoundTag tag) {
        super.writeData(tag);
        tag.putInt("Variant", variant.getId() & 255 | markings.getId() << 8);
    }
}
