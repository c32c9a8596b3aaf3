// Stand-in for Minecraft's class net.minecraft.nbt.TagParser, written for this project.
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandExceptionType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads SNBT text: {k:v,...}, [v,...], [B;...], [I;...], [L;...], quoted strings (single or double
 * quotes, with escapes), true/false (bytes), numbers with an optional b/s/L/f/d suffix (int without
 * suffix, double when written with '.' or an exponent) and unquoted words (strings).
 */
public final class TagParser<T> {
    private static final int MAX_DEPTH = 512;
    private static final CommandExceptionType SYNTAX_ERROR = new CommandExceptionType() {
    };
    /**
     * Unlike the game's SNBT grammar, this number form takes no 0x or 0b prefix, no underscores
     * between digits and no signed or unsigned marker before the type suffix. A word such as 0x1F
     * or 1_000 therefore fails the match in scalar and is read back as an unquoted string, not as
     * a number.
     */
    private static final Pattern NUMBER = Pattern.compile(
        "([+-]?)(\\d+)?(?:(\\.)(\\d*))?(?:[eE]([+-]?\\d+))?([bBsSlLfFdD]?)");

    /** A compound stored as one SNBT string; reading rejects text that is not exactly one compound. */
    public static final Codec<CompoundTag> FLATTENED_CODEC = Codec.STRING.comapFlatMap(text -> {
        try {
            return DataResult.success(parseCompoundFully(text));
        } catch (CommandSyntaxException e) {
            return DataResult.error(e::getMessage);
        }
    }, CompoundTag::toString);

    private final DynamicOps<T> ops;

    private TagParser(DynamicOps<T> ops) {
        this.ops = ops;
    }

    public static <T> TagParser<T> create(DynamicOps<T> ops) {
        return new TagParser<>(ops);
    }

    /** Parses the whole text as one value; anything but trailing whitespace after it is an error. */
    @SuppressWarnings("unchecked")
    public T parseFully(String text) throws CommandSyntaxException {
        Tag tag = new Reader(text).whole();
        return ops == NbtOps.INSTANCE ? (T) tag : NbtOps.INSTANCE.convertTo(ops, tag);
    }

    /** Parses the whole text, which must be one compound. */
    public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
        Reader reader = new Reader(text);
        reader.skipSpace();
        if (!reader.peek('{')) throw reader.error("Expected '{'");
        if (reader.whole() instanceof CompoundTag compound) return compound;
        throw reader.error("Expected a compound");
    }

    /** True when text can be written without quotes as a compound key. */
    static boolean isPlainWord(String text) {
        if (text.isEmpty()) return false;
        for (int i = 0; i < text.length(); i++) {
            if (!wordChar(text.charAt(i))) return false;
        }
        return true;
    }

    private static boolean wordChar(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z'
            || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private static final class Reader {
        private final String text;
        private int pos;
        private int depth;

        Reader(String text) {
            this.text = text;
        }

        Tag whole() throws CommandSyntaxException {
            skipSpace();
            Tag tag = value();
            skipSpace();
            if (pos < text.length()) throw error("Unexpected trailing data");
            return tag;
        }

        void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }

        boolean peek(char c) {
            return pos < text.length() && text.charAt(pos) == c;
        }

        void expect(char c) throws CommandSyntaxException {
            skipSpace();
            if (!peek(c)) throw error("Expected '" + c + "'");
            pos++;
        }

        Tag value() throws CommandSyntaxException {
            if (pos >= text.length()) throw error("Expected a value");
            char c = text.charAt(pos);
            if (c == '{') return nested(true);
            if (c == '[') return nested(false);
            if (c == '"' || c == '\'') return StringTag.valueOf(quoted());
            int start = pos;
            String word = word();
            if (word.isEmpty()) throw error("Expected a value");
            return scalar(word, start);
        }

        private Tag nested(boolean compound) throws CommandSyntaxException {
            if (++depth > MAX_DEPTH) throw error("Too deeply nested (over " + MAX_DEPTH + " levels)");
            Tag tag = compound ? compound() : list();
            depth--;
            return tag;
        }

        private CompoundTag compound() throws CommandSyntaxException {
            pos++;
            CompoundTag out = new CompoundTag();
            skipSpace();
            if (peek('}')) {
                pos++;
                return out;
            }
            while (true) {
                skipSpace();
                String key;
                if (peek('"') || peek('\'')) {
                    key = quoted();
                } else {
                    key = word();
                    if (key.isEmpty()) throw error("Expected a key");
                }
                expect(':');
                skipSpace();
                out.put(key, value());
                skipSpace();
                if (peek(',')) {
                    pos++;
                } else if (peek('}')) {
                    pos++;
                    return out;
                } else {
                    throw error("Expected ',' or '}'");
                }
            }
        }

        private Tag list() throws CommandSyntaxException {
            pos++;
            skipSpace();
            if (pos + 1 < text.length() && "BIL".indexOf(text.charAt(pos)) >= 0) {
                int mark = pos;
                char kind = text.charAt(pos++);
                skipSpace();
                if (peek(';')) {
                    pos++;
                    return array(kind);
                }
                pos = mark;
            }
            ListTag out = new ListTag();
            if (peek(']')) {
                pos++;
                return out;
            }
            while (true) {
                skipSpace();
                out.add(value());
                skipSpace();
                if (peek(',')) {
                    pos++;
                } else if (peek(']')) {
                    pos++;
                    return out;
                } else {
                    throw error("Expected ',' or ']'");
                }
            }
        }

        private Tag array(char kind) throws CommandSyntaxException {
            List<NumericTag> values = new ArrayList<>();
            skipSpace();
            if (peek(']')) {
                pos++;
            } else {
                while (true) {
                    skipSpace();
                    int start = pos;
                    if (!(value() instanceof NumericTag number) || number instanceof FloatTag || number instanceof DoubleTag) {
                        pos = start;
                        throw error("Expected a whole number in the [" + kind + ";] array");
                    }
                    boolean fits = switch (kind) {
                        case 'B' -> number instanceof ByteTag || number.longValue() == number.byteValue();
                        case 'I' -> !(number instanceof LongTag) || number.longValue() == number.intValue();
                        default -> true;
                    };
                    if (!fits) {
                        pos = start;
                        throw error("Value out of range for the [" + kind + ";] array");
                    }
                    values.add(number);
                    skipSpace();
                    if (peek(',')) {
                        pos++;
                    } else if (peek(']')) {
                        pos++;
                        break;
                    } else {
                        throw error("Expected ',' or ']'");
                    }
                }
            }
            int n = values.size();
            return switch (kind) {
                case 'B' -> {
                    byte[] a = new byte[n];
                    for (int i = 0; i < n; i++) a[i] = values.get(i).byteValue();
                    yield new ByteArrayTag(a);
                }
                case 'I' -> new IntArrayTag(values.stream().mapToInt(NumericTag::intValue).toArray());
                default -> new LongArrayTag(values.stream().mapToLong(NumericTag::longValue).toArray());
            };
        }

        private String word() {
            int start = pos;
            while (pos < text.length() && wordChar(text.charAt(pos))) pos++;
            return text.substring(start, pos);
        }

        private String quoted() throws CommandSyntaxException {
            char quote = text.charAt(pos++);
            StringBuilder out = new StringBuilder();
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == quote) return out.toString();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                if (pos >= text.length()) break;
                char e = text.charAt(pos++);
                switch (e) {
                    case '\\', '\'', '"' -> out.append(e);
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 's' -> out.append(' ');
                    case 'x' -> out.appendCodePoint(hex(2));
                    case 'u' -> out.appendCodePoint(hex(4));
                    case 'U' -> out.appendCodePoint(hex(8));
                    // Named escapes written as \N{...}, which the game's SNBT reader accepts, land
                    // in this branch and are rejected as invalid.
                    default -> {
                        pos -= 2;
                        throw error("Invalid escape sequence '\\" + e + "'");
                    }
                }
            }
            throw error("Unclosed quoted string");
        }

        private int hex(int digits) throws CommandSyntaxException {
            if (pos + digits > text.length()) throw error("Incomplete escape sequence");
            int value = 0;
            for (int i = 0; i < digits; i++) {
                int d = Character.digit(text.charAt(pos + i), 16);
                if (d < 0) throw error("Invalid hex digit in escape sequence");
                value = value * 16 + d;
            }
            if (!Character.isValidCodePoint(value)) throw error("Invalid code point in escape sequence");
            pos += digits;
            return value;
        }

        private Tag scalar(String word, int start) throws CommandSyntaxException {
            // Only true and false get a special meaning as words here. The game's SNBT also reads
            // calls such as bool(...) and uuid(...). In this stub, word stops at the '(', so text
            // like bool(1) gives the string bool and then fails on the '(' that follows.
            if (word.equals("true")) return ByteTag.ONE;
            if (word.equals("false")) return ByteTag.ZERO;
            Matcher m = NUMBER.matcher(word);
            if (!m.matches() || m.group(2) == null && (m.group(4) == null || m.group(4).isEmpty())) {
                return StringTag.valueOf(word);
            }
            boolean whole = m.group(3) == null && m.group(5) == null;
            char suffix = m.group(6).isEmpty() ? ' ' : Character.toLowerCase(m.group(6).charAt(0));
            try {
                switch (suffix) {
                    case 'f':
                        return FloatTag.valueOf(Float.parseFloat(word.substring(0, word.length() - 1)));
                    case 'd':
                        return DoubleTag.valueOf(Double.parseDouble(word.substring(0, word.length() - 1)));
                    case ' ':
                        return whole ? IntTag.valueOf(Integer.parseInt(word)) : DoubleTag.valueOf(Double.parseDouble(word));
                    default:
                        if (!whole) return StringTag.valueOf(word);
                        String digits = word.substring(0, word.length() - 1);
                        return switch (suffix) {
                            case 'b' -> ByteTag.valueOf(Byte.parseByte(digits));
                            case 's' -> ShortTag.valueOf(Short.parseShort(digits));
                            default -> LongTag.valueOf(Long.parseLong(digits));
                        };
                }
            } catch (NumberFormatException e) {
                pos = start;
                throw error("Number out of range: " + word);
            }
        }

        CommandSyntaxException error(String message) {
            return new CommandSyntaxException(SYNTAX_ERROR, new LiteralMessage(message), text, Math.min(pos, text.length()));
        }
    }
}
