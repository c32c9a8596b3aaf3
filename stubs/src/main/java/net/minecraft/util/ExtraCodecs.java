// Stand-in for Minecraft's class net.minecraft.util.ExtraCodecs, written for this project.
package net.minecraft.util;

import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;

/**
 * Codecs shared by many game values. Range checks are lambdas written in this class that capture
 * exactly their two bounds, low first (registry/ComponentSchema reads them back).
 */
public final class ExtraCodecs {
    public static final Codec<Integer> NON_NEGATIVE_INT = intRange(0, Integer.MAX_VALUE);
    public static final Codec<Integer> POSITIVE_INT = intRange(1, Integer.MAX_VALUE);
    public static final Codec<Long> NON_NEGATIVE_LONG = Codec.LONG.validate(longChecker(0L, Long.MAX_VALUE));
    public static final Codec<Float> NON_NEGATIVE_FLOAT = floatRange(0.0F, Float.MAX_VALUE);
    public static final Codec<Float> POSITIVE_FLOAT = Codec.FLOAT.validate(value -> value > 0.0F && value <= Float.MAX_VALUE
            ? DataResult.success(value) : DataResult.error(() -> "Value must be positive: " + value));
    /** 0-255, stored as a byte. */
    public static final Codec<Integer> UNSIGNED_BYTE = Codec.BYTE.flatComapMap(
            value -> Byte.toUnsignedInt(value),
            value -> value >= 0 && value <= 255 ? DataResult.success((byte) value.intValue())
                    : DataResult.error(() -> "Unsigned byte was outside range 0-255: " + value));
    public static final Codec<String> NON_EMPTY_STRING = Codec.STRING.validate(text -> text.isEmpty()
            ? DataResult.error(() -> "Expected non-empty string") : DataResult.success(text));
    public static final Codec<String> RESOURCE_PATH_CODEC = Codec.STRING.validate(path -> Identifier.isValidPath(path)
            ? DataResult.success(path) : DataResult.error(() -> "Invalid string to use as a resource path element: " + path));
    /** Player names: 0-16 characters, and StringUtil.isValidPlayerName. */
    public static final Codec<String> PLAYER_NAME = Codec.string(0, 16).validate(name -> StringUtil.isValidPlayerName(name)
            ? DataResult.success(name) : DataResult.error(() -> "Player name contained disallowed characters: '" + name + "'"));
    /** 0xRRGGBB, or a list of three floats 0-1. */
    public static final Codec<Integer> RGB_COLOR_CODEC = Codec.withAlternative(Codec.INT, floatChannels(3), ExtraCodecs::packRgb);
    /** 0xAARRGGBB, or a list of four floats 0-1 (red, green, blue, alpha). */
    public static final Codec<Integer> ARGB_COLOR_CODEC = Codec.withAlternative(Codec.INT, floatChannels(4), ExtraCodecs::packArgb);
    /** Profile properties: an object of name to values, or a list of {name, value, signature?}. */
    public static final Codec<List<Property>> PROPERTY_MAP = Codec.either(
            Codec.unboundedMap(Codec.STRING, Codec.STRING.listOf()).validate(ExtraCodecs::checkPropertyCount),
            Property.CODEC.listOf()).xmap(
                    either -> either.map(ExtraCodecs::propertiesFromMap, Function.identity()),
                    com.mojang.datafixers.util.Either::right);
    /** A stored player profile: id, name and properties (properties are read and dropped). */
    public static final MapCodec<GameProfile> STORED_GAME_PROFILE = RecordCodecBuilder.mapCodec(instance -> instance.group(
            UUIDUtil.AUTHLIB_CODEC.fieldOf("id").forGetter(GameProfile::id),
            PLAYER_NAME.fieldOf("name").forGetter(GameProfile::name),
            PROPERTY_MAP.optionalFieldOf("properties", List.of()).forGetter(profile -> List.of()))
            .apply(instance, (id, name, properties) -> new GameProfile(id, name)));
    public static final Codec<GameProfile> GAME_PROFILE = STORED_GAME_PROFILE.codec();

    private ExtraCodecs() {
    }

    /** One signed profile property. */
    public record Property(String name, String value, Optional<String> signature) {
        public static final Codec<Property> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("name").forGetter(Property::name),
                Codec.STRING.fieldOf("value").forGetter(Property::value),
                Codec.STRING.optionalFieldOf("signature").forGetter(Property::signature)).apply(instance, Property::new));
    }

    public static Codec<Integer> intRange(int min, int max) {
        return Codec.INT.validate(intChecker(min, max));
    }

    public static Codec<Float> floatRange(float min, float max) {
        return Codec.FLOAT.validate(floatChecker(min, max));
    }

    public static Codec<String> sizeLimitedString(int max) {
        return Codec.string(0, max);
    }

    public static <T> Codec<List<T>> nonEmptyList(Codec<List<T>> codec) {
        return codec.validate(list -> list.isEmpty() ? DataResult.error(() -> "List must have contents") : DataResult.success(list));
    }

    public static <T> Codec<T> validate(Codec<T> codec, Function<T, DataResult<T>> checker) {
        return codec.validate(checker);
    }

    private static Function<Integer, DataResult<Integer>> intChecker(int min, int max) {
        return value -> value >= min && value <= max ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]", value);
    }

    private static Function<Long, DataResult<Long>> longChecker(long min, long max) {
        return value -> value >= min && value <= max ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]", value);
    }

    private static Function<Float, DataResult<Float>> floatChecker(float min, float max) {
        return value -> value >= min && value <= max ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]", value);
    }

    private static Codec<List<Float>> floatChannels(int count) {
        return Codec.FLOAT.listOf().validate(list -> list.size() == count
                ? DataResult.success(list) : DataResult.error(() -> "Expected " + count + " color channels, got " + list.size()));
    }

    private static int channel(float value) {
        return Math.round(Math.max(0.0F, Math.min(1.0F, value)) * 255.0F);
    }

    private static int packRgb(List<Float> rgb) {
        return channel(rgb.get(0)) << 16 | channel(rgb.get(1)) << 8 | channel(rgb.get(2));
    }

    private static int packArgb(List<Float> rgba) {
        return channel(rgba.get(3)) << 24 | packRgb(rgba);
    }

    private static DataResult<Map<String, List<String>>> checkPropertyCount(Map<String, List<String>> map) {
        return map.size() <= 16 ? DataResult.success(map) : DataResult.error(() -> "Too many profile properties: " + map.size() + " > 16");
    }

    /**
     * Gives a plain list of properties in the map's order, unlike Minecraft, whose codec yields
     * authlib's PropertyMap.
     */
    private static List<Property> propertiesFromMap(Map<String, List<String>> map) {
        List<Property> out = new ArrayList<>();
        new LinkedHashMap<>(map).forEach((name, values) -> values.forEach(value -> out.add(new Property(name, value, Optional.empty()))));
        return out;
    }
}
