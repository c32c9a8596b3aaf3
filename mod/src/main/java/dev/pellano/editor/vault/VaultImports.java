/*
 * Reads item data left by external tools and by single user-chosen files, and turns it into
 * previews. The readers cover three places: the numbered NBT editor page folder, the numbered
 * Librarian hotbar folder and the vanilla hotbar.nbt file. Each reader loads NBT or text within
 * the size caps in Limits, lets classify recognise the shape, and feeds a Builder. The Builder
 * collects group labels, Candidates and warnings, then freezes them into a Source. Later, prepare
 * validates each Candidate against registries and turns it into a display Row, keeping stacks that
 * fail along with a reason.
 */
package dev.pellano.editor.vault;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.JsonOps;

import dev.pellano.editor.EditorI18n;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtAccounterException;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.util.datafix.DataFixers;

/**
 * Previews files/folders from external tools. It never writes.
 */
public final class VaultImports {
    /**
     * Version assumed by itemVersion for an item with no declared DataVersion that still carries a
     * "Count" or "tag" key.
     */
    public static final int LEGACY_ITEM_VERSION = 3700;
    /**
     * Starting version for the hotbar data fixer when a hotbar root has no DataVersion of its own.
     */
    public static final int HOTBAR_DEFAULT_VERSION = 1343;

    private VaultImports() {}

    /**
     * Resolves to <gameDir>/nbteditor/client_chest, where numbered page files are listed.
     */
    public static Path nbtEditorDir(Path gameDir) {
        return gameDir.resolve("nbteditor").resolve("client_chest");
    }

    public static Path librarianDir(Path gameDir) {
        return gameDir.resolve("hotbars");
    }

    public static Path vanillaHotbar(Path gameDir) {
        return gameDir.resolve("hotbar.nbt");
    }

    /**
     * fileBytes caps a file's size on disk and nbtBytes caps its decompressed NBT. totalBytes caps
     * the summed disk size of one numbered folder, items caps Candidates per Source, and files
     * caps how many numbered files are read. DEFAULT allows 16 MiB per file, 64 MiB unpacked and
     * per folder, 2000 items and 256 files.
     */
    public record Limits(long fileBytes, long nbtBytes, long totalBytes, int items, int files) {
        public static final Limits DEFAULT = new Limits(16 * 1024 * 1024L, 64 * 1024 * 1024L,
                64 * 1024 * 1024L, 2000, 256);
    }

    /**
     * Builds a Failure with a reason clipped to 512 characters. Callers throw the result, so one
     * call both reports and aborts.
     */
    private static VaultStore.Failure fail(String code, String reason) {
        return new VaultStore.Failure(code, VaultStore.clip(reason, 512));
    }

    /**
     * Produces three objects, in the order nbteditor, librarian, hotbar. Passing Integer.MAX_VALUE
     * counts every matching file, not just the files cap. The hotbar count is 1 or 0.
     */
    public static JsonArray scan(Path gameDir) {
        JsonArray out = new JsonArray();
        out.add(sourceInfo("nbteditor", numbered(nbtEditorDir(gameDir), NBT_EDITOR_PAGE, Integer.MAX_VALUE).size()));
        out.add(sourceInfo("librarian", numbered(librarianDir(gameDir), LIBRARIAN_HOTBAR, Integer.MAX_VALUE).size()));
        out.add(sourceInfo("hotbar", Files.isRegularFile(vanillaHotbar(gameDir)) ? 1 : 0));
        return out;
    }

    private static JsonObject sourceInfo(String source, int files) {
        JsonObject o = new JsonObject();
        o.addProperty("source", source);
        o.addProperty("files", files);
        return o;
    }

    /**
     * Lists dir and keeps regular files whose whole name matches pattern, keyed by the number
     * captured in group 1. A missing directory gives an empty list.
     */
    private static List<Map.Entry<Integer, Path>> numbered(Path dir, Pattern pattern, int max) {
        List<Map.Entry<Integer, Path>> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> files = Files.list(dir)) {
            files.forEach(p -> {
                Matcher m = pattern.matcher(p.getFileName().toString());
                if (m.matches() && Files.isRegularFile(p)) {
                    // The patterns allow at most six digits and an optional minus sign, so
                    // parseInt cannot overflow here.
                    out.add(Map.entry(Integer.parseInt(m.group(1)), p));
                }
            });
        } catch (IOException | UncheckedIOException ignored) {
            // On a listing failure, the entries gathered before it are returned as they are.
            return out;
        }
        // Sorts by number ascending, so page-1, page2 and page10 come out as -1, 2, 10. The sort
        // is stable, so page01 and page1 (both 1) keep their listing order.
        out.sort(Map.Entry.comparingByKey());
        // Truncates to the lowest max numbers, for example the first 256 under DEFAULT.
        return out.size() > max ? new ArrayList<>(out.subList(0, max)) : out;
    }

    private static boolean isAir(CompoundTag tag) {
        String id = tag.getStringOr("id", "");
        // A tag without "id" reads as "" and so is not air.
        return id.equals("minecraft:air") || id.equals("air");
    }

    /**
     * A declared version of zero or more wins. Otherwise the item's keys decide. For example, {id,
     * Count:1b} with no DataVersion is treated as LEGACY_ITEM_VERSION, while {id, count:1} is
     * taken as already current.
     */
    private static int itemVersion(int declared, CompoundTag tag, int current) {
        if (declared >= 0) return declared;
        return !tag.contains("Count") && !tag.contains("tag") ? current : LEGACY_ITEM_VERSION;
    }

    /**
     * tag is the NBT path, entry a vault export entry and wire a raw JSON stack. fixError non-null
     * means tag was left at dataVersion because the upgrade threw.
     */
    public record Candidate(int group, CompoundTag tag, int dataVersion, String fixError,
                            JsonObject entry, JsonObject wire) {}

    /**
     * error is set only when nothing could be prepared. In that case prepared is null, and a soft
     * failure is carried inside prepared instead. hash is present only for validated stacks.
     */
    public record Row(int group, String kind, String id, int count, String name, int bytes,
                      VaultStore.Prepared prepared, String error, String hash) {}

    /**
     * Collects one Source. A group number is the index of its label in groups, and every Candidate
     * points at one. full also tells readNumbered to stop reading files.
     */
    private static final class Builder {
        final String kind;
        final Limits limits;
        final int current;
        final List<String> groups = new ArrayList<>();
        final List<Candidate> items = new ArrayList<>();
        final List<String> warnings = new ArrayList<>();
        boolean full;

        Builder(String kind, Limits limits, int current) {
            this.kind = kind;
            this.limits = limits;
            this.current = current;
        }

        /**
         * Each call adds a new group even if the label repeats. Labels are clipped to 48
         * characters.
         */
        int group(String label) {
            groups.add(VaultStore.clip(label, 48));
            return groups.size() - 1;
        }

        /**
         * Under the cap it answers true. On the first refusal it adds a single cap warning and
         * sets full, and later refusals are silent.
         */
        boolean room() {
            if (items.size() < limits.items()) return true;
            if (!full) warn(EditorI18n.tr("cadeditor.message.vaultimports.item_cap", limits.items()));
            full = true;
            return false;
        }

        void warn(String text) {
            // Only the first 20 warnings are kept, each clipped to 300 characters.
            if (warnings.size() < 20) warnings.add(VaultStore.clip(text, 300));
        }

        /**
         * Empty and air tags are dropped before the cap is checked, so they use no room. A tag at
         * or above current is stored as is and labelled current.
         */
        void item(int group, CompoundTag tag, int version) {
            if (tag.isEmpty() || isAir(tag) || !room()) return;
            if (version >= current) {
                items.add(new Candidate(group, tag, current, null, null, null));
                return;
            }
            try {
                items.add(new Candidate(group, VaultUpgrade.fix(tag, version, current), current, null, null, null));
            } catch (RuntimeException failed) {
                // On an upgrade failure the original tag is kept at its source version, so prepare
                // can still show it with the reason.
                items.add(new Candidate(group, tag, version, VaultStore.reason(failed), null, null));
            }
        }

        /**
         * Takes tags already upgraded as part of a whole hotbar, so no per-item upgrade runs.
         */
        void fixed(int group, CompoundTag tag) {
            if (tag.isEmpty() || isAir(tag) || !room()) return;
            items.add(new Candidate(group, tag, current, null, null, null));
        }

        Source build() {
            // Copies into unmodifiable lists, so later Builder changes do not reach the Source.
            return new Source(kind, List.copyOf(groups), List.copyOf(items), List.copyOf(warnings));
        }
    }

    public record Source(String kind, List<String> groups, List<Candidate> items, List<String> warnings) {}

    /**
     * Matches names such as page3.nbt or hotbar.-2.nbt, capturing the number.
     */
    private static final Pattern NBT_EDITOR_PAGE = Pattern.compile("page(-?\\d{1,6})\\.nbt");
    private static final Pattern LIBRARIAN_HOTBAR = Pattern.compile("hotbar\\.(-?\\d{1,6})\\.nbt");

    /** Caps the number of decompressed bytes that may be read. */
    private static final class Capped extends FilterInputStream {
        /**
         * Bytes still allowed. It goes negative only once more than the limit has been read. For
         * example, with a limit of 10, reads of 8 then 3 leave -1 and throw.
         */
        private long left;

        Capped(InputStream in, long max) {
            super(in);
            left = max;
        }

        /**
         * Charges after the read, so exactly max bytes pass and byte max+1 fails.
         */
        private void take(long n) throws IOException {
            left -= n;
            if (left < 0) throw new IOException(EditorI18n.tr("cadeditor.message.vaultimports.too_large_unpacked"));
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            // End of stream (-1) is not charged.
            if (b >= 0) take(1);
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            // Only bytes actually delivered count, never the requested len.
            if (n > 0) take(n);
            return n;
        }
    }

    /**
     * Checks the size on disk only. The message shows the limit in whole MiB, for example 16 for
     * 16777216.
     */
    private static long checkSize(Path file, Limits limits) throws IOException {
        long size = Files.size(file);
        if (size > limits.fileBytes()) {
            throw fail("FILE_LIMIT", EditorI18n.tr("cadeditor.message.vaultimports.file_too_large", file.getFileName().toString(), limits.fileBytes() / (1024 * 1024)));
        }
        return size;
    }

    /**
     * True for the gzip magic 31,139 or a leading 10, the NBT compound tag type. An empty file
     * gives -1 and is treated as text.
     */
    private static boolean binaryNbt(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            int first = in.read();
            int second = in.read();
            return (first == 31 && second == 139) || first == 10;
        }
    }

    /**
     * Peeks the header to choose gzip, then reopens the file to parse it. Capped sits above the
     * decompressor, so it bounds unpacked bytes. NbtAccounter separately bounds the bytes it
     * counts and the nesting depth (512).
     */
    public static CompoundTag readNbt(Path file, Limits limits) throws IOException {
        checkSize(file, limits);
        boolean gzip;
        try (InputStream in = Files.newInputStream(file)) {
            // Short-circuit: the second byte is read only when the first is 31.
            gzip = in.read() == 31 && in.read() == 139;
        }
        try (BufferedInputStream raw = new BufferedInputStream(Files.newInputStream(file));
             InputStream body = gzip ? new GZIPInputStream(raw) : raw) {
            DataInputStream data = new DataInputStream(new BufferedInputStream(new Capped(body, limits.nbtBytes())));
            // A Capped overflow surfaces as an IOException and so becomes BAD_FILE. Only an
            // accounter overrun becomes FILE_LIMIT.
            return NbtIo.read(data, new NbtAccounter(limits.nbtBytes(), 512));
        } catch (NbtAccounterException quota) {
            throw fail("FILE_LIMIT", EditorI18n.tr("cadeditor.message.vaultimports.nbt_quota", file.getFileName().toString(), limits.nbtBytes() / (1024 * 1024)));
        } catch (RuntimeException | IOException bad) {
            // A Failure passes through unchanged instead of being rewrapped as BAD_FILE.
            if (bad instanceof VaultStore.Failure f) throw f;
            throw fail("BAD_FILE", EditorI18n.tr("cadeditor.message.vaultimports.unreadable", file.getFileName().toString(), VaultStore.reason(bad)));
        }
    }

    /**
     * Decodes as UTF-8, where malformed bytes become replacement characters, and drops one leading
     * byte-order mark.
     */
    public static String readText(Path file, Limits limits) throws IOException {
        checkSize(file, limits);
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    @FunctionalInterface
    private interface Label {
        /**
         * Gets the file's number and its parsed root, so a label can come from the file contents.
         */
        String of(int number, CompoundTag root);
    }

    /**
     * Upgrades the whole hotbar in one pass when it is older than current, starting from
     * HOTBAR_DEFAULT_VERSION if none is declared. If that pass throws, each item is upgraded on
     * its own from the same version.
     */
    private static void updateHotbar(Builder b, int group, CompoundTag root, int declared) {
        int from = declared >= 0 ? declared : HOTBAR_DEFAULT_VERSION;
        CompoundTag fixed = null;
        if (from < b.current) {
            try {
                // Works on a copy so root stays untouched for the per-item path below.
                fixed = DataFixTypes.HOTBAR.update(DataFixers.getDataFixer(), root.copy(), from, b.current);
            } catch (RuntimeException failed) {
                b.warn(EditorI18n.tr("cadeditor.message.vaultimports.hotbar_fix_failed", VaultStore.reason(failed)));
            }
        } else fixed = root;
        // Rows are keys "0" to "8". A missing or non-list row yields no items.
        for (int row = 0; row < 9; row++) {
            String key = String.valueOf(row);
            if (fixed != null) for (CompoundTag item : compounds(fixed.getListOrEmpty(key))) b.fixed(group, item);
            else for (CompoundTag item : compounds(root.getListOrEmpty(key))) b.item(group, item, from);
        }
    }

    private static List<CompoundTag> compounds(ListTag list) {
        List<CompoundTag> out = new ArrayList<>();
        // Elements that are not compounds are skipped silently.
        for (Tag t : list) if (t instanceof CompoundTag c) out.add(c);
        return out;
    }

    /**
     * A root with Items, items or id is a container or item and never a hotbar, even if it also
     * has numeric keys.
     */
    private static boolean isHotbar(CompoundTag root) {
        if (root.contains("Items") || root.contains("items") || root.contains("id")) return false;
        for (int row = 0; row < 9; row++) if (root.get(String.valueOf(row)) instanceof ListTag) return true;
        return false;
    }

    /**
     * Tries the shapes in order: hotbar, an Items or items list, a wrapped "item" compound, a bare
     * item with a string id. Anything else is UNKNOWN_FORMAT. The root's DataVersion applies to
     * every item found.
     */
    private static void classify(Builder b, int group, CompoundTag root) {
        int declared = root.getIntOr("DataVersion", -1);
        if (isHotbar(root)) {
            updateHotbar(b, group, root, declared);
            return;
        }
        for (String key : List.of("Items", "items")) {
            // The first key holding a list wins and returns, even if the list is empty. A non-list
            // value falls through.
            if (root.get(key) instanceof ListTag list) {
                List<CompoundTag> slots = compounds(list);
                // Sorts only when some slot has Slot, and a missing Slot counts as 0. The sort is
                // stable, so ties keep file order.
                if (slots.stream().anyMatch(c -> c.contains("Slot"))) slots.sort(Comparator.comparingInt(c -> c.getIntOr("Slot", 0)));
                for (CompoundTag item : slots) {
                    CompoundTag copy = item.copy();
                    // Slot belongs to the container, so it is removed from the copy before
                    // storing.
                    copy.remove("Slot");
                    b.item(group, copy, itemVersion(declared, copy, b.current));
                }
                return;
            }
        }
        if (root.get("item") instanceof CompoundTag wrapped) {
            b.item(group, wrapped.copy(), itemVersion(declared, wrapped, b.current));
            return;
        }
        if (root.get("id") instanceof StringTag) {
            CompoundTag copy = root.copy();
            // DataVersion is a root-level marker and is removed so it does not stay in the stored
            // item.
            copy.remove("DataVersion");
            b.item(group, copy, itemVersion(declared, copy, b.current));
            return;
        }
        throw fail("UNKNOWN_FORMAT", EditorI18n.tr("cadeditor.message.vaultimports.unknown_format"));
    }

    /**
     * Picks a parser by lower-cased extension and gives the file one group. A vault export can add
     * more groups.
     */
    public static Source readFile(Path file, Limits limits, int current) throws IOException {
        String name = file.getFileName().toString();
        String lower = name.toLowerCase(Locale.ROOT);
        Builder b = new Builder("file", limits, current);
        String label = EditorI18n.tr("cadeditor.message.vaultimports.page_file", VaultStore.clip(name, 36));
        if (lower.endsWith(".nbt")) {
            checkSize(file, limits);
            // checkSize ran above, so an oversized file fails before the header peek. A .nbt
            // without binary magic is parsed as SNBT text.
            if (binaryNbt(file)) classify(b, b.group(label), readNbt(file, limits));
            else classify(b, b.group(label), snbt(readText(file, limits)));
        } else if (lower.endsWith(".snbt")) {
            classify(b, b.group(label), snbt(readText(file, limits)));
        } else if (lower.endsWith(".json")) {
            json(b, label, readText(file, limits));
        } else throw fail("UNSUPPORTED_FILE", EditorI18n.tr("cadeditor.message.vaultimports.unsupported_file"));
        // A file that yields neither items nor warnings gets a "no items" warning, so the preview
        // is never silently empty.
        if (b.items.isEmpty() && b.warnings.isEmpty()) b.warn(EditorI18n.tr("cadeditor.message.vaultimports.no_items"));
        return b.build();
    }

    private static CompoundTag snbt(String text) {
        try {
            // Surrounding whitespace is stripped, and the whole remaining text must be one
            // compound.
            return TagParser.parseCompoundFully(text.strip());
        } catch (CommandSyntaxException | RuntimeException bad) {
            // "" + bad.getMessage() keeps a null message printable. The reason is clipped to 200
            // characters.
            throw fail("BAD_FILE", EditorI18n.tr("cadeditor.message.vaultimports.bad_snbt", VaultStore.clip("" + bad.getMessage(), 200)));
        }
    }

    /**
     * Handles three JSON shapes. An object with an entries array is a vault export. One with
     * "comps" is kept as a raw wire stack, left unvalidated until prepare. Anything else is
     * converted to NBT through the codecs and classified like an NBT file.
     */
    private static void json(Builder b, String label, String text) {
        JsonObject root = VaultStore.parse(text);
        if (root.has("entries") && root.get("entries").isJsonArray()) {
            vaultExport(b, label, root);
            return;
        }
        if (root.has("comps")) {
            // The group is created only when there is room, so a refused stack leaves no empty
            // group.
            if (b.room()) b.items.add(new Candidate(b.group(label), null, b.current, null, null, root));
            return;
        }
        Tag nbt;
        try {
            nbt = JsonOps.INSTANCE.convertTo(NbtOps.INSTANCE, root);
        } catch (RuntimeException bad) {
            throw fail("UNKNOWN_FORMAT", EditorI18n.tr("cadeditor.message.vaultimports.unknown_format"));
        }
        if (nbt instanceof CompoundTag tag) classify(b, b.group(label), tag);
        else throw fail("UNKNOWN_FORMAT", EditorI18n.tr("cadeditor.message.vaultimports.unknown_format"));
    }

    /**
     * Groups entries by page. Pages with a non-blank name get their own group per page id. Unnamed
     * or unknown pages share one group under the plain label. For example, page "a" named Tools
     * gives "label · Tools", and page "b" with no name joins the plain group.
     */
    private static void vaultExport(Builder b, String label, JsonObject root) {
        Map<String, Integer> groups = new HashMap<>();
        Map<String, String> pageNames = new HashMap<>();
        // Only page objects with both id and name are mapped. A repeated id keeps the last name.
        if (root.has("pages") && root.get("pages").isJsonArray()) for (JsonElement p : root.getAsJsonArray("pages")) if (p.isJsonObject() && p.getAsJsonObject().has("id") && p.getAsJsonObject().has("name")) pageNames.put(p.getAsJsonObject().get("id").getAsString(), p.getAsJsonObject().get("name").getAsString());
        for (JsonElement raw : root.getAsJsonArray("entries")) {
            // Checked before each entry, so the cap also stops non-item entries, which are added
            // directly below.
            if (!b.room()) break;
            if (!raw.isJsonObject()) continue;
            JsonObject entry = raw.getAsJsonObject();
            String page = entry.has("page") && entry.get("page").isJsonPrimitive() ? entry.get("page").getAsString() : "default";
            String pageName = pageNames.getOrDefault(page, "");
            int group = groups.computeIfAbsent(pageName.isBlank() ? "" : page, k -> b.group(k.isEmpty() ? label : label + " · " + pageName));
            String kind = entry.has("kind") && entry.get("kind").isJsonPrimitive() ? entry.get("kind").getAsString() : "item";
            int version = entry.has("mcDataVersion") && entry.get("mcDataVersion").isJsonPrimitive() ? entry.get("mcDataVersion").getAsInt() : b.current;
            // Non-item kinds, and items without a stack object, are kept as raw entries with no
            // tag, for prepareEntry.
            if (!kind.equals("item") || !entry.has("stack") || !entry.get("stack").isJsonObject()) {
                b.items.add(new Candidate(group, null, version, null, entry, null));
                continue;
            }
            try {
                CompoundTag tag = VaultUpgrade.wireToNbt(entry.getAsJsonObject("stack"));
                // The stack is upgraded from mcDataVersion, or from current when absent, and
                // stored as current.
                b.items.add(new Candidate(group, VaultUpgrade.fix(tag, version, b.current), b.current, null, entry, null));
            } catch (RuntimeException failed) {
                b.items.add(new Candidate(group, null, version, VaultStore.reason(failed), entry, null));
            }
        }
    }

    /**
     * page_names.json maps name to page number. It is inverted here so labels can be found by
     * number. A missing or unreadable names file only adds a warning.
     */
    public static Source readNbtEditor(Path gameDir, Limits limits, int current) {
        Builder b = new Builder("nbteditor", limits, current);
        Path dir = nbtEditorDir(gameDir);
        Map<Integer, String> names = new HashMap<>();
        Path namesFile = dir.resolve("page_names.json");
        if (Files.isRegularFile(namesFile)) try {
            // Only fileBytes matters to readText, so this allows a 1 MiB names file.
            JsonObject o = VaultStore.parse(readText(namesFile, new Limits(1 << 20, 1 << 20, 1 << 20, 0, 0)));
            // Non-numeric values are ignored. If two names share a number, the later one in
            // iteration order wins.
            for (Map.Entry<String, JsonElement> e : o.entrySet()) if (e.getValue().isJsonPrimitive() && e.getValue().getAsJsonPrimitive().isNumber()) names.put(e.getValue().getAsInt(), e.getKey());
        } catch (IOException | RuntimeException bad) {
            b.warn(EditorI18n.tr("cadeditor.message.vaultimports.file_skipped", "page_names.json", VaultStore.reason(bad)));
        }
        readNumbered(b, numbered(dir, NBT_EDITOR_PAGE, limits.files()), limits, (number, root) -> {
            // Pages without a name fall back to the localized page-number label.
            String label = names.containsKey(number) ? names.get(number) : EditorI18n.tr("cadeditor.message.vaultimports.page_number", number);
            return EditorI18n.tr("cadeditor.message.vaultimports.page_nbteditor", label);
        });
        return b.build();
    }

    public static Source readLibrarian(Path gameDir, Limits limits, int current) {
        Builder b = new Builder("librarian", limits, current);
        readNumbered(b, numbered(librarianDir(gameDir), LIBRARIAN_HOTBAR, limits.files()), limits, (number, root) -> {
            String label = librarianName(root);
            // Uses the file's own name, for example hotbar.3, when the file has no Librarian name.
            if (label.isEmpty()) label = "hotbar." + number;
            return EditorI18n.tr("cadeditor.message.vaultimports.page_librarian", label);
        });
        return b.build();
    }

    /**
     * Unlike the folder readers, a missing file or a read error here throws, not warns. The root
     * is always treated as a hotbar, without calling isHotbar.
     */
    public static Source readHotbar(Path gameDir, Limits limits, int current) throws IOException {
        Builder b = new Builder("hotbar", limits, current);
        Path file = vanillaHotbar(gameDir);
        if (!Files.isRegularFile(file)) throw fail("NOT_FOUND", EditorI18n.tr("cadeditor.message.vaultimports.hotbar_missing"));
        CompoundTag root = readNbt(file, limits);
        int group = b.group(EditorI18n.tr("cadeditor.message.vaultimports.page_hotbar"));
        updateHotbar(b, group, root, root.getIntOr("DataVersion", -1));
        return b.build();
    }

    /**
     * Reads files in number order until the items cap is hit or the folder's byte budget runs out.
     * A bad file is skipped with a warning and the rest are still read.
     */
    private static void readNumbered(Builder b, List<Map.Entry<Integer, Path>> files, Limits limits, Label label) {
        long total = 0;
        for (Map.Entry<Integer, Path> f : files) {
            if (b.full) break;
            Path file = f.getValue();
            try {
                // Disk size is added before parsing, so skipped files still count. With 64 MiB,
                // files of 40 and 30 MiB stop at the second, and only the first is read.
                total += Files.size(file);
                if (total > limits.totalBytes()) {
                    b.warn(EditorI18n.tr("cadeditor.message.vaultimports.source_too_large", limits.totalBytes()/(1024*1024)));
                    break;
                }
                CompoundTag root = readNbt(file, limits);
                // The label is computed after parsing so it can use the file contents. The group
                // exists before classify, even if no item lands in it.
                classify(b, b.group(label.of(f.getKey(), root)), root);
            } catch (IOException | RuntimeException bad) {
                b.warn(EditorI18n.tr("cadeditor.message.vaultimports.file_skipped", file.getFileName().toString(), VaultStore.reason(bad)));
            }
        }
    }

    /**
     * Reads librarian.name, flattens it as JSON text when possible, and otherwise uses the raw
     * string. Both are stripped and clipped to 40 characters. Empty means no name.
     */
    private static String librarianName(CompoundTag root) {
        String raw = "";
        if (root.get("librarian") instanceof CompoundTag meta) raw = meta.getStringOr("name", "");
        if (raw.isEmpty()) return "";
        try {
            JsonElement parsed = JsonParser.parseString(raw);
            StringBuilder out = new StringBuilder();
            plain(parsed, out, 0);
            if (out.length() > 0) return VaultStore.clip(out.toString().strip(), 40);
        } catch (RuntimeException ignored) {}
        return VaultStore.clip(raw.strip(), 40);
    }

    private static void plain(JsonElement e, StringBuilder out, int depth) {
        // Stops below depth 16 or once more than 64 characters are collected. The check runs on
        // entry, so the last append can overshoot.
        if (depth > 16 || out.length() > 64) return;
        if (e.isJsonPrimitive()) out.append(e.getAsString());
        else if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) plain(x, out, depth + 1);
        else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            // Only text and then extra are followed. Other keys add nothing.
            if (o.has("text")) plain(o.get("text"), out, depth + 1);
            if (o.has("extra")) plain(o.get("extra"), out, depth + 1);
        }
    }

    /**
     * Chooses a path by which Candidate field is set: entry, then wire, then tag. A validation
     * failure becomes a kept row carrying the raw JSON stack and the reason, not a dropped item.
     */
    public static Row prepare(Candidate c, RegistryAccess access, int current) {
        if (c.entry() != null) return prepareEntry(c, access, current);
        if (c.wire() != null) {
            String id = c.wire().has("id") ? c.wire().get("id").getAsString() : "?";
            int count = c.wire().has("count") ? c.wire().get("count").getAsInt() : 1;
            try {
                VaultStore.Validated v = VaultStacks.validate(c.wire(), access);
                return validRow(c.group(), v, count);
            } catch (RuntimeException bad) {
                return keptRow(c.group(), c.wire(), id, count, current, VaultStore.reason(bad));
            }
        }
        String id = c.tag().getStringOr("id", "?");
        // Prefers the modern int "count", then the legacy byte "Count", defaulting to 1.
        int count = c.tag().contains("count") ? c.tag().getIntOr("count", 1) : c.tag().getByteOr("Count", (byte) 1);
        if (c.fixError() == null) {
            try {
                VaultStore.Validated v = VaultUpgrade.validate(c.tag(), access);
                return validRow(c.group(), v, count);
            } catch (RuntimeException bad) {
                // The tag has already been upgraded, so a kept row is labelled current.
                return keptRow(c.group(), VaultUpgrade.nbtToWire(c.tag()), id, count, current, VaultStore.reason(bad));
            }
        }
        // An upgrade failure keeps the tag at its source version with that error.
        return keptRow(c.group(), VaultUpgrade.nbtToWire(c.tag()), id, count, c.dataVersion(), c.fixError());
    }

    /**
     * The count from the validated stack wins over the passed fallback. bytes is its compact JSON
     * size.
     */
    private static Row validRow(int group, VaultStore.Validated v, int count) {
        JsonObject stack = v.stack();
        return new Row(group, "item", stack.get("id").getAsString(), stack.has("count") ? stack.get("count").getAsInt() : count, v.name(), bytes(stack), new VaultStore.Prepared(stack, v.name(), v.lore(), 0, null, null), null, VaultStore.stackHash(stack));
    }

    /**
     * With no raw JSON the row carries only an error. Otherwise the reason goes into Prepared at
     * the given version, and the id is used as the name.
     */
    private static Row keptRow(int group, JsonObject raw, String id, int count, int version, String reason) {
        if (raw == null) return new Row(group, "item", id, count, id, 0, null, reason, null);
        return new Row(group, "item", raw.get("id").getAsString(), raw.has("count") ? raw.get("count").getAsInt() : count, raw.get("id").getAsString(), bytes(raw), new VaultStore.Prepared(raw, raw.get("id").getAsString(), "", version, reason, null), null, null);
    }

    /**
     * Works out a preview id for the kind, runs checkEntry, and prepares the entry. Only item
     * entries are validated as stacks. Other kinds are prepared with no stack, at the entry's own
     * data version.
     */
    private static Row prepareEntry(Candidate c, RegistryAccess access, int current) {
        JsonObject entry = c.entry();
        String kind = entry.has("kind") && entry.get("kind").isJsonPrimitive() ? entry.get("kind").getAsString() : "item";
        String name = entry.has("name") && entry.get("name").isJsonPrimitive() ? entry.get("name").getAsString() : "";
        String id = switch (kind) {
            case "entity" -> entry.has("entity") && entry.get("entity").isJsonObject() ? entry.getAsJsonObject("entity").get("id").getAsString() : "";
            // A block without a template block shows as minecraft:stone.
            case "block" -> entry.has("template") && entry.get("template").isJsonObject() && entry.getAsJsonObject("template").has("block") ? entry.getAsJsonObject("template").get("block").getAsString() : "minecraft:stone";
            case "player_preset" -> "minecraft:player";
            default -> entry.has("stack") && entry.get("stack").isJsonObject() ? entry.getAsJsonObject("stack").get("id").getAsString() : "";
        };
        try {
            VaultStore.checkEntry(entry);
        } catch (RuntimeException bad) {
            // A failed entry check leaves no Prepared, only the error.
            return new Row(c.group(), kind, id, 1, name, bytes(entry), null, VaultStore.reason(bad), null);
        }
        if (!kind.equals("item")) return new Row(c.group(), kind, id, 1, name, bytes(entry), new VaultStore.Prepared(null, name, "", c.dataVersion(), null, entry), null, null);
        int count = entry.getAsJsonObject("stack").get("count").getAsInt();
        if (c.fixError() == null && c.tag() != null) {
            try {
                VaultStore.Validated v = VaultUpgrade.validate(c.tag(), access);
                // A validated stack is prepared at current with the entry attached, and hashed for
                // the row.
                return new Row(c.group(), kind, v.stack().get("id").getAsString(), count, name, bytes(entry), new VaultStore.Prepared(v.stack(), name, v.lore(), current, null, entry), null, VaultStore.stackHash(v.stack()));
            } catch (RuntimeException bad) {
                return keptEntry(c, kind, id, count, name, VaultStore.reason(bad));
            }
        }
        return keptEntry(c, kind, id, count, name, c.fixError());
    }

    /**
     * Keeps the entry at the Candidate's data version with the reason inside Prepared, so the row
     * itself has no error.
     */
    private static Row keptEntry(Candidate c, String kind, String id, int count, String name, String reason) {
        return new Row(c.group(), kind, id, count, name, bytes(c.entry()), new VaultStore.Prepared(null, name, "", c.dataVersion(), reason, c.entry()), null, null);
    }

    /**
     * UTF-8 length of the compact JSON text. For example, {"a":1} is 7 bytes.
     */
    private static int bytes(JsonObject o) {
        return o.toString().getBytes(StandardCharsets.UTF_8).length;
    }
}
