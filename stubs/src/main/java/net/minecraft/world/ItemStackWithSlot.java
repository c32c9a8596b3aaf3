// Stand-in for Minecraft's record net.minecraft.world.ItemStackWithSlot, written for this project.
package net.minecraft.world;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Decoder;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.Encoder;
import net.minecraft.world.item.ItemStack;

/** A stack with its container slot; saved as the stack's fields plus a byte Slot (read as 0 to 255). */
public record ItemStackWithSlot(int slot, ItemStack stack) {
    public static final Codec<ItemStackWithSlot> CODEC = Codec.of(new Encoder<ItemStackWithSlot>() {
        @Override
        public <T> DataResult<T> encode(ItemStackWithSlot input, DynamicOps<T> ops, T prefix) {
            return ItemStack.CODEC.encodeStart(ops, input.stack())
                    .flatMap(t -> ops.mergeToMap(t, ops.createString("Slot"), ops.createByte((byte) input.slot())));
        }
    }, new Decoder<ItemStackWithSlot>() {
        @Override
        public <T> DataResult<Pair<ItemStackWithSlot, T>> decode(DynamicOps<T> ops, T input) {
            return ops.get(input, "Slot").flatMap(ops::getNumberValue).flatMap(slot ->
                    ItemStack.CODEC.parse(ops, input).map(stack -> Pair.of(new ItemStackWithSlot(slot.byteValue() & 255, stack), ops.empty())));
        }
    }, "ItemStackWithSlot");

    public boolean isValidInContainer(int size) { return slot >= 0 && slot < size; }
}
