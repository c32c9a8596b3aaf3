/*
 * Builds one command that rewrites a single player inventory slot, guarded so that it only takes
 * effect if the slot still matches what the editor saw. compile checks both stacks and serializes
 * the current slot content. For a filled slot that content becomes an NBT predicate; for an empty
 * slot it becomes a slot-absence test. compile then appends the new item's id, its component patch
 * in command syntax and its count. The slot helpers share one numbering, where 0–8 are the hotbar
 * and 9–35 the main inventory, and their rejections go through EditorSessions.fail with a code.
 */
package dev.pellano.editor.client;

import dev.pellano.editor.ComponentPatches;
import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorSessions;

import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.item.ItemStack;

public final class HotbarCommandCodec {
    private HotbarCommandCodec() {
    }

    public static String compile(int index, ItemStack original, ItemStack next, RegistryAccess registries) {
        requireSlot(index);
        if (!original.isEmpty()) validate(original);
        validate(next);
        RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        // Encodes the original stack when there is one, because the guard must describe what the
        // slot holds now. For an empty slot, next is encoded only so its Slot value can feed the
        // absence test.
        var encoded = ItemStackWithSlot.CODEC.encodeStart(ops, new ItemStackWithSlot(index, original.isEmpty() ? next : original)).getOrThrow();
        CompoundTag item = (CompoundTag) encoded;
        if (!original.isEmpty()) {
            // Only the predicate path embeds the encoded item NBT, so non-finite numbers matter
            // here only when an original is present. The empty-slot guard reads just the Slot
            // value.
            requireCommandNumbers(item, EditorI18n.tr("cadeditor.message.hotbarcommandcodec.59b503b625"));
        }
        // Writes the count explicitly, so the inventory predicate compares against the stack's
        // real count.
        item.putInt("count", original.isEmpty() ? next.getCount() : original.getCount());
        ListTag inventory = new ListTag();
        inventory.add(item);
        CompoundTag predicate = new CompoundTag();
        predicate.put("Inventory", inventory);
        StringJoiner components = new StringJoiner(",", "[", "]");
        // Each patch entry becomes one bracket entry: a removed component is written as !id and a
        // set one as id=SNBT. With no entries the joiner still yields [].
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : ComponentPatches.entries(next.getComponentsPatch())) {
            Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey());
            if (id == null || entry.getKey().codec() == null) {
                EditorSessions.fail("unsupported_component", EditorI18n.tr("cadeditor.message.hotbarcommandcodec.19276a4028"));
            }
            if (entry.getValue().isEmpty()) components.add("!" + id);
            else components.add(id + "=" + encode(entry.getKey(), entry.getValue().get(), registries, EditorI18n.tr("cadeditor.message.hotbarcommandcodec.d2d1082df2", id)));
        }
        // The replacement only runs while the slot is still empty or still holds the original item.
        String guard = original.isEmpty()
            ? "unless data entity @s Inventory[{Slot:" + item.get("Slot") + "}]"
            : "if entity @s[nbt=" + predicate + "]";
        // For index 3, an unpatched next stack of count 2 and an empty original, the tail reads
        // item replace entity @s hotbar.3 with <item id>[] 2.
        String command = "execute " + guard + " run item replace entity @s " + slotName(index) + " with " + BuiltInRegistries.ITEM.getKey(next.getItem()) + components + " " + next.getCount();
        requireLength(command);
        return command;
    }

    /**
     * Accepts only 0–35; every other method here that takes a slot index passes it through this
     * check first.
     */
    public static void requireSlot(int index) {
        if (index < 0 || index > 35) EditorSessions.fail("slot_invalid", EditorI18n.tr("cadeditor.message.hotbarcommandcodec.679ce1f882"));
    }

    /**
     * Examples: 4 gives hotbar.4, and 12 gives inventory.3 because main-inventory names count from
     * 9.
     */
    public static String slotName(int index) {
        requireSlot(index);
        return index < 9 ? "hotbar." + index : "inventory." + (index - 9);
    }

    /**
     * A nonnegative requested index must still be empty according to the predicate and is returned
     * as is. A negative value means no preference, so the first empty index of the region is used:
     * 0–8 for hotbar and 9–35 for inventory.
     */
    public static int emptySlot(String region, int requested, java.util.function.IntPredicate empty) {
        if (!region.equals("inventory") && !region.equals("hotbar")) EditorSessions.fail("unsupported_slot", EditorI18n.tr("cadeditor.message.hotbarcommandcodec.ed57369f81"));
        if (requested >= 0) {
            requireSlot(requested);
            if (!empty.test(requested)) EditorSessions.fail("slot_changed", EditorI18n.tr("cadeditor.message.hotbarcommandcodec.503bbf077b"));
            return requested;
        }
        int from = region.equals("hotbar") ? 0 : 9;
        int to = region.equals("hotbar") ? 9 : 36;
        for (int i = from; i < to; i++) if (empty.test(i)) return i;
        EditorSessions.fail("inventory_full", EditorI18n.tr("cadeditor.message.hotbarcommandcodec.c891bc9f22"));
        return -1;
    }

    /**
     * Caps the command at 32767 characters and 98301 UTF-8 bytes, which is three bytes for each of
     * those characters. It also rejects any character that chat input does not allow.
     */
    static void requireLength(String command) {
        if (command.length() > 32767 || command.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 98301) EditorSessions.fail("command_too_long", EditorI18n.tr("cadeditor.message.hotbarcommandcodec.7dc92dfefd"));
        for (int i = 0; i < command.length(); i++)
            if (!net.minecraft.util.StringUtil.isAllowedChatCharacter(command.charAt(i))) EditorSessions.fail("invalid_request", EditorI18n.tr("cadeditor.message.hotbarcommandcodec.07338fcb11"));
    }

    private static void validate(ItemStack stack) {
        // Counts must lie in 1–99 and within the item's own max stack size. The game's strict
        // stack validation then throws through getOrThrow, and a patch with more than 256 entries
        // is refused.
        if (stack.isEmpty() || stack.getCount() < 1 || stack.getCount() > 99 || stack.getCount() > stack.getMaxStackSize())
            EditorSessions.fail("invalid_request", EditorI18n.tr("cadeditor.message.hotbarcommandcodec.d9cbc0fba2"));
        ItemStack.validateStrict(stack).getOrThrow();
        if (ComponentPatches.entries(stack.getComponentsPatch()).size() > 256)
            EditorSessions.fail("invalid_request", EditorI18n.tr("cadeditor.message.stackcodec.5d54767f85"));
    }

    // NaN and infinities cannot be written in command syntax.
    private static void requireCommandNumbers(Tag tag, String path) {
        // Walks the tag tree depth-first, extending path as .key for compounds and [i] for lists,
        // so a bad float at index 2 of list a is reported as path.a[2]. The first non-finite value
        // found is logged and then rejected.
        String special = null;
        if (tag instanceof FloatTag value && !Float.isFinite(value.value())) special = Float.isNaN(value.value()) ? "NaN" : value.value() < 0 ? "−∞" : "∞";
        else if (tag instanceof DoubleTag value && !Double.isFinite(value.value())) special = Double.isNaN(value.value()) ? "NaN" : value.value() < 0 ? "−∞" : "∞";
        if (special != null) {
            dev.pellano.editor.EditorWriteLog.warning("client.command.unsupported_number", null, "field=" + path + " value=" + special);
            EditorSessions.fail("command_special_number", EditorI18n.tr("cadeditor.ui.core.744a6a9f87"));
        }
        if (tag instanceof CompoundTag compound) for (String key : compound.keySet()) requireCommandNumbers(compound.get(key), path + "." + key);
        else if (tag instanceof ListTag list) for (int i = 0; i < list.size(); i++) requireCommandNumbers(list.get(i), path + "[" + i + "]");
    }

    /**
     * Narrows the untyped patch value to the component's type so its codec can encode it with
     * registry-aware ops. The SNBT from toString is what appears after id= in the component list.
     */
    private static <T> String encode(DataComponentType<T> type, Object value, RegistryAccess registries, String path) {
        T typed = (T) value;
        Tag encoded = type.codec().encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), typed).getOrThrow();
        requireCommandNumbers(encoded, path);
        return encoded.toString();
    }
}
