/*
 * Manages timestamped JSON snapshots of one vault file in a sibling directory. The constructor
 * derives a sanitised base name and the directory. info parses a file name back into an Info
 * record, and list, newest, resolve and prune all rely on it to decide which files belong to this
 * vault. write stores a snapshot through a temporary file and an atomic rename, then calls prune
 * to enforce the count and byte limits while always keeping the new snapshot.
 */
package dev.pellano.editor.vault;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.pellano.editor.EditorI18n;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Filesystem policy for vault snapshot files. Backups are addressed by leaf
 * name only; names outside the backup directory are rejected.
 */
public final class VaultBackups {
    public static final int MAX_FILES = 20;
    public static final long MAX_BYTES = 256L * 1024 * 1024;
    public static final long DAY_MS = 24L * 60 * 60 * 1000;
    public static final Set<String> REASONS = Set.of("startup", "daily", "manual", "upgrade", "restore");

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");
    /**
     * Names take the form base-yyyyMMdd-HHmmss-SSS-reason.json, with an optional counter of one to
     * four digits before the reason.
     */
    private static final Pattern NAME = Pattern.compile("([a-z0-9_.]+)-(\\d{8}-\\d{6}-\\d{3})(?:-(\\d{1,4}))?-([a-z]+)\\.json");

    private final Path dir;
    private final String base;

    /**
     * Example: My Vault.JSON lowercases to my vault.json, loses the suffix to become my vault,
     * then becomes my_vault, giving the directory my_vault-backups beside the vault file.
     */
    public VaultBackups(Path vaultFile) {
        String file = vaultFile.getFileName().toString().toLowerCase(Locale.ROOT);
        String stem = file.endsWith(".json") ? file.substring(0, file.length() - 5) : file;
        this.base = stem.replaceAll("[^a-z0-9_.]", "_");
        this.dir = vaultFile.toAbsolutePath().resolveSibling(this.base + "-backups");
    }

    public Path directory() { return dir; }

    public record Info(String name, long time, String reason, long bytes) {
        JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("name", name);
            o.addProperty("time", time);
            o.addProperty("reason", reason);
            o.addProperty("bytes", bytes);
            return o;
        }
    }

    private Info info(Path file) {
        String name = file.getFileName().toString();
        Matcher m = NAME.matcher(name);
        // Files that don't match the pattern, belong to another base name, carry an unknown reason
        // or have an impossible timestamp return null and are not treated as backups.
        if (!m.matches() || !m.group(1).equals(base) || !REASONS.contains(m.group(4))) return null;
        long time;
        try {
            // The stamp is read in the system default zone, the same zone write uses to format it.
            time = LocalDateTime.parse(m.group(2), STAMP)
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (RuntimeException e) { return null; }
        long bytes;
        // An unreadable size is recorded as -1, which prune counts as zero bytes.
        try { bytes = Files.size(file); } catch (IOException e) { bytes = -1; }
        return new Info(name, time, m.group(4), bytes);
    }

    /** Newest snapshots first; only regular files with this vault's backup name pattern are listed. */
    public List<Info> list() throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        List<Info> out = new ArrayList<>();
        try (Stream<Path> files = Files.list(dir)) {
            files.filter(Files::isRegularFile).forEach(p -> { Info i = info(p); if (i != null) out.add(i); });
        }
        // Snapshots with the same millisecond are ordered by name, descending, so the listing
        // order is deterministic.
        out.sort(Comparator.comparingLong(Info::time).reversed().thenComparing(Info::name, Comparator.reverseOrder()));
        return out;
    }

    public JsonArray json() throws IOException {
        JsonArray a = new JsonArray();
        for (Info i : list()) a.add(i.json());
        return a;
    }

    /** Time of the newest snapshot, or Long.MIN_VALUE if there is none or the directory cannot be read. */
    public long newest() {
        try { List<Info> all = list(); return all.isEmpty() ? Long.MIN_VALUE : all.get(0).time(); }
        catch (IOException e) { return Long.MIN_VALUE; }
    }

    public Path resolve(String name) {
        Path candidate = dir.resolve(name).normalize();
        // The normalised path must sit directly inside the backup directory, so names such as
        // ../other.json or sub/x.json are rejected before any parsing.
        Info i = candidate.getParent() != null && candidate.getParent().equals(dir.normalize()) ? info(candidate) : null;
        if (i == null || !Files.isRegularFile(candidate))
            throw new VaultStore.Failure("NOT_FOUND", EditorI18n.tr("cadeditor.message.vaultbackups.backup_not_found"));
        return candidate;
    }

    /** Durably writes a complete snapshot, then prunes by count and byte limits. */
    public String write(byte[] data, long now, String reason) throws IOException {
        if (!REASONS.contains(reason)) throw new IllegalArgumentException(reason);
        Files.createDirectories(dir);
        // The temp file sits in the backup directory, so the atomic move stays inside it. Its name
        // doesn't match NAME, so list ignores it.
        Path tmp = Files.createTempFile(dir, "backup-", ".tmp");
        try {
            try (FileChannel file = FileChannel.open(tmp, StandardOpenOption.WRITE)) {
                ByteBuffer buffer = ByteBuffer.wrap(data);
                while (buffer.hasRemaining()) file.write(buffer);
                // Data and metadata are flushed before the rename, so the snapshot appears under
                // its final name only after its content has been forced to disk.
                file.force(true);
            }
            String stamp = LocalDateTime.ofInstant(Instant.ofEpochMilli(now),
                    ZoneId.systemDefault()).format(STAMP);
            Path target = dir.resolve(base + "-" + stamp + "-" + reason + ".json");
            int n = 2;
            // Snapshots sharing a millisecond and reason get counters 2, 3 and so on, up to 9999,
            // which fits the pattern's four-digit group.
            while (Files.exists(target) && n < 10_000) { target = dir.resolve(base + "-" + stamp + "-" + n + "-" + reason + ".json"); n++; }
            Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE);
            prune(target.getFileName().toString());
            return target.getFileName().toString();
        } finally {
            // After a successful move the temp path is gone, so this only removes what a failed
            // write leaves behind.
            Files.deleteIfExists(tmp);
        }
    }

    void prune(String keep) throws IOException {
        List<Info> all = list();
        long total = 0;
        int kept = 0;
        for (Info i : all) {
            boolean mine = i.name().equals(keep);
            // Walks newest first. The named snapshot is always kept and counted; others survive
            // while fewer than 20 are kept and their sizes still fit in 256 MiB. A deleted file
            // doesn't end the walk, so a smaller, older file can still be kept. Example: a new 300
            // MiB snapshot alone exceeds the budget, so every other backup is deleted.
            if (!mine && (kept >= MAX_FILES || total + Math.max(0, i.bytes()) > MAX_BYTES)) {
                Files.deleteIfExists(dir.resolve(i.name()));
                continue;
            }
            kept++;
            total += Math.max(0, i.bytes());
        }
    }
}
