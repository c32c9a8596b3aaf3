/*
 * Decides whether two stacks match and, if not, lists what differs between them. matches compares
 * the fingerprints from EditorSessions. differences checks the item and the count first, then
 * walks every registered data component type and adds one label for each component that differs.
 */
package dev.pellano.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/**
 * Compares item stacks and lists which parts differ. Components with a codec are compared both by
 * Java equality and by their NBT encoding; codec-less components only by Java equality. Reported
 * differences name the component without exposing its value.
 */
public final class StackComparison {
    private StackComparison() {
    }

    public static boolean matches(ItemStack actual, ItemStack expected, RegistryAccess access) {
        // Two empty stacks match and an empty stack never matches a non-empty one, so fingerprints
        // are compared only when both sides hold items.
        if (actual.isEmpty() || expected.isEmpty()) return actual.isEmpty() && expected.isEmpty();
        return EditorSessions.fingerprint(actual, access).equals(EditorSessions.fingerprint(expected, access));
    }

    public static List<String> differences(ItemStack actual, ItemStack expected, RegistryAccess access) {
        var out = new ArrayList<String>();
        if (actual.getItem() != expected.getItem()) out.add("item_id");
        if (actual.getCount() != expected.getCount()) out.add("count");
        for (var type : BuiltInRegistries.DATA_COMPONENT_TYPE) {
            Object a = actual.get(type), b = expected.get(type);
            String id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString();
            // Without a codec there is no encoding to compare, so Java equality alone decides, and
            // a component missing on one side also counts as a difference.
            if (type.codec() == null) {
                if (!Objects.equals(a, b)) out.add(id + "[transient/java]");
                continue;
            }
            if (a == null || b == null) {
                // Reached only when at least one side is null, so a != b is true exactly when one
                // side has the component and the other lacks it.
                if (a != b) out.add(id + "[presence]");
                continue;
            }
            // Both checks are reported, so "[java=false,nbt=true]" marks values that are unequal
            // in Java but encode to the same NBT. A failed encoding throws out of differences
            // instead of being listed.
            boolean javaEqual = Objects.equals(a, b), nbtEqual = encoded(type, a, access).equals(encoded(type, b, access));
            if (!javaEqual || !nbtEqual) out.add(id + "[java=" + javaEqual + ",nbt=" + nbtEqual + "]");
        }
        return out;
    }

    /**
     * The unchecked cast relies on the value having been read from a stack with this same type, as
     * differences does.
     */
    @SuppressWarnings("unchecked") private static <T> Tag encoded(DataComponentType<T> type, Object value, RegistryAccess access) {
        return type.codec().encodeStart(access.createSerializationContext(NbtOps.INSTANCE), (T) value).getOrThrow();
    }
}
