// Stand-in for Minecraft's record net.minecraft.core.component.TypedDataComponent, written for this project.
package net.minecraft.core.component;

/** One component type with its value. */
public record TypedDataComponent<T>(DataComponentType<T> type, T value) {
    @SuppressWarnings("unchecked")
    static <T> TypedDataComponent<T> of(DataComponentType<T> type, Object value) {
        return new TypedDataComponent<>(type, (T) value);
    }

    @Override
    public String toString() {
        return type + "=>" + value;
    }

    /** The value encoded with its type's codec. */
    public <D> com.mojang.serialization.DataResult<D> encodeValue(com.mojang.serialization.DynamicOps<D> ops) {
        return type.codec().encodeStart(ops, value);
    }
}
