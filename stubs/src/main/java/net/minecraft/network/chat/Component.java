// Stand-in for Minecraft's interface net.minecraft.network.chat.Component, written for this project.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/** A tree of styled text: own contents, a style, and siblings shown after it. */
public interface Component extends Message {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    /** The whole text, without styles. */
    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(getContents().text());
        for (Component sibling : getSiblings()) out.append(sibling.getString());
        return out.toString();
    }

    default String getString(int maxLength) {
        String text = getString();
        return text.length() <= maxLength ? text : text.substring(0, maxLength);
    }

    /** A copy of this node only (contents and style), without siblings. */
    default MutableComponent plainCopy() {
        return MutableComponent.create(getContents()).setStyle(getStyle());
    }

    /** A copy of the node and its list of siblings. */
    default MutableComponent copy() {
        MutableComponent copy = plainCopy();
        for (Component sibling : getSiblings()) copy.append(sibling);
        return copy;
    }

    /** The text as code points with their resolved styles, in order. */
    default FormattedCharSequence getVisualOrderText() {
        return sink -> visitStyled(this, Style.EMPTY, sink, new int[1]);
    }

    private static boolean visitStyled(Component component, Style parent, net.minecraft.util.FormattedCharSink sink, int[] index) {
        Style style = component.getStyle().applyTo(parent);
        String text = component.getContents().text();
        for (int i = 0; i < text.length(); ) {
            int codepoint = text.codePointAt(i);
            if (!sink.accept(index[0]++, style, codepoint)) return false;
            i += Character.charCount(codepoint);
        }
        for (Component sibling : component.getSiblings()) if (!visitStyled(sibling, style, sink, index)) return false;
        return true;
    }

    /** The nodes of this tree in order: this one, then each sibling's tree. */
    default List<Component> toFlatList() {
        List<Component> out = new ArrayList<>();
        out.add(this);
        for (Component sibling : getSiblings()) out.addAll(sibling.toFlatList());
        return out;
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(PlainTextContents.create(text));
    }

    static MutableComponent nullToEmpty(String text) {
        return text != null ? literal(text) : empty();
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, TranslatableContents.NO_ARGS));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, TranslatableContents.NO_ARGS));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }

    static MutableComponent keybind(String name) {
        return MutableComponent.create(new KeybindContents(name));
    }
}
