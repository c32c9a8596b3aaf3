// Stand-in for Minecraft's class net.minecraft.core.UUIDUtil, written for this project.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

/** Codecs for UUIDs: as four ints, as text, or either. */
public final class UUIDUtil {
    public static final Codec<UUID> CODEC = Codec.INT_STREAM.comapFlatMap(
            stream -> fromIntArray(stream.toArray()), uuid -> IntStream.of(uuidToIntArray(uuid)));
    public static final Codec<UUID> STRING_CODEC = Codec.STRING.comapFlatMap(UUIDUtil::parseText, UUID::toString);
    public static final Codec<UUID> AUTHLIB_CODEC = Codec.withAlternative(Codec.STRING.comapFlatMap(UUIDUtil::parseAuthlib, UUIDUtil::withoutDashes), CODEC);
    public static final Codec<UUID> LENIENT_CODEC = Codec.withAlternative(CODEC, STRING_CODEC);
    public static final Codec<Set<UUID>> CODEC_SET = CODEC.listOf().xmap(LinkedHashSet::new, set -> java.util.List.copyOf(set));
    /**
     * Both set codecs decode to a LinkedHashSet here; in Minecraft CODEC_SET decodes to a HashSet,
     * so only CODEC_LINKED_SET keeps list order.
     */
    public static final Codec<Set<UUID>> CODEC_LINKED_SET = CODEC_SET;

    private UUIDUtil() {
    }

    public static int[] uuidToIntArray(UUID uuid) {
        long most = uuid.getMostSignificantBits(), least = uuid.getLeastSignificantBits();
        return new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }

    public static UUID uuidFromIntArray(int[] ints) {
        return new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL);
    }

    private static DataResult<UUID> fromIntArray(int[] ints) {
        if (ints.length != 4) return DataResult.error(() -> "Could not read UUID. Expected int-array of length 4, got " + ints.length + ".");
        return DataResult.success(uuidFromIntArray(ints));
    }

    private static DataResult<UUID> parseText(String text) {
        try {
            if (text.length() != 36) throw new IllegalArgumentException("length");
            return DataResult.success(UUID.fromString(text));
        } catch (IllegalArgumentException e) {
            return DataResult.error(() -> "Invalid UUID " + text + ": " + e.getMessage());
        }
    }

    private static DataResult<UUID> parseAuthlib(String text) {
        if (text.length() == 32) {
            text = text.substring(0, 8) + "-" + text.substring(8, 12) + "-" + text.substring(12, 16) + "-" + text.substring(16, 20) + "-" + text.substring(20);
        }
        return parseText(text);
    }

    private static String withoutDashes(UUID uuid) {
        return uuid.toString().replace("-", "");
    }

    public static UUID createOfflinePlayerUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
