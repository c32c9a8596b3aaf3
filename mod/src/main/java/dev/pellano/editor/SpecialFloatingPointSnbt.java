/*
 * Parses SNBT that may contain NaN or Infinity literals with an f or d suffix by swapping them for
 * finite placeholders and putting the real values back after parsing. scan tokenizes the input so
 * that quoted strings and compound keys are left alone. parse writes the input twice, each time
 * with a different set of placeholders, and parses both texts. restore then walks the two trees in
 * step. A number that differs between them is treated as a placeholder, and one that matches as an
 * ordinary literal. Any other disagreement raises an IllegalArgumentException.
 */
package dev.pellano.editor;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;

final class SpecialFloatingPointSnbt {
    /**
     * The groups are an optional sign, one of the two literals and a required type suffix; the
     * whole token must match, so NaN alone or 1.5f never qualifies.
     */
    private static final Pattern SPECIAL = Pattern.compile("([+-]?)(NaN|Infinity)([fFdD])");

    private SpecialFloatingPointSnbt() {
    }

    /**
     * When no token is special, the input goes straight to TagParser, so ordinary SNBT costs only
     * the scan.
     */
    static Tag parse(String input) throws CommandSyntaxException {
        List<Token> tokens = scan(input);
        if (tokens.stream().noneMatch(Token::special)) {
            return TagParser.create(NbtOps.INSTANCE).parseFully(input);
        }

        // Maps each pass-0 placeholder's bits to the pass-1 bits expected at the same token plus
        // the real value; only pass 0 fills these maps.
        Map<Integer, FloatReplacement> floats = new HashMap<>();
        Map<Long, DoubleReplacement> doubles = new HashMap<>();
        var parses = new java.util.ArrayList<Tag>(2);
        for (int pass = 0; pass < 2; pass++) {
            // Placeholders count down from the bit pattern of MAX_VALUE/2 on pass 0 and
            // MAX_VALUE/4 on pass 1, one step per token of that width. For example, three float
            // tokens get bits b, b-1, b-2 on pass 0 and c, c-1, c-2 on pass 1, so each token has
            // distinct finite values in the two passes.
            int nextFloatBits = Float.floatToRawIntBits(Float.MAX_VALUE / (pass == 0 ? 2.0F : 4.0F));
            long nextDoubleBits = Double.doubleToRawLongBits(Double.MAX_VALUE / (pass == 0 ? 2.0D : 4.0D));
            var replacement = new StringBuilder(input.length() + 32);
            int cursor = 0;
            for (Token token : tokens) {
                if (!token.special) {
                    continue;
                }
                // Copies the untouched text between the previous special token and this one.
                replacement.append(input, cursor, token.start);
                Matcher matcher = SPECIAL.matcher(token.text);
                // This always matches, because scan only marks tokens that SPECIAL fully matches,
                // so the groups are safe to read.
                matcher.matches();
                boolean isFloat = Character.toLowerCase(matcher.group(3).charAt(0)) == 'f';
                boolean negative = matcher.group(1).equals("-");
                boolean nan = matcher.group(2).equals("NaN");
                if (isFloat) {
                    float placeholder = Float.intBitsToFloat(nextFloatBits);
                    float value = nan ? Float.NaN : negative ? Float.NEGATIVE_INFINITY : Float.POSITIVE_INFINITY;
                    if (pass == 0) {
                        // floats.size() is the number of float tokens already recorded, so this
                        // yields the pass-1 bits of the same token; each key is new because
                        // nextFloatBits strictly decreases.
                        floats.put(nextFloatBits, new FloatReplacement(Float.floatToRawIntBits(Float.MAX_VALUE / 4.0F) - floats.size(), value));
                    }
                    nextFloatBits--;
                    // Float.toString gives text that parses back to the same float, and the f
                    // suffix keeps it a FloatTag so restore compares it as a float.
                    replacement.append(Float.toString(placeholder)).append('f');
                } else {
                    double placeholder = Double.longBitsToDouble(nextDoubleBits);
                    double value = nan ? Double.NaN : negative ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
                    if (pass == 0) {
                        doubles.put(
                                nextDoubleBits,
                                new DoubleReplacement(Double.doubleToRawLongBits(Double.MAX_VALUE / 4.0D) - doubles.size(), value)
                        );
                    }
                    nextDoubleBits--;
                    replacement.append(Double.toString(placeholder)).append('d');
                }
                cursor = token.end;
            }
            // Appends the text after the last special token.
            replacement.append(input, cursor, input.length());
            parses.add(TagParser.create(NbtOps.INSTANCE).parseFully(replacement.toString()));
        }
        return restore(parses.get(0), parses.get(1), floats, doubles);
    }

    /**
     * Returns primary with its placeholders replaced; compounds and lists are modified in place.
     * Equal bits mean a literal written in the input, since a placeholder differs between passes.
     * Differing bits must be a recorded pass-0 placeholder whose pass-1 twin matches checkBits,
     * otherwise the parse is rejected as ambiguous.
     */
    private static Tag restore(Tag primary, Tag check, Map<Integer, FloatReplacement> floats, Map<Long, DoubleReplacement> doubles) {
        if (primary instanceof FloatTag primaryFloat && check instanceof FloatTag checkFloat) {
            int primaryBits = Float.floatToRawIntBits(primaryFloat.value());
            int checkBits = Float.floatToRawIntBits(checkFloat.value());
            if (primaryBits == checkBits) {
                return primary;
            }
            FloatReplacement replacement = floats.get(primaryBits);
            if (replacement == null || checkBits != replacement.checkBits) {
                throw ambiguous();
            }
            return FloatTag.valueOf(replacement.value);
        }
        if (primary instanceof DoubleTag primaryDouble && check instanceof DoubleTag checkDouble) {
            long primaryBits = Double.doubleToRawLongBits(primaryDouble.value());
            long checkBits = Double.doubleToRawLongBits(checkDouble.value());
            if (primaryBits == checkBits) {
                return primary;
            }
            DoubleReplacement replacement = doubles.get(primaryBits);
            if (replacement == null || checkBits != replacement.checkBits) {
                throw ambiguous();
            }
            return DoubleTag.valueOf(replacement.value);
        }
        if (primary instanceof CompoundTag primaryCompound && check instanceof CompoundTag checkCompound) {
            if (!primaryCompound.keySet().equals(checkCompound.keySet())) {
                throw ambiguous();
            }
            // Iterates over a copy of the key set because put replaces entries of this same
            // compound during the loop.
            for (String key : java.util.List.copyOf(primaryCompound.keySet())) {
                primaryCompound.put(key, restore(primaryCompound.get(key), checkCompound.get(key), floats, doubles));
            }
        } else if (primary instanceof ListTag primaryList && check instanceof ListTag checkList) {
            if (primaryList.size() != checkList.size()) {
                throw ambiguous();
            }
            for (int i = 0; i < primaryList.size(); i++) {
                primaryList.set(i, restore(primaryList.get(i), checkList.get(i), floats, doubles));
            }
        } else if (!primary.equals(check)) {
            throw ambiguous();
        }
        return primary;
    }

    private static IllegalArgumentException ambiguous() {
        return new IllegalArgumentException(EditorI18n.tr("cadeditor.message.specialfloatingpointsnbt.97181ad227"));
    }

    private record FloatReplacement(int checkBits, float value) {
    }

    private record DoubleReplacement(long checkBits, double value) {
    }

    /**
     * Splits the input into runs of bare characters, skipping quoted strings and every other
     * character; each run records its span and whether it is special. A run counts as a value
     * unless the next non-whitespace character is a colon, so a compound key spelled NaNf stays
     * untouched.
     */
    private static java.util.List<Token> scan(String input) {
        var out = new java.util.ArrayList<Token>();
        int i = 0;
        while (i < input.length()) {
            char c = input.charAt(i);
            if (c == '\'' || c == '"') {
                char quote = c;
                i++;
                // A backslash consumes the following character, so an escaped quote does not end
                // the string; an unterminated string runs to the end of the input.
                while (i < input.length()) {
                    char q = input.charAt(i++);
                    if (q == '\\' && i < input.length()) {
                        i++;
                    } else if (q == quote) {
                        break;
                    }
                }
                continue;
            }
            if (!bare(c)) {
                i++;
                continue;
            }
            int start = i++;
            while (i < input.length() && bare(input.charAt(i))) {
                i++;
            }
            String token = input.substring(start, i);
            int next = i;
            while (next < input.length() && Character.isWhitespace(input.charAt(next))) {
                next++;
            }
            boolean valueToken = next >= input.length() || input.charAt(next) != ':';
            out.add(new Token(start, i, token, valueToken && SPECIAL.matcher(token).matches()));
        }
        return out;
    }

    private static boolean bare(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '+' || c == '-';
    }

    private record Token(int start, int end, String text, boolean special) {
    }
}
