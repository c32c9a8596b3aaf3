// Stand-in for Minecraft's class net.minecraft.world.entity.Display, written for this project.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A display entity. Its fields (transformation, billboard, brightness, ...) stay in the save as
 * loaded; start_interpolation is read into the live entity and not saved back.
 */
public abstract class Display extends Entity {
    private int transformationInterpolationDelay;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    private int getTransformationInterpolationDelay() { return transformationInterpolationDelay; }

    @Override
    protected void readData(CompoundTag tag) {
        super.readData(tag);
        transformationInterpolationDelay = takeInt(tag, "start_interpolation", 0);
    }

    public enum BillboardConstraints implements StringRepresentable {
        FIXED("fixed"), VERTICAL("vertical"), HORIZONTAL("horizontal"), CENTER("center");

        public static final Codec<BillboardConstraints> CODEC = StringRepresentable.fromEnum(BillboardConstraints::values);
        private final String name;

        BillboardConstraints(String name) { this.name = name; }

        @Override
        public String getSerializedName() { return name; }
    }

    /**
     * This stub parses none of the text display's own keys, such as its text, so they stay in the
     * save only as loaded; Minecraft reads them into the entity.
     */
    public static class TextDisplay extends Display {
        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public enum Align implements StringRepresentable {
            CENTER("center"), LEFT("left"), RIGHT("right");

            public static final Codec<Align> CODEC = StringRepresentable.fromEnum(Align::values);
            private final String name;

            Align(String name) { this.name = name; }

            @Override
            public String getSerializedName() { return name; }
        }
    }

    /** An item display; its item (item) is the entity's slot 0. */
    public static class ItemDisplay extends Display {
        private ItemStack item = ItemStack.EMPTY;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        @Override
        public SlotAccess getSlot(int slot) {
            return slot != 0 ? SlotAccess.NULL : new SlotAccess() {
                @Override public ItemStack get() { return item; }
                @Override public boolean set(ItemStack stack) { item = stack; return true; }
            };
        }

        @Override
        protected void readData(CompoundTag tag) {
            super.readData(tag);
            var saved = tag.remove("item");
            item = saved == null ? ItemStack.EMPTY : ItemStack.OPTIONAL_CODEC.parse(nbtOps(), saved).result().orElse(ItemStack.EMPTY);
        }

        @Override
        protected void writeData(CompoundTag tag) {
            super.writeData(tag);
            if (!item.isEmpty()) ItemStack.CODEC.encodeStart(nbtOps(), item).result().ifPresent(t -> tag.put("item", t));
        }
    }

    /**
     * This stub does not read the block display's block state, which stays in the save as loaded;
     * Minecraft reads it into the entity.
     */
    public static class BlockDisplay extends Display {
        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }
    }
}
