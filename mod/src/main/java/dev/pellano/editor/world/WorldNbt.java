/*
 * Parses SNBT text into tags within size and nesting limits, fingerprints compound tags with
 * SHA-256, and checks proposed edits against a baseline. parse and parseValue bound the text
 * length and the nesting depth. revision passes the tag through BlockVolatile.stable, then
 * EntityVolatile.stable, then a length-prefixed canonical walk, so key insertion order does not
 * change the hash. requireRevision compares a stored hash with the current tag's, protect rejects
 * changes to identity and position keys, and requireEditedFieldsRetained checks that every edited
 * key survives into the prepared tag.
 */
package dev.pellano.editor.world;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.pellano.editor.EditorSessions;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;

import static dev.pellano.editor.EditorI18n.tr;

public final class WorldNbt {
    /**
     * Limit on SNBT input measured with String.length, checked before parsing: 1,048,576 chars,
     * which is 1024 × 1024.
     */
    public static final int MAX_SNBT = 1_048_576;

    private WorldNbt() {
    }

    /**
     * Only a compound is accepted at the top level, so a valid list or scalar such as 5b is parsed
     * and then rejected.
     */
    public static CompoundTag parse(String text) {
        Tag tag = parseValue(text);
        if (tag instanceof CompoundTag compound) return compound;
        throw new EditorSessions.Failure("invalid_nbt", tr("cadeditor.message.worldnbt.ff3135c963"));
    }

    public static Tag parseValue(String text) {
        if (text.length() > MAX_SNBT) EditorSessions.fail("payload_too_large", tr("cadeditor.message.worldnbt.7168d25bff"));
        try {
            Tag tag = TagParser.create(NbtOps.INSTANCE).parseFully(text);
            checkDepth(tag, 0);
            return tag;
        } catch (CommandSyntaxException exception) {
            EditorSessions.fail("invalid_nbt", tr("cadeditor.message.worldnbt.701a40ffe2", exception.getMessage()));
            // Makes the catch block end by throwing, so no path leaves the method without a tag.
            throw new EditorSessions.Failure("invalid_nbt", tr("cadeditor.message.worldnbt.8cc394bbac"));
        }
    }

    /**
     * Recurses into compounds and lists, with the root at depth 0. A depth above 32 triggers the
     * failure, so depths 0 through 32 pass. Scalars end the recursion.
     */
    private static void checkDepth(Tag tag, int depth) {
        if (depth > 32) EditorSessions.fail("invalid_nbt", tr("cadeditor.message.worldnbt.e678ecdbbd"));
        if (tag instanceof CompoundTag c) {
            for (String key : c.keySet()) checkDepth(c.get(key), depth + 1);
        } else if (tag instanceof ListTag l) {
            for (Tag child : l) checkDepth(child, depth + 1);
        }
    }

    /**
     * Returns 64 lowercase hex chars. Two tags with the same content but different key insertion
     * order give the same value.
     */
    public static String revision(CompoundTag tag) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            canonical(EntityVolatile.stable(BlockVolatile.stable(tag)), digest);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is treated as unreachable.
            throw new AssertionError(e);
        }
    }

    /**
     * Each tag contributes its type id, then its contents, then a ';' terminator. Compound keys go
     * through a TreeSet in natural String order, so insertion order is ignored. List order is
     * kept. Scalars contribute their toString form.
     */
    private static void canonical(Tag tag, MessageDigest digest) {
        part(digest, Byte.toString(tag.getId()));
        if (tag instanceof CompoundTag c) {
            for (String key : new TreeSet<>(c.keySet())) {
                part(digest, key);
                canonical(c.get(key), digest);
            }
        } else if (tag instanceof ListTag l) {
            for (Tag child : l) canonical(child, digest);
        } else {
            part(digest, tag.toString());
        }
        part(digest, ";");
    }

    /**
     * Prefixes each chunk with its 4-byte big-endian UTF-8 length, so chunk boundaries stay
     * distinct: "ab" then "c" feeds 00000002 ab 00000001 c, which differs from "a" then "bc".
     */
    private static void part(MessageDigest digest, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
        digest.update(bytes);
    }

    /**
     * A key absent from both tags counts as equal, since Objects.equals(null, null) is true.
     * Adding, removing or changing a listed key fails. Entities guard identity, position, vehicle,
     * leash and anchor keys; block entities guard id, coordinates and keepPacked.
     */
    public static void protect(CompoundTag before, CompoundTag after, boolean entity) {
        Set<String> keys = entity
                ? Set.of("id", "UUID", "Pos", "Rotation", "Dimension", "Passengers", "RootVehicle", "Leash", "leash", "PortalCooldown",
                        "TileX", "TileY", "TileZ", "block_pos", "Facing", "facing", "SleepingX", "SleepingY", "SleepingZ")
                : Set.of("id", "x", "y", "z", "keepPacked");
        for (String key : keys) {
            if (!Objects.equals(before.get(key), after.get(key))) {
                EditorSessions.fail("protected_field", tr("cadeditor.message.worldnbt.a7415b6070", key));
            }
        }
    }

    public static void requireRevision(String baseline, CompoundTag current) {
        // A null baseline always fails, so callers must have taken a revision first.
        if (baseline == null || !baseline.equals(revision(current))) {
            EditorSessions.fail("target_changed", tr("cadeditor.message.worldnbt.9adf3a212c"));
        }
    }

    public static void requireEditedFieldsRetained(CompoundTag before, CompoundTag requested, CompoundTag prepared) {
        // The key set is the union of before and requested, so keys the request removes are
        // checked too: for these requested.get is null, and prepared must also lack them.
        HashSet<String> keys = new HashSet<>(requested.keySet());
        keys.addAll(before.keySet());
        for (String key : keys) {
            // Keys the request left unchanged pass without looking at prepared.
            if (Objects.equals(before.get(key), requested.get(key)) || editedFieldRetained(
                    key,
                    requested.get(key),
                    prepared.get(key))) continue;
            // Entity attributes may come back in another order and are still accepted if the same
            // rows appear, matched by id.
            if (key.equals("attributes")
                    && EntityVolatile.entity(requested)
                    && attributeOrderRetained(requested.get(key), prepared.get(key))) continue;
            EditorSessions.fail("invalid_nbt", tr("cadeditor.message.worldnbt.11f68b8904", key));
        }
    }

    /**
     * Requested rows must have unique non-empty ids. Each prepared row must equal the requested
     * row with its id and removes that row from the map. Example: requested [A, B] with prepared
     * [B, A] passes, but prepared [A, A] fails at the second A because that row was already
     * removed.
     */
    private static boolean attributeOrderRetained(Tag requested, Tag prepared) {
        if (!(requested instanceof ListTag left)
                || !(prepared instanceof ListTag right)
                || left.size() != right.size()) return false;
        HashMap<String, CompoundTag> rows = new HashMap<>();
        for (Tag raw : left) {
            if (!(raw instanceof CompoundTag row)) return false;
            String id = row.getString("id").orElse("");
            if (id.isEmpty() || rows.putIfAbsent(id, row) != null) return false;
        }
        for (Tag raw : right) {
            if (!(raw instanceof CompoundTag row)) return false;
            String id = row.getString("id").orElse("");
            if (!row.equals(rows.remove(id))) return false;
        }
        return rows.isEmpty();
    }

    /**
     * Exact equality is enough for any key. Only active_effects may instead pass through
     * EffectNbt.retained.
     */
    static boolean editedFieldRetained(String key, Tag requested, Tag prepared) {
        return Objects.equals(requested, prepared)
                || key.equals("active_effects") && EffectNbt.retained(requested, prepared);
    }
}
