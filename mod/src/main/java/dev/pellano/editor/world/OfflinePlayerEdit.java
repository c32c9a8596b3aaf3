/*
 * Reads an offline player's save file from the world's player data folder, upgrades it to the
 * current data version, and writes an edited copy back with rolling backups. read returns a
 * Snapshot holding a hash of the exact file bytes, the upgraded data, a sorted editable subset and
 * a summary. prepare checks an SNBT patch against that Snapshot and returns a Runnable that calls
 * replace. replace stages the new file, backs up the old one and moves the new one into place,
 * re-checking at each stage that the file still matches the Snapshot's hash. read, readFull,
 * prepare and replace all call guard first.
 */
package dev.pellano.editor.world;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorSessions;
import dev.pellano.editor.StackCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

import org.slf4j.LoggerFactory;

public final class OfflinePlayerEdit {
    /**
     * Number of newest backups kept per player; replace deletes older ones after a successful
     * write.
     */
    public static final int RETENTION = 5;
    /**
     * 8 << 20 = 8,388,608 bytes. This caps both the file size on disk and the NBT accounting
     * budget while parsing.
     */
    private static final long MAX_BYTES = 8L << 20;
    /**
     * The only top-level keys a client may edit; every other key is carried over unchanged from
     * the file data.
     */
    private static final Set<String> FIELDS = Set.of("Inventory", "EnderItems", "SelectedItemSlot", "Health", "foodLevel", "foodSaturationLevel", "XpLevel", "XpP", "XpTotal");

    private OfflinePlayerEdit() {
    }

    /**
     * fingerprint is the hash of the raw file bytes as read, data is the full upgraded compound,
     * and editable holds only the FIELDS keys taken from the round-tripped form.
     */
    public record Snapshot(java.nio.file.Path path, String fingerprint, CompoundTag data, CompoundTag editable, JsonObject summary) {
        /**
         * Builds the client payload: editable as SNBT text plus a deep copy of summary, so callers
         * cannot mutate the Snapshot's own JSON.
         */
        public JsonObject value() {
            JsonObject value = new JsonObject();
            value.addProperty("snbt", editable.toString());
            value.add("summary", summary.deepCopy());
            return value;
        }
    }

    /**
     * Rejects a call made off the server thread, a call for a player who is currently online, and
     * a call for the host's own profile on a singleplayer server.
     */
    static void guard(MinecraftServer server, UUID identity) {
        if (!server.isSameThread()) {
            PlayerExtendedEditor.fail("invalid_request", EditorI18n.tr("cadeditor.message.offlineplayeredit.ae7ba8e185"));
        }
        if (server.getPlayerList().getPlayer(identity) != null) {
            PlayerExtendedEditor.fail("player_online", EditorI18n.tr("cadeditor.message.offlineplayeredit.3e733344c4"));
        }
        var owner = server.getSingleplayerProfile();
        // The host check applies only when all three hold: the server is singleplayer, a host
        // profile exists, and its id equals the target UUID.
        if (server.isSingleplayer() && owner != null && owner.id().equals(identity)) {
            PlayerExtendedEditor.fail("offline_owner_unsupported", EditorI18n.tr("cadeditor.message.offlineplayeredit.1db2f79900"));
        }
    }

    public static Snapshot read(MinecraftServer server, UUID identity) {
        guard(server, identity);
        // The file name is built from the UUID's canonical string, so the path cannot leave the
        // normalized player data folder.
        java.nio.file.Path root = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).toAbsolutePath().normalize();
        java.nio.file.Path path = root.resolve(identity + ".dat");
        try {
            // With NOFOLLOW_LINKS a symbolic link does not count as a regular file, so a linked
            // save is reported as missing.
            if (!Files.isRegularFile(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                PlayerExtendedEditor.fail("offline_missing", EditorI18n.tr("cadeditor.message.offlineplayeredit.9f7c96042f"));
            }
            // The bytes are read once and then both parsed and hashed, so the fingerprint
            // describes exactly the data that was loaded.
            byte[] bytes = bytes(path);
            CompoundTag raw = NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.create(MAX_BYTES));
            // Data from a newer game version is refused because the fixer only upgrades. A missing
            // DataVersion yields -1, which passes this check.
            if (raw.getIntOr("DataVersion", -1) > SharedConstants.getCurrentVersion().dataVersion().version()) {
                PlayerExtendedEditor.fail("invalid_nbt", EditorI18n.tr("cadeditor.message.offlineplayeredit.eb7711e46e"));
            }
            CompoundTag data = DataFixTypes.PLAYER.updateToCurrentVersion(server.getFixerUpper(), raw, raw.getIntOr("DataVersion", -1));
            // Loads the data into a temporary Player and saves it again, so the editable values
            // are the game's canonical form with defaults filled in.
            CompoundTag nativeData = roundTrip(server, identity, data);
            CompoundTag editable = new CompoundTag();
            // Sorting the keys makes the insertion order fixed rather than depending on Set.of's
            // unspecified iteration order.
            for (String key : new TreeSet<>(FIELDS)) {
                // Fields missing after the round trip are left out, and prepare later demands this
                // exact key set.
                if (nativeData.contains(key)) {
                    editable.put(key, nativeData.get(key).copy());
                }
            }
            // 1,048,576 characters is 1 MiB of SNBT text.
            if (editable.toString().length() > 1_048_576) {
                PlayerExtendedEditor.fail("payload_too_large", EditorI18n.tr("cadeditor.message.offlineplayeredit.afb27aa384"));
            }
            // The summary is built from the upgraded file data rather than from the round-tripped
            // copy.
            JsonObject summary = PlayerProfiles.loaded(server, data, player -> PlayerProfiles.summary(player, PlayerProfiles.name(server, identity)));
            return new Snapshot(path, PlayerExtendedEditor.hash(bytes), data, editable, summary);
        } catch (IOException e) {
            throw io(e);
        }
    }

    /**
     * Performs the same path, size and version checks as read but skips the round trip and returns
     * an empty editable tag and an empty summary.
     */
    static Snapshot readFull(MinecraftServer server, UUID identity) {
        guard(server, identity);
        java.nio.file.Path path = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).toAbsolutePath().normalize().resolve(identity + ".dat");
        try {
            if (!Files.isRegularFile(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                PlayerExtendedEditor.fail("offline_missing", EditorI18n.tr("cadeditor.message.offlineplayeredit.9f7c96042f"));
            }
            byte[] bytes = bytes(path);
            CompoundTag raw = NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.create(MAX_BYTES));
            if (raw.getIntOr("DataVersion", -1) > SharedConstants.getCurrentVersion().dataVersion().version()) {
                PlayerExtendedEditor.fail("invalid_nbt", EditorI18n.tr("cadeditor.message.offlineplayeredit.eb7711e46e"));
            }
            CompoundTag data = DataFixTypes.PLAYER.updateToCurrentVersion(server.getFixerUpper(), raw, raw.getIntOr("DataVersion", -1));
            return new Snapshot(path, PlayerExtendedEditor.hash(bytes), data, new CompoundTag(), new JsonObject());
        } catch (IOException e) {
            throw io(e);
        }
    }

    /**
     * Checks twice. The size is checked before opening, and at most MAX_BYTES + 1 bytes are read
     * so that a file that grew in between is still caught. For example, 8,388,609 bytes read is
     * over the limit.
     */
    private static byte[] bytes(java.nio.file.Path path) throws IOException {
        if (Files.size(path) > MAX_BYTES) {
            PlayerExtendedEditor.fail("payload_too_large", EditorI18n.tr("cadeditor.message.offlineplayeredit.d8991c4cbc"));
        }
        try (java.io.InputStream input = Files.newInputStream(path)) {
            byte[] bytes = input.readNBytes((int) MAX_BYTES + 1);
            if (bytes.length > MAX_BYTES) {
                PlayerExtendedEditor.fail("payload_too_large", EditorI18n.tr("cadeditor.message.offlineplayeredit.d8991c4cbc"));
            }
            return bytes;
        }
    }

    /**
     * Returns only the upgraded compound, with the same missing-file, size and version checks as
     * read.
     */
    static CompoundTag readData(MinecraftServer server, UUID identity) {
        java.nio.file.Path path = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(identity + ".dat");
        try {
            if (!Files.isRegularFile(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                PlayerExtendedEditor.fail("offline_missing", EditorI18n.tr("cadeditor.message.offlineplayeredit.9f7c96042f"));
            }
            CompoundTag raw = NbtIo.readCompressed(new ByteArrayInputStream(bytes(path)), NbtAccounter.create(MAX_BYTES));
            if (raw.getIntOr("DataVersion", -1) > SharedConstants.getCurrentVersion().dataVersion().version()) {
                PlayerExtendedEditor.fail("invalid_nbt", EditorI18n.tr("cadeditor.message.offlineplayeredit.aaa4df2534"));
            }
            return DataFixTypes.PLAYER.updateToCurrentVersion(server.getFixerUpper(), raw, raw.getIntOr("DataVersion", -1));
        } catch (IOException e) {
            throw io(e);
        }
    }

    private static CompoundTag roundTrip(MinecraftServer server, UUID identity, CompoundTag data) {
        // The profile carries the target UUID, and the game mode is fixed at survival.
        Player player = new Player(server.overworld(), new GameProfile(identity, "OfflineEditor")) {
            @Override
            public GameType gameMode() {
                return GameType.SURVIVAL;
            }
        };
        // Any problem recorded during load or save fails the edit, even if no exception is thrown.
        ProblemReporter.Collector problems = new ProblemReporter.Collector();
        try {
            player.load(TagValueInput.create(problems, server.registryAccess(), data));
            TagValueOutput output = TagValueOutput.createWithContext(problems, server.registryAccess());
            player.saveWithoutId(output);
            if (!problems.isEmpty()) {
                PlayerExtendedEditor.fail("invalid_nbt", EditorI18n.tr("cadeditor.message.offlineplayeredit.00aef8c274", problems.getReport()));
            }
            return output.buildResult();
        } catch (EditorSessions.Failure error) {
            throw error;
        } catch (RuntimeException e) {
            throw new EditorSessions.Failure("invalid_nbt", EditorI18n.tr("cadeditor.message.offlineplayeredit.16c36a9f94", e.getMessage()));
        }
    }

    /**
     * All validation happens now. The returned Runnable only performs the write, and replace still
     * refuses it if the file has changed since the Snapshot was taken.
     */
    public static Runnable prepare(MinecraftServer server, UUID identity, Snapshot baseline, JsonElement patch) {
        guard(server, identity);
        JsonObject object = patch.getAsJsonObject();
        PlayerExtendedEditor.keys(object, Set.of("snbt"));
        CompoundTag requested = WorldNbt.parse(StackCodec.string(object, "snbt"));
        // The key sets must match exactly. Sending only Health when the Snapshot exposed nine keys
        // fails, and so does adding a key outside that set.
        if (!requested.keySet().equals(baseline.editable.keySet())) {
            PlayerExtendedEditor.fail("protected_field", EditorI18n.tr("cadeditor.message.offlineplayeredit.43b43b733e"));
        }
        // Starts from the full file data and overwrites only the editable keys whose value
        // changed, so untouched fields keep their file form.
        CompoundTag desired = baseline.data.copy();
        for (String key : requested.keySet()) {
            if (!Objects.equals(requested.get(key), baseline.editable.get(key))) {
                desired.put(key, requested.get(key).copy());
            }
        }
        // The candidate must survive a load/save cycle, and the edited fields are then checked
        // against the round-tripped output.
        CompoundTag loaded = roundTrip(server, identity, desired);
        WorldNbt.requireEditedFieldsRetained(baseline.editable, requested, loaded);
        checkRanges(requested);
        // Stamps the current version because data was already upgraded by read.
        desired.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        return () -> replace(server, identity, baseline, desired);
    }

    /**
     * A value of the wrong type reads as NaN or -1 and so fails. For example, Health -1.0 fails,
     * and XpP must lie in [0, 1), so 1.0 fails.
     */
    private static void checkRanges(CompoundTag data) {
        for (String key : List.of("Health", "foodSaturationLevel", "XpP")) {
            if (data.contains(key)) {
                double value = data.getDouble(key).orElse(Double.NaN);
                if (!Double.isFinite(value) || value < 0 || key.equals("XpP") && value >= 1) {
                    PlayerExtendedEditor.fail("invalid_nbt", EditorI18n.tr("cadeditor.message.offlineplayeredit.12040f7657", key));
                }
            }
        }
        for (String key : List.of("XpLevel", "XpTotal", "foodLevel", "SelectedItemSlot")) {
            if (data.contains(key)) {
                int value = data.getInt(key).orElse(-1);
                // foodLevel is limited to 0..20, SelectedItemSlot to 0..selection size - 1,
                // XpLevel to 0..1,000,000, and XpTotal to any non-negative int.
                int maximum = key.equals("foodLevel") ? 20 : key.equals("SelectedItemSlot") ? Inventory.getSelectionSize() - 1 : key.equals("XpLevel") ? 1_000_000 : Integer.MAX_VALUE;
                if (value < 0 || value > maximum) {
                    PlayerExtendedEditor.fail("invalid_nbt", EditorI18n.tr("cadeditor.message.offlineplayeredit.dad54b56f0", key));
                }
            }
        }
        // Absent keys default to 0 saturation and 20 food, so saturation 5.0 with foodLevel 3
        // fails.
        if (data.getFloatOr("foodSaturationLevel", 0F) > data.getIntOr("foodLevel", 20)) {
            PlayerExtendedEditor.fail("invalid_nbt", EditorI18n.tr("cadeditor.message.offlineplayeredit.f539c013e9"));
        }
    }

    /**
     * Stages the new file, writes a verified backup, then atomically swaps the new file in. guard
     * and requireUnchanged run before each of these three steps, because time passes between them.
     */
    static void replace(MinecraftServer server, UUID identity, Snapshot baseline, CompoundTag desired) {
        java.nio.file.Path temporary = null;
        try {
            guard(server, identity);
            requireUnchanged(baseline);
            // The temporary file sits in the same folder as the target so the later ATOMIC_MOVE
            // stays on one file system.
            temporary = Files.createTempFile(baseline.path.getParent(), ".cadeditor-" + identity + "-", ".dat");
            NbtIo.writeCompressed(desired, temporary);
            try (var channel = FileChannel.open(temporary, java.nio.file.StandardOpenOption.WRITE)) {
                channel.force(true);
            }
            // Reading the staged file back confirms the bytes on disk decode to exactly the
            // intended data.
            if (!desired.equals(NbtIo.readCompressed(temporary, NbtAccounter.create(MAX_BYTES)))) {
                PlayerExtendedEditor.fail("invalid_nbt", EditorI18n.tr("cadeditor.message.offlineplayeredit.3d94439b04"));
            }
            guard(server, identity);
            requireUnchanged(baseline);
            java.nio.file.Path backups = baseline.path.getParent().resolve("cadeditor-backups").resolve(identity.toString());
            Files.createDirectories(backups);
            // Zero-padding the milliseconds to 19 digits makes name order match time order, and
            // the random UUID keeps two backups from the same millisecond apart.
            java.nio.file.Path backup = backups.resolve(String.format(java.util.Locale.ROOT, "%019d-%s.dat",
                    System.currentTimeMillis(), UUID.randomUUID()));
            Files.copy(baseline.path, backup);
            try (var channel = FileChannel.open(backup, java.nio.file.StandardOpenOption.WRITE)) {
                channel.force(true);
            }
            // Hashing the backup proves it holds the baseline bytes and not a file that was
            // replaced in between.
            if (!PlayerExtendedEditor.hash(bytes(backup)).equals(baseline.fingerprint)) {
                PlayerExtendedEditor.fail("target_changed", EditorI18n.tr("cadeditor.message.offlineplayeredit.bf4a7169a9"));
            }
            guard(server, identity);
            requireUnchanged(baseline);
            Files.move(temporary, baseline.path, java.nio.file.StandardCopyOption.ATOMIC_MOVE, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            // Clearing the reference stops the finally block from deleting the file that now sits
            // at the target path.
            temporary = null;
            try (Stream<java.nio.file.Path> paths = Files.list(backups)) {
                // Sorted newest first, so indexes from RETENTION onward are deleted. With 7
                // backups, indexes 5 and 6 go.
                List<java.nio.file.Path> list = paths.filter(path -> path.getFileName().toString().endsWith(".dat")).sorted(Comparator.reverseOrder()).toList();
                for (int index = RETENTION; index < list.size(); ++index) {
                    Files.delete(list.get(index));
                }
            } catch (IOException error) {
                // A pruning failure is only logged, because the player file has already been
                // replaced.
                LoggerFactory.getLogger("OfflinePlayerEdit").warn("Backup retention failed for {}", identity, error);
            }
        } catch (IOException e) {
            throw io(e);
        } finally {
            // On any failure before the move, the staged file is removed.
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * A missing file, a non-regular file or different bytes all count as a change since the
     * Snapshot.
     */
    private static void requireUnchanged(Snapshot baseline) throws IOException {
        if (!Files.isRegularFile(baseline.path, java.nio.file.LinkOption.NOFOLLOW_LINKS)
                || !PlayerExtendedEditor.hash(bytes(baseline.path)).equals(baseline.fingerprint)) {
            PlayerExtendedEditor.fail("target_changed", EditorI18n.tr("cadeditor.message.offlineplayeredit.f7ad84e11f"));
        }
    }

    private static EditorSessions.Failure io(IOException error) {
        return new EditorSessions.Failure("offline_io", EditorI18n.tr("cadeditor.message.offlineplayeredit.20ff61ef46", error.getMessage()));
    }
}
