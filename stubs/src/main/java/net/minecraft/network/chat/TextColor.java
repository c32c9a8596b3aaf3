// Stand-in for Minecraft's class net.minecraft.network.chat.TextColor, written for this project.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Locale;
import net.minecraft.ChatFormatting;

/** A text colour: 0xRRGGBB, remembered by name when it is one of the sixteen named colours. */
public final class TextColor {
    public static final Codec<TextColor> CODEC = Codec.STRING.comapFlatMap(TextColor::parseColor, TextColor::serialize);

    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb, null);
    }

    public static TextColor fromLegacyFormat(ChatFormatting format) {
        return format.isColor() ? new TextColor(format.getColor(), format.getName()) : null;
    }

    /** "#RRGGBB" or a colour name such as "red". */
    public static DataResult<TextColor> parseColor(String text) {
        if (text.startsWith("#")) {
            try {
                // Only the exact form #RRGGBB passes here, so "#FFF" is rejected. Minecraft's
                // class accepts any hex number up to 0xFFFFFF after the '#', and would read "#FFF"
                // as 0x000FFF.
                if (text.length() != 7) throw new NumberFormatException("length");
                return DataResult.success(fromRgb(Integer.parseInt(text.substring(1), 16)));
            } catch (NumberFormatException e) {
                return DataResult.error(() -> "Invalid color value: " + text);
            }
        }
        ChatFormatting format = ChatFormatting.getByName(text);
        if (format == null || !format.isColor()) return DataResult.error(() -> "Invalid color name: " + text);
        return DataResult.success(fromLegacyFormat(format));
    }

    public int getValue() {
        return value;
    }

    public String formatValue() {
        return String.format(Locale.ROOT, "#%06X", value);
    }

    public String serialize() {
        return name != null ? name : formatValue();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof TextColor color && value == color.value;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(value);
    }

    @Override
    public String toString() {
        return serialize();
    }
}
