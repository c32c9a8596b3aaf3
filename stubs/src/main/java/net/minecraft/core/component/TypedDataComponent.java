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
}
