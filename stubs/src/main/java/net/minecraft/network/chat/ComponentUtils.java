// Stand-in for Minecraft's class net.minecraft.network.chat.ComponentUtils, written for this project.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.Collection;
import java.util.function.Function;

/** Helpers for building text. */
public final class ComponentUtils {
    private ComponentUtils() {
    }

    /** A brigadier message as text: itself when it is a Component, else its string. */
    public static Component fromMessage(Message message) {
        return message instanceof Component component ? component : Component.literal(message.getString());
    }

    public static MutableComponent wrapInSquareBrackets(Component text) {
        return Component.literal("[").append(text).append("]");
    }

    public static <T> Component formatList(Collection<? extends T> values, Function<T, Component> format) {
        MutableComponent out = Component.empty();
        boolean first = true;
        for (T value : values) {
            if (!first) out.append(", ");
            out.append(format.apply(value));
            first = false;
        }
        return out;
    }
}
