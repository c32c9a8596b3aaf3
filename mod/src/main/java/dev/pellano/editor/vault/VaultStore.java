/*
 * Keeps a size-limited, page-grouped store of saved JSON entries (items, entities, blocks and
 * player presets) in one file, and answers a JSON request protocol over it. The constructor takes
 * a sibling lock file and then loads the primary file, falling back to its .bak copy and renaming
 * unreadable files aside. Every request runs through synchronized execute, which validates input
 * and builds candidate maps so quotas are checked before the live maps are replaced, then calls
 * changed to bump the revision and schedule a delayed write. A single writer thread snapshots the
 * state under the monitor, stores any queued backups, and replaces the file through a temp file
 * and an atomic move; flushNow and close wait for that thread.
 */
package dev.pellano.editor.vault;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.registry.search.Pinyin;

import java.io.IOException;
import java.io.StringReader;
import java.lang.System.Logger.Level;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.LongSupplier;

/**
 * Mutable state is guarded by this object's monitor; only the file work inside write and rotate
 * runs outside it, on a snapshot taken under the lock. Row, size and preset caches are keyed by
 * entry id but trusted only while the cached source is the identical JsonObject. For that reason
 * every change stores a new or copied entry object instead of editing a stored one in place.
 */
public final class VaultStore implements AutoCloseable {
   /**
    * The checks further down repeat these values as literals instead of reading the constants, so
    * a changed limit has to be changed at each use as well.
    */
   public static final int MAX_ENTRIES = 2000;
   /**
    * Measured as the UTF-8 byte length of one serialized entry, which is 8 MiB.
    */
   public static final int MAX_ENTRY_BYTES = 8388608;
   /**
    * Measured as the UTF-8 byte length of the whole envelope (pages plus entries), which is 64
    * MiB; parseFile also checks the file size on disk against it.
    */
   public static final int MAX_FILE_BYTES = 67108864;
   /**
    * Compared with the character length of the serialized response in decorate, not with its byte
    * length.
    */
   public static final int RESPONSE_CHARS = 8388608;
   /**
    * changed schedules a write this many milliseconds later and does not reschedule while one is
    * still pending, so a burst of edits shares one write.
    */
   public static final long WRITE_DELAY_MS = 300L;
   /**
    * Bounds both the wait in flushNow and the wait for the writer to terminate in close.
    */
   public static final long FLUSH_TIMEOUT_MS = 5000L;
   /**
    * envelope always writes this version, and a primary file read with a lower version triggers a
    * one-time "startup" backup of the old bytes before the first overwrite.
    */
   public static final int SCHEMA = 4;
   /**
    * Counts the default page too, so at most 99 named pages can exist beside it.
    */
   public static final int MAX_PAGES = 100;
   public static final int PAGE_NAME_CHARS = 48;
   public static final int LORE_CHARS = 1024;
   /**
    * Entries on this page carry no "page" field at all; setPage and validateStored remove it, so
    * membership in the default page is expressed by absence.
    */
   public static final String DEFAULT_PAGE = "default";
   /**
    * Versions accepted by parseFile and importEntries; anything else is rejected as
    * SCHEMA_VERSION.
    */
   private static final Set<Integer> READABLE;
   private final Path path;
   private final ScheduledExecutorService writer;
   private final LongSupplier clock;
   private final Pinyin pinyin;
   /**
    * Keyed by canonical UUID string; insertion order is the order written to the file and the
    * order in which list, warm and hasBackup walk the entries.
    */
   private final LinkedHashMap<String, JsonObject> entries = new LinkedHashMap();
   /**
    * Order is the display order shown by the pages op and changed by page_move; the default page
    * is present after construction and after every successful load.
    */
   private final LinkedHashMap<String, JsonObject> pages = new LinkedHashMap();
   /**
    * Holds derived row fields (summary, names, compatibility flags) and validation lore per entry
    * id, computed by row and reused while the source object and validator are both unchanged.
    */
   private final Map<String, VaultStore.Cached> cachedRows = new HashMap();
   /**
    * Caches the UTF-8 byte length of each stored entry so list and pages do not reserialize
    * unchanged entries.
    */
   private final Map<String, VaultStore.Sized> sizes = new HashMap();
   private final VaultBackups backups;
   /**
    * Snapshots the writer must store as backups before overwriting the main file; each is removed
    * only after it was written, so a failed write retries the rest.
    */
   private final List<VaultStore.PendingBackup> requiredBackups = new ArrayList();
   /**
    * Set once the first rotating backup of this session exists; until then rotate tags its backup
    * "startup", afterwards "daily".
    */
   private boolean sessionBackup;
   private long lastBackupAt = Long.MIN_VALUE;
   /**
    * Set by readFile when the primary file had an older schema, so write first copies the old file
    * aside as a backup.
    */
   private boolean backupBeforeSchemaUpgrade;
   private String backupError = "";
   /**
    * The last deleted non-empty page and its former position, kept so the restore op can reinsert
    * it next to its entries.
    */
   private JsonObject deletedPage;
   private int deletedPageIndex;
   /**
    * Per-entry cache of player preset section digests for hasBackup; filled lazily one section at
    * a time.
    */
   private final Map<String, VaultStore.PresetHashes> presetHashes = new HashMap();
   /**
    * Export cache: the text is reused while the selection key and revision match; -1 never matches
    * because revision starts at 0 and only grows.
    */
   private String exportKey;
   private String exportText;
   private long exportRevision = -1L;
   /**
    * Undo data for the last delete or page deletion: the removed entries, a random token and the
    * clock time after which restore refuses.
    */
   private List<JsonObject> deleted = List.of();
   private String undoToken;
   private long undoUntil;
   /**
    * revision counts in-memory changes; persisted is the revision the last successful write
    * captured, and equality of the two means the file matches memory.
    */
   private long revision;
   private long persisted;
   /**
    * The scheduled or submitted write; write itself sets it back to null under the monitor.
    */
   private ScheduledFuture<?> pending;
   /**
    * Status codes rather than messages: warning comes from locking and loading, writeError from
    * the writer, migration from migrateFrom.
    */
   private String warning = "";
   private String writeError = "";
   private String migration = "";
   /**
    * When set, guardWritable rejects every mutation and write returns without touching the file.
    */
   private boolean readOnly;
   /**
    * The open lock channel and held lock, kept until close so the lock lasts for the store's
    * lifetime; lockUnavailable records that acquiring it failed.
    */
   private FileChannel lockChannel;
   private FileLock fileLock;
   private boolean lockUnavailable;
   private final int dataVersion;
   private final String modVersion;
   /**
    * Ops that change state; execute rejects them up front when the store is read-only.
    */
   private static final Set<String> MUTATIONS;
   /**
    * Accepted values of the list sort field; "recent" and "updated" both use the default
    * descending updated order.
    */
   private static final Set<String> SORTS;

   /**
    * Order matters: the default page is seeded before load so a missing file still yields one
    * page, and the lock is taken before load so quarantine can see whether the file belongs to
    * another process. Loading happens synchronously in the constructor.
    */
   public VaultStore(Path path, int dataVersion, String modVersion, Pinyin pinyin, LongSupplier clock) {
      this.path = path;
      this.dataVersion = dataVersion;
      this.modVersion = modVersion;
      this.pinyin = pinyin;
      this.clock = clock;
      this.backups = new VaultBackups(path);
      this.pages.put("default", defaultPage(0L));
      // A single daemon thread serializes every file write and manual backup, and it never keeps
      // the JVM alive on its own.
      this.writer = Executors.newSingleThreadScheduledExecutor((r) -> {
         Thread t = new Thread(r, "cadeditor-vault-writer");
         t.setDaemon(true);
         return t;
      });
      this.acquireLock();
      this.load();
      // load may overwrite warning with a recovery code; when the store is read-only and the lock
      // is the cause, the lock warning is put back so clients see why.
      if (this.lockUnavailable && this.readOnly) {
         this.warning = "STORAGE_LOCKED";
      }

   }

   /**
    * Opens (creating if needed) a sibling file named after the vault plus ".lock" and tries a
    * non-blocking exclusive lock on it. A null result means another process holds it;
    * OverlappingFileLockException means this JVM already holds it. Either way the channel is
    * closed and the store turns read-only, but only when the parent directory exists; otherwise
    * the store stays writable and write calls this again before its next attempt.
    */
   private void acquireLock() {
      try {
         Files.createDirectories(this.path.toAbsolutePath().getParent());
         this.lockChannel = FileChannel.open(this.path.resolveSibling(this.path.getFileName() + ".lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
         this.fileLock = this.lockChannel.tryLock();
         if (this.fileLock == null) {
            throw new IOException(EditorI18n.tr("cadeditor.message.vaultstore.another_minecraft_instance_takes_vault"));
         }

         this.lockUnavailable = false;
      } catch (IOException | OverlappingFileLockException failure) {
         this.lockUnavailable = true;
         // The read-only switch depends on the directory existing, so a failure to create the
         // directory is treated as a write problem that write can retry, not as a lock held
         // elsewhere.
         if (Files.isDirectory(this.path.toAbsolutePath().getParent())) {
            this.readOnly = true;
            this.warning = "STORAGE_LOCKED";
         }

         if (this.lockChannel != null) {
            try {
               this.lockChannel.close();
            } catch (IOException ignored) {
            }
         }

         this.lockChannel = null;
      }

   }

   /**
    * Moves a legacy vault into this store only when it is a different regular file, this store's
    * file does not exist, nothing was loaded, and the store holds the lock and is writable. On
    * success the migration label appears in stats and changed schedules a write to the new path;
    * the legacy file itself is left in place. When the new file already exists, nothing is copied
    * and a differing legacy file is only logged.
    */
   public synchronized void migrateFrom(Path legacy) {
      if (!this.path.toAbsolutePath().normalize().equals(legacy.toAbsolutePath().normalize()) && Files.isRegularFile(legacy)) {
         if (!Files.exists(this.path, new LinkOption[0]) && this.entries.isEmpty()) {
            if (!this.readOnly && !this.lockUnavailable) {
               try {
                  // readFile parses completely before replacing entries and pages, so a parse
                  // failure lands in the catch with the maps untouched; the catch then resets them
                  // to the same empty state a new store has.
                  this.readFile(legacy);
                  this.migration = "legacy";
                  System.getLogger(VaultStore.class.getName()).log(Level.INFO, EditorI18n.tr("cadeditor.message.vaultstore.current_old_vault_global_directory"));
                  this.changed();
               } catch (IOException | RuntimeException invalid) {
                  this.entries.clear();
                  this.pages.clear();
                  this.pages.put("default", defaultPage(0L));
                  this.warning = "MIGRATION_FAILED";
                  System.getLogger(VaultStore.class.getName()).log(Level.WARNING, EditorI18n.tr("cadeditor.message.vaultstore.old_vault_migration_failed_original", invalid));
               }

            }
         } else {
            try {
               // Comparing sizes first avoids reading both files when the lengths already differ;
               // Files.mismatch returns -1 only when the contents are identical.
               if (Files.size(this.path) != Files.size(legacy) || Files.mismatch(this.path, legacy) != -1L) {
                  System.getLogger(VaultStore.class.getName()).log(Level.INFO, EditorI18n.tr("cadeditor.message.vaultstore.global_vault_automatically_merged_unlike"));
               }
            } catch (IOException ignored) {
            }

         }
      }
   }

   /**
    * Returns the last two path parts, parent directory and file name, except when the parent
    * directory's name equals the account name or the home directory's name (case-insensitive),
    * where only "…/" and the file name are shown. Example: /home/player/vault.json with account
    * player gives "…/vault.json", while /games/saves/vault.json gives "saves/vault.json".
    */
   public String storageLabel() {
      Path absolute = this.path.toAbsolutePath().normalize();
      int n = absolute.getNameCount();
      String parent = n >= 2 ? absolute.getName(n - 2).toString() : "";
      String account = System.getProperty("user.name", "");
      Path home = Path.of(System.getProperty("user.home", "."));
      if (!parent.equalsIgnoreCase(account) && (home.getFileName() == null || !parent.equalsIgnoreCase(home.getFileName().toString()))) {
         return absolute.subpath(Math.max(0, n - 2), n).toString();
      } else {
         return "…/" + String.valueOf(absolute.getFileName());
      }
   }

   /**
    * The previous good copy of the file: write refreshes it just before each replace, and load
    * falls back to it when the primary cannot be read.
    */
   private Path backup() {
      return this.path.resolveSibling(this.path.getFileName() + ".bak");
   }

   /**
    * Every byte limit in this class is measured with this UTF-8 length, not with String.length.
    */
   private static int bytes(String text) {
      return text.getBytes(StandardCharsets.UTF_8).length;
   }

   private static VaultStore.Failure fail(String code, String reason) {
      return new VaultStore.Failure(code, reason);
   }

   /**
    * Reads a string field with validation: a missing key yields the fallback (which must itself
    * fit max), while an explicit JSON null, a non-string, more than max UTF-16 chars, any NUL char
    * or an unpaired surrogate fail as BAD_REQUEST. The length test runs before the surrogate scan.
    * Example: a high surrogate as the last char advances i past the end and fails, and a lone low
    * surrogate fails at once.
    */
   public static String text(JsonObject o, String key, String fallback, int max) {
      if (!o.has(key)) {
         if (fallback.length() > max) {
            throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.default_value_exceeds_length_limit", key));
         } else {
            return fallback;
         }
      } else {
         JsonElement v = o.get(key);
         if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
            String s = v.getAsString();
            if (s.length() <= max && !s.chars().anyMatch((ch) -> {
               return ch == 0;
            })) {
               // Valid pairs are skipped as a unit by the extra ++i, so the loop only ever stops
               // on a broken pair.
               for(int i = 0; i < s.length(); ++i) {
                  char c = s.charAt(i);
                  if (Character.isHighSurrogate(c)) {
                     ++i;
                     if (i >= s.length() || !Character.isLowSurrogate(s.charAt(i))) {
                        throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.invalid_unicode"));
                     }
                  } else if (Character.isLowSurrogate(c)) {
                     throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.invalid_unicode"));
                  }
               }

               return s;
            } else {
               throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.exceeds_length_limit", key));
            }
         } else {
            throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.must_text", key));
         }
      }
   }

   /**
    * A missing key, or a JSON null under the key "offset" only, yields the fallback; anything else
    * must be a JSON number that converts exactly to an int in [min, max]. Example: 2.0 reads as 2
    * since its fraction is zero, while 2.5 or 3000000000 throw inside intValueExact. Every runtime
    * error, including a bad number text, is turned into one BAD_REQUEST naming the key and range.
    */
   private static int integer(JsonObject o, String key, int fallback, int min, int max) {
      if (o.has(key) && (!key.equals("offset") || !o.get(key).isJsonNull())) {
         try {
            JsonElement v = o.get(key);
            if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber()) {
               throw new ArithmeticException();
            } else {
               int n = v.getAsBigDecimal().intValueExact();
               if (n >= min && n <= max) {
                  return n;
               } else {
                  throw new ArithmeticException();
               }
            }
         } catch (RuntimeException e) {
            throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.must_integer", key, min, max));
         }
      } else {
         return fallback;
      }
   }

   /**
    * A missing key means false; a present value must be a real JSON boolean, so the string "true"
    * is rejected.
    */
   private static boolean bool(JsonObject o, String key) {
      if (!o.has(key)) {
         return false;
      } else {
         JsonElement v = o.get(key);
         if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()) {
            return v.getAsBoolean();
         } else {
            throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.must_boolean", key));
         }
      }
   }

   /**
    * Accepts only the canonical lowercase form: UUID.fromString also takes uppercase hex and
    * shortened groups, so the round trip back through toString rejects any id that would not print
    * identically. Example: an uppercase id parses but prints lowercase, so it fails as BAD_ID.
    */
   private static String uuid(String id) {
      try {
         if (!UUID.fromString(id).toString().equals(id)) {
            throw new IllegalArgumentException();
         } else {
            return id;
         }
      } catch (RuntimeException e) {
         throw fail("BAD_ID", EditorI18n.tr("cadeditor.message.vaultstore.invalid_vault_entry_id"));
      }
   }

   /**
    * Allows at most 8 tags, each stripped and 1 to 24 chars long after stripping; repeats after
    * stripping are dropped while first-seen order is kept, and matching is case-sensitive.
    * Example: [" a", "a", "B"] becomes ["a", "B"]. A missing key gives an empty array.
    */
   private static JsonArray tags(JsonObject o) {
      JsonArray out = new JsonArray();
      if (!o.has("tags")) {
         return out;
      } else {
         JsonElement v = o.get("tags");
         if (v.isJsonArray() && v.getAsJsonArray().size() <= 8) {
            Set<String> seen = new HashSet();

            for(JsonElement t : v.getAsJsonArray()) {
               if (!t.isJsonPrimitive() || !t.getAsJsonPrimitive().isString()) {
                  throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.label_must_text"));
               }

               String s = t.getAsString().strip();
               if (s.isEmpty() || s.length() > 24) {
                  throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.label_length_1_24"));
               }

               if (seen.add(s)) {
                  out.add(s);
               }
            }

            return out;
         } else {
            throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.up_8_tabs"));
         }
      }
   }

   /**
    * Requires an "ids" array of at most max elements, each a canonical UUID string; repeated ids
    * are dropped keeping the first, so counts reported by callers reflect distinct ids.
    */
   private static List<String> ids(JsonObject o, int max) {
      if (o.has("ids") && o.get("ids").isJsonArray() && o.getAsJsonArray("ids").size() <= max) {
         List<String> out = new ArrayList();

         for(JsonElement id : o.getAsJsonArray("ids")) {
            if (!id.isJsonPrimitive() || !id.getAsJsonPrimitive().isString()) {
               throw fail("BAD_ID", EditorI18n.tr("cadeditor.message.vaultstore.id_must_text"));
            }

            String s = uuid(id.getAsString());
            if (!out.contains(s)) {
               out.add(s);
            }
         }

         return out;
      } else {
         throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.ids_count_valid"));
      }
   }

   private static JsonObject object(JsonObject o, String key) {
      if (o.has(key) && o.get(key).isJsonObject()) {
         return o.getAsJsonObject(key);
      } else {
         throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.must_object", key));
      }
   }

   /**
    * The format check runs first, so a malformed id reports BAD_ID rather than NOT_FOUND.
    */
   private JsonObject require(String id) {
      JsonObject e = this.entries.get(uuid(id));
      if (e == null) {
         throw fail("NOT_FOUND", EditorI18n.tr("cadeditor.message.vaultstore.vault_entry_exist"));
      } else {
         return e;
      }
   }

   /**
    * Returns a deep copy, so a caller editing the result cannot change a stored entry behind the
    * identity-keyed caches.
    */
   public synchronized JsonObject stack(String id) {
      JsonObject e = this.require(id);
      if (!kind(e).equals("item")) {
         throw fail("wrong_kind", EditorI18n.tr("cadeditor.message.vaultstore.entry_cannot_item_retrieve"));
      } else {
         return object(e, "stack").deepCopy();
      }
   }

   /**
    * The added templateRevision is the digest the update op compares with
    * expectedTemplateRevision, so an edit made from an older copy is refused as target_changed.
    */
   public synchronized JsonObject playerPreset(String id) {
      JsonObject e = this.require(id);
      if (!kind(e).equals("player_preset")) {
         throw fail("wrong_kind", EditorI18n.tr("cadeditor.message.vaultstore.entry_player_preset"));
      } else {
         JsonObject out = e.deepCopy();
         out.addProperty("templateRevision", PlayerPresetHash.template(object(e, "template")));
         return out;
      }
   }

   /**
    * Builds the on-disk and export format: version 4, pages first, then entries in the given
    * order. Its serialized string is also what the quota and stats byte counts measure.
    */
   private static JsonObject envelope(Collection<JsonObject> values, Collection<JsonObject> pageValues) {
      JsonObject out = new JsonObject();
      out.addProperty("version", 4);
      JsonArray p = new JsonArray();
      pageValues.forEach(p::add);
      out.add("pages", p);
      JsonArray a = new JsonArray();
      values.forEach(a::add);
      out.add("entries", a);
      return out;
   }

   private JsonObject envelope(Collection<JsonObject> values) {
      return envelope(values, this.pages.values());
   }

   /**
    * Checks in order: entry count above 2000, any single entry above 8 MiB, then the whole
    * envelope above 64 MiB. The last step serializes the full vault, so every checked change costs
    * time proportional to the vault's size.
    */
   private static void checkQuota(Collection<JsonObject> values, Collection<JsonObject> pageValues) {
      if (values.size() > 2000) {
         throw fail("ENTRY_LIMIT", EditorI18n.tr("cadeditor.message.vaultstore.vault_up_2000_entries"));
      } else {
         for(JsonObject e : values) {
            if (bytes(e.toString()) > 8388608) {
               throw fail("ENTRY_TOO_LARGE", EditorI18n.tr("cadeditor.message.vaultstore.n8_mib"));
            }
         }

         if (bytes(envelope(values, pageValues).toString()) > MAX_FILE_BYTES) {
            throw fail("FILE_LIMIT", EditorI18n.tr("cadeditor.message.vaultstore.vault_file_maximum_64_mib"));
         }
      }
   }

   private void checkQuota(Collection<JsonObject> values) {
      checkQuota(values, this.pages.values());
   }

   /**
    * The code tells clients whether read-only comes from the lock (STORAGE_LOCKED) or from another
    * cause such as an unsupported schema or a failed quarantine.
    */
   private void guardWritable() {
      if (this.readOnly) {
         throw fail(this.lockUnavailable ? "STORAGE_LOCKED" : "STORAGE_READ_ONLY", EditorI18n.tr("cadeditor.message.vaultstore.vault_read_only_other_examples"));
      }
   }

   /**
    * Builds a candidate copy and runs checkQuota on it before touching entries, so a rejected
    * entry leaves the store unchanged. Putting an existing id keeps that entry's position in the
    * map; a new id goes to the end.
    */
   private void put(JsonObject e) {
      this.guardWritable();
      LinkedHashMap<String, JsonObject> candidate = new LinkedHashMap(this.entries);
      // The id field is read without validation here; callers pass entries they built with a fresh
      // UUID or ones already validated.
      candidate.put(e.get("id").getAsString(), e);
      this.checkQuota(candidate.values());
      this.entries.clear();
      this.entries.putAll(candidate);
      this.changed();
   }

   /**
    * Same all-or-nothing pattern as put, for changes that replace entries and pages together; the
    * quota sees both new maps.
    */
   private void publish(LinkedHashMap<String, JsonObject> nextEntries, LinkedHashMap<String, JsonObject> nextPages) {
      this.guardWritable();
      checkQuota(nextEntries.values(), nextPages.values());
      this.entries.clear();
      this.entries.putAll(nextEntries);
      this.pages.clear();
      this.pages.putAll(nextPages);
      this.changed();
   }

   /**
    * Drops cached rows and sizes for ids that no longer exist, discards the export text and bumps
    * the revision. A write is scheduled only when none is pending; since write clears pending
    * under the monitor before it snapshots, a change arriving during a write schedules another one
    * instead of being missed.
    */
   private void changed() {
      this.cachedRows.keySet().retainAll(this.entries.keySet());
      this.sizes.keySet().retainAll(this.entries.keySet());
      this.exportText = null;
      ++this.revision;
      // Scheduling can throw RejectedExecutionException once the writer has been shut down by
      // close.
      if (this.pending == null || this.pending.isDone()) {
         this.pending = this.writer.schedule(this::write, 300L, TimeUnit.MILLISECONDS);
      }

   }

   /**
    * Does nothing when neither the file nor its .bak exists, leaving only the seeded default page.
    * Example: only the .bak exists, so reading the primary throws, warning becomes
    * CORRUPT_PRIMARY, quarantine finds nothing to move, and the .bak is loaded with
    * RECOVERED_BACKUP. Each successful recovery calls changed so the primary file is written
    * again.
    */
   private void load() {
      // parseFile, validateStored and Gson can throw many unchecked types, so the catches below
      // take any Exception and look only at the Failure code.
      if (Files.exists(this.path, new LinkOption[0]) || Files.exists(this.backup(), new LinkOption[0])) {
         try {
            this.readFile(this.path);
         } catch (Exception primaryFailure) {
            this.warning = "CORRUPT_PRIMARY";
            // An unsupported version is not treated as damage: the file is left in place and the
            // store turns read-only, so the file is never overwritten in this format.
            if (primaryFailure instanceof VaultStore.Failure && ((VaultStore.Failure)primaryFailure).code.equals("SCHEMA_VERSION")) {
               this.readOnly = true;
               this.warning = "SCHEMA_VERSION";
            } else {
               // The damaged primary is renamed aside before reading the backup, so the next write
               // cannot replace the only copy of its bytes.
               this.quarantine(this.path);

               try {
                  this.readFile(this.backup());
                  if (!this.readOnly) {
                     this.warning = "RECOVERED_BACKUP";
                  }

                  // After recovering from the backup, changed writes the recovered data back to
                  // the primary path.
                  this.changed();
               } catch (Exception backupFailure) {
                  if (backupFailure instanceof VaultStore.Failure && ((VaultStore.Failure)backupFailure).code.equals("SCHEMA_VERSION")) {
                     this.readOnly = true;
                     this.warning = "SCHEMA_VERSION";
                  } else {
                     this.quarantine(this.backup());
                     if (!this.readOnly) {
                        this.warning = "RECOVERY_EMPTY";
                     }

                     if (!this.readOnly) {
                        this.changed();
                     }

                  }
               }
            }

         }
      }
   }

   /**
    * Renames a damaged file to its name plus ".corrupt-", the wall-clock millis and a random UUID,
    * so repeated failures never collide. It does nothing without the lock, and a failed rename
    * makes the store read-only so the damaged file is not overwritten.
    */
   private void quarantine(Path bad) {
      if (!this.lockUnavailable) {
         try {
            if (Files.exists(bad, new LinkOption[0])) {
               // Uses System.currentTimeMillis directly, not the injected clock.
               Files.move(bad, bad.resolveSibling(bad.getFileName() + ".corrupt-" + System.currentTimeMillis() + "-" + UUID.randomUUID()));
            }

         } catch (IOException e) {
            this.readOnly = true;
            this.warning = "QUARANTINE_FAILED";
         }
      }
   }

   /**
    * The parse finishes before the maps are cleared, so a failing source leaves the current state
    * untouched.
    */
   private void readFile(Path source) throws IOException {
      Loaded loaded = parseFile(source);
      // Only the primary path counts; data recovered from the .bak does not schedule a copy of the
      // old-format file.
      this.backupBeforeSchemaUpgrade = source.equals(this.path) && loaded.schema() < 4;
      this.entries.clear();
      this.entries.putAll(loaded.entries());
      this.pages.clear();
      this.pages.putAll(loaded.pages());
   }

   /**
    * Checks the file size before reading it, then parses with the depth guard, checks the version,
    * validates pages and entries, and rechecks every quota at the end. Pages are capped at 100,
    * validated one by one, and duplicate ids fail the whole file. The default page is put first if
    * the file lacks it; otherwise file order is kept as is. Duplicate entry ids also fail the
    * whole file.
    */
   static Loaded parseFile(Path source) throws IOException {
      if (Files.size(source) > MAX_FILE_BYTES) {
         throw fail("FILE_LIMIT", EditorI18n.tr("cadeditor.message.vaultstore.file_too_large"));
      } else {
         JsonObject root = parse(Files.readString(source));
         // A missing version reads as 0, which is not readable, so such a file is reported as
         // SCHEMA_VERSION rather than as corrupt.
         int schema = integer(root, "version", 0, 0, Integer.MAX_VALUE);
         if (!READABLE.contains(schema)) {
            throw fail("SCHEMA_VERSION", EditorI18n.tr("cadeditor.message.vaultstore.unsupported_vault_version"));
         } else if (root.has("entries") && root.get("entries").isJsonArray()) {
            LinkedHashMap<String, JsonObject> pageMap = new LinkedHashMap();
            pageMap.put("default", defaultPage(0L));
            // Without a "pages" array the result holds only the default page, so every entry ends
            // up on it.
            if (root.has("pages")) {
               if (!root.get("pages").isJsonArray() || root.getAsJsonArray("pages").size() > 100) {
                  throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.pages_invalid"));
               }

               boolean defaultSeen = false;
               LinkedHashMap<String, JsonObject> ordered = new LinkedHashMap();

               for(JsonElement raw : root.getAsJsonArray("pages")) {
                  if (!raw.isJsonObject()) {
                     throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.pages_invalid"));
                  }

                  JsonObject p = validatePage(raw.getAsJsonObject());
                  defaultSeen |= p.get("id").getAsString().equals("default");
                  if (ordered.put(p.get("id").getAsString(), p) != null) {
                     throw fail("BAD_ID", EditorI18n.tr("cadeditor.message.vaultstore.repeat_id"));
                  }
               }

               // A fresh map is made so the file's own default page, if present, keeps its
               // position instead of being forced to the front.
               pageMap = new LinkedHashMap();
               if (!defaultSeen) {
                  pageMap.put("default", defaultPage(0L));
               }

               pageMap.putAll(ordered);
            }

            LinkedHashMap<String, JsonObject> read = new LinkedHashMap();

            for(JsonElement raw : root.getAsJsonArray("entries")) {
               JsonObject e = raw.getAsJsonObject().deepCopy();
               validateStored(e);
               // Entries pointing at a page that is not in the file lose their page field and fall
               // back to the default page instead of failing the load.
               if (e.has("page") && !pageMap.containsKey(e.get("page").getAsString())) {
                  e.remove("page");
               }

               String id = e.get("id").getAsString();
               if (read.put(id, e) != null) {
                  throw fail("BAD_ID", EditorI18n.tr("cadeditor.message.vaultstore.repeat_id"));
               }
            }

            // Quotas are checked after validation because validateStored can change entries, for
            // example by normalizing entity snbt.
            checkQuota(read.values(), pageMap.values());
            return new Loaded(read, pageMap, schema);
         } else {
            throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.entries_missing"));
         }
      }
   }

   /**
    * The default page has an empty name, which pageLabel shows as a localized label.
    */
   private static JsonObject defaultPage(long now) {
      JsonObject p = new JsonObject();
      p.addProperty("id", "default");
      p.addProperty("name", "");
      p.addProperty("created", now);
      p.addProperty("updated", now);
      return p;
   }

   /**
    * Rebuilds a page from only id, name, created and updated, dropping any other fields. The id is
    * "default" or a canonical UUID; the name is limited to 48 chars before stripping and may be
    * empty only for the default page. Missing timestamps become 0, and present ones must be exact
    * non-negative longs.
    */
   private static JsonObject validatePage(JsonObject raw) {
      String id = text(raw, "id", "", 36);
      if (!id.equals("default")) {
         uuid(id);
      }

      String name = text(raw, "name", "", 48).strip();
      if (name.isEmpty() && !id.equals("default")) {
         throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.page_name_empty"));
      } else {
         JsonObject p = new JsonObject();
         p.addProperty("id", id);
         p.addProperty("name", name);

         for(String k : List.of("created", "updated")) {
            long value = 0L;
            if (raw.has(k)) {
               try {
                  value = raw.get(k).getAsBigDecimal().longValueExact();
                  if (value < 0L) {
                     throw new ArithmeticException();
                  }
               } catch (RuntimeException bad) {
                  throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.time_stamp_must_negative_integer"));
               }
            }

            p.addProperty(k, value);
         }

         return p;
      }
   }

   /**
    * Validates a stored entry and normalizes it in place, so callers pass copies. All eight common
    * fields must exist; kind defaults to item and is then written explicitly; a page value of
    * "default" is removed. After that: template kinds get a validated template and lose stack,
    * snbt and hash; entities get normalized snbt and a recomputed hash; items need a stack with a
    * namespaced id, count 1 to 99, comps and removed objects, and string-only component maps.
    */
   private static void validateStored(JsonObject e) {
      for(String key : List.of("id", "name", "tags", "note", "created", "updated", "mcDataVersion", "modVersion")) {
         if (!e.has(key)) {
            throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.missing_entry_field", key));
         }
      }

      uuid(text(e, "id", "", 36));
      text(e, "name", "", 256);
      text(e, "note", "", 200);
      e.add("tags", tags(e));

      for(String k : List.of("created", "updated")) {
         try {
            if (!e.get(k).isJsonPrimitive() || !e.getAsJsonPrimitive(k).isNumber() || e.get(k).getAsBigDecimal().longValueExact() < 0L) {
               throw new ArithmeticException();
            }
         } catch (RuntimeException bad) {
            throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.time_stamp_must_negative_integer"));
         }
      }

      // Writing kind back makes every later kind check read an explicit value instead of the item
      // default.
      e.addProperty("kind", kind(e));
      text(e, "modVersion", "", 128);
      integer(e, "mcDataVersion", 0, 0, Integer.MAX_VALUE);
      if (e.has("page")) {
         String page = text(e, "page", "", 36);
         if (page.equals("default")) {
            e.remove("page");
         } else {
            uuid(page);
         }
      }

      if (e.has("lore")) {
         text(e, "lore", "", 1024);
      }

      // The template kinds are tested first, so an entry of such a kind is judged only by its
      // template, whatever stack fields it carries.
      if (VaultTemplates.supported(kind(e))) {
         e.add("template", VaultTemplates.validate(kind(e), object(e, "template")));
         e.remove("stack");
         e.remove("snbt");
         e.remove("hash");
      } else if (kind(e).equals("entity")) {
         // The hash is recomputed from the normalized snbt rather than trusted from the file, so
         // duplicate detection in saveEntity works on loaded data.
         VaultEntities.Validated valid = VaultEntities.validate(text(e, "snbt", "", MAX_FILE_BYTES));
         e.addProperty("snbt", valid.snbt());
         e.addProperty("hash", entityHash(valid.snbt()));
         e.remove("stack");
      } else {
         JsonObject stack = object(e, "stack");
         if (!stack.has("count")) {
            throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.stack_count_missing"));
         }

         // Requires a lowercase namespace, a colon and a lowercase path; example "ns:some/path"
         // passes, while "Stone" or a value with no colon fails.
         if (!text(stack, "id", "", 256).matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.invalid_item_id"));
         }

         // The count has to be present, checked just above, because the integer fallback of 1
         // would otherwise accept a stack with no count.
         integer(stack, "count", 1, 1, 99);
         object(stack, "comps");
         object(stack, "removed");

         for(String key : List.of("component_snbt", "component_formats")) {
            if (stack.has(key)) {
               for(Entry<String, JsonElement> entry : object(stack, key).entrySet()) {
                  if (!entry.getValue().isJsonPrimitive() || !entry.getValue().getAsJsonPrimitive().isString()) {
                     throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.component_format_snbt_must_text"));
                  }
               }
            }
         }

         text(e, "modVersion", "", 128);
         integer(e, "mcDataVersion", 0, 0, Integer.MAX_VALUE);
      }
   }

   /**
    * Rejects text above 64 MiB, then pre-scans for nesting before Gson parses. The scan counts '{'
    * and '[' outside strings, tracking quotes and backslash escapes so brackets inside string
    * values are ignored. Example: 97 nested arrays fail at the 97th '[' even if the rest of the
    * text is not valid JSON.
    */
   public static JsonObject parse(String text) {
      if (bytes(text) > MAX_FILE_BYTES) {
         throw fail("FILE_LIMIT", EditorI18n.tr("cadeditor.message.vaultstore.import_up_64_mib"));
      } else {
         // Reject overly deep nesting before Gson builds the tree.
         int depth = 0;
         boolean quote = false;
         boolean escape = false;

         for(char c : text.toCharArray()) {
            if (quote) {
               if (escape) {
                  escape = false;
               } else if (c == '\\') {
                  escape = true;
               } else if (c == '"') {
                  quote = false;
               }
            } else if (c == '"') {
               quote = true;
            } else if (c != '{' && c != '[') {
               if (c == '}' || c == ']') {
                  --depth;
               }
            } else if (++depth > 96) {
               throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.json_overset"));
            }
         }

         // Strict mode refuses lenient syntax such as single quotes, comments or unquoted names;
         // the peek after parsing catches trailing content, since parseReader stops after the
         // first value.
         try (JsonReader reader = new JsonReader(new StringReader(text))) {
            reader.setStrictness(Strictness.STRICT);
            JsonElement root = JsonParser.parseReader(reader);
            if (reader.peek() != JsonToken.END_DOCUMENT || !root.isJsonObject()) {
               throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.json_must_object"));
            }

            return root.getAsJsonObject();
         } catch (IOException | JsonParseException e) {
            throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.json_invalid"));
         }
      }
   }

   /**
    * Runs on the writer thread. The snapshot is taken under the monitor and the file I/O runs
    * without it, so requests are not blocked during disk work. Order: re-take a missing lock,
    * store queued backups, store the one-time old-schema copy, rotate, write and force a temp
    * file, copy the current file to .bak, then atomically move the temp file over the path. On
    * failure WRITE_FAILED is recorded, only the first failure in a row is logged, and a retry is
    * scheduled in 2 seconds unless shut down.
    */
   private void write() {
      JsonObject snapshot;
      long captured;
      List<VaultStore.PendingBackup> required;
      long now;
      Path temp;
      synchronized(this) {
         this.pending = null;
         // The write is skipped when memory already matches the file and no backup is queued, or
         // when the store is read-only.
         if (this.revision == this.persisted && this.requiredBackups.isEmpty() || this.readOnly) {
            return;
         }

         snapshot = this.envelope(this.entries.values());
         captured = this.revision;
         // A copy is taken so backups queued while this write runs are left for the next write.
         required = List.copyOf(this.requiredBackups);
         now = this.clock.getAsLong();
         temp = null;
      }

      try {
         // Retries the lock only while the store is still writable; a store made read-only by the
         // lock keeps that state until reconstructed.
         synchronized(this) {
            if (this.lockUnavailable && !this.readOnly) {
               this.acquireLock();
            }

            if (this.lockUnavailable) {
               throw new IOException(EditorI18n.tr("cadeditor.message.vaultstore.unable_get_vault_monopoly_lock"));
            }
         }

         Files.createDirectories(this.path.getParent());

         for(VaultStore.PendingBackup b : required) {
            this.backups.write(b.envelope().toString().getBytes(StandardCharsets.UTF_8), now, b.reason());
            synchronized(this) {
               // Removal is by identity because records with equal contents compare equal, and a
               // separate equal backup queued meanwhile must stay.
               this.requiredBackups.removeIf((x) -> {
                  return x == b;
               });
            }
         }

         // The old file is copied before rotate so the pre-upgrade bytes are stored as this
         // session's "startup" backup; rotate then sees sessionBackup set and writes no second
         // copy.
         if (this.backupBeforeSchemaUpgrade) {
            this.backups.write(Files.readAllBytes(this.path), now, "startup");
            this.backupBeforeSchemaUpgrade = false;
            this.sessionBackup = true;
            this.lastBackupAt = now;
         }

         // Rotation reads the current file, so it must run before the file is replaced.
         this.rotate(now);
         temp = Files.createTempFile(this.path.getParent(), "vault-", ".tmp");
         byte[] encoded = snapshot.toString().getBytes(StandardCharsets.UTF_8);

         // FileChannel.write may write only part of the buffer, hence the loop; force(true) pushes
         // data and metadata to disk before the rename makes the file live.
         try (FileChannel file = FileChannel.open(temp, StandardOpenOption.WRITE)) {
            ByteBuffer buffer = ByteBuffer.wrap(encoded);

            while(buffer.hasRemaining()) {
               file.write(buffer);
            }

            // Without force the rename could become visible while the file's bytes were still
            // unwritten.
            file.force(true);
         }

         // .bak receives the previous contents through its own temp file and an atomic move, so it
         // is never left half-written.
         if (Files.exists(this.path, new LinkOption[0])) {
            Path bakTemp = Files.createTempFile(this.path.getParent(), "vault-bak-", ".tmp");

            try {
               Files.copy(this.path, bakTemp, StandardCopyOption.REPLACE_EXISTING);
               Files.move(bakTemp, this.backup(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } finally {
               Files.deleteIfExists(bakTemp);
            }
         }

         // The atomic replace leaves either the old or the new file at the path, never a partial
         // one.
         Files.move(temp, this.path, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
         // persisted takes the captured revision, not the current one, so edits made during the
         // write keep persisted behind revision and trigger a later write.
         synchronized(this) {
            this.persisted = captured;
            this.writeError = "";
         }
      } catch (IOException | RuntimeException e) {
         synchronized(this) {
            if (this.writeError.isEmpty()) {
               System.getLogger(VaultStore.class.getName()).log(Level.WARNING, EditorI18n.tr("cadeditor.message.vaultstore.write_failed_vault_dropped_save", e));
            }

            this.writeError = "WRITE_FAILED";
            if (!this.writer.isShutdown()) {
               this.pending = this.writer.schedule(this::write, 2L, TimeUnit.SECONDS);
            }
         }
      } finally {
         // After a successful move the temp path no longer exists and deleteIfExists finds
         // nothing; after a failure it removes the leftover.
         if (temp != null) {
            try {
               Files.deleteIfExists(temp);
            } catch (IOException ignored) {
            }
         }
      }

   }

   /**
    * Stores a copy of the current file before it is overwritten: the first write of the session
    * tags it "startup", later writes tag it "daily" once 86,400,000 ms (one day) have passed since
    * the last one. lastBackupAt, when unset, is read from backups.newest(). The flags are updated
    * before the copy is attempted, so a failing backup is logged and reported in backupError
    * instead of being retried on every write.
    */
   private void rotate(long now) {
      if (Files.exists(this.path, new LinkOption[0])) {
         if (this.lastBackupAt == Long.MIN_VALUE) {
            this.lastBackupAt = this.backups.newest();
         }

         // Example: the startup backup is taken at time T, so the next daily copy happens on the
         // first write at or after T + 86,400,000.
         if (!this.sessionBackup || now - this.lastBackupAt >= 86400000L) {
            String reason = this.sessionBackup ? "daily" : "startup";
            this.sessionBackup = true;
            this.lastBackupAt = now;

            try {
               this.backups.write(Files.readAllBytes(this.path), now, reason);
               synchronized(this) {
                  this.backupError = "";
               }
            } catch (IOException | RuntimeException e) {
               synchronized(this) {
                  this.backupError = "BACKUP_FAILED";
               }

               System.getLogger(VaultStore.class.getName()).log(Level.WARNING, EditorI18n.tr("cadeditor.message.vaultstore.backup_failed", e));
            }

         }
      }
   }

   /**
    * Delegates straight to VaultBackups without the monitor.
    */
   public JsonArray listBackups() throws IOException {
      return this.backups.json();
   }

   /**
    * Snapshots the current entries under the monitor and writes them as a "manual" backup on the
    * writer thread, so it is ordered with file writes. The future completes with whatever
    * backups.write returns, or exceptionally on failure or when the writer has been shut down. A
    * read-only store rejects the call before anything is queued.
    */
   public CompletableFuture<String> backupNow() {
      JsonObject snapshot;
      long now;
      CompletableFuture<String> done;
      synchronized(this) {
         this.guardWritable();
         snapshot = this.envelope(this.entries.values());
         now = this.clock.getAsLong();
         done = new CompletableFuture();
      }

      try {
         // execute runs the task as soon as the single thread is free, ahead of writes still
         // waiting for their delay.
         this.writer.execute(() -> {
            try {
               done.complete(this.backups.write(snapshot.toString().getBytes(StandardCharsets.UTF_8), now, "manual"));
            } catch (IOException | RuntimeException failure) {
               done.completeExceptionally(failure);
            }

         });
      } catch (RejectedExecutionException e) {
         done.completeExceptionally(e);
      }

      return done;
   }

   /**
    * Only parses and validates the named backup like a main file; nothing changes until the result
    * is passed to restoreBackup.
    */
   public VaultStore.Loaded readBackup(String name) throws IOException {
      return parseFile(this.backups.resolve(name));
   }

   /**
    * Replaces all entries and pages with loaded data, after queuing the current contents as a
    * "restore" backup so the next write stores them before overwriting. Undo state and every
    * derived cache are cleared because ids may now point at different entries. No quota check runs
    * here; data from parseFile has already passed one.
    */
   public synchronized JsonObject restoreBackup(VaultStore.Loaded loaded) {
      this.guardWritable();
      // Queued before the maps are cleared, so the snapshot holds the state being replaced.
      this.requiredBackups.add(new VaultStore.PendingBackup("restore", this.envelope(this.entries.values())));
      this.entries.clear();
      this.entries.putAll(loaded.entries());
      this.pages.clear();
      this.pages.putAll(loaded.pages());
      this.deleted = List.of();
      this.undoToken = null;
      this.deletedPage = null;
      this.cachedRows.clear();
      this.presetHashes.clear();
      this.sizes.clear();
      this.changed();
      JsonObject out = new JsonObject();
      out.addProperty("restored", this.entries.size());
      out.addProperty("pages", this.pages.size());
      return out;
   }

   public void flush() {
      this.flushNow();
   }

   /**
    * Cancels the delayed write, submits one at once and waits up to 5 seconds for it. Returns true
    * only if memory matches the file afterwards; a timeout or failure records FLUSH_TIMEOUT or
    * WRITE_FAILED and returns false.
    */
   public boolean flushNow() {
      Future<?> barrier;
      synchronized(this) {
         if (this.pending != null) {
            // cancel(false) does not interrupt a write already running; the submitted write queues
            // behind it on the single thread.
            this.pending.cancel(false);
         }

         this.pending = null;
         // After shutdown no write can be submitted, so the result only reports whether everything
         // reached the disk earlier.
         if (this.writer.isShutdown()) {
            return this.persisted == this.revision;
         }

         barrier = this.writer.submit(this::write);
      }

      try {
         barrier.get(5000L, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         return false;
      } catch (ExecutionException | TimeoutException e) {
         synchronized(this) {
            this.writeError = e instanceof TimeoutException ? "FLUSH_TIMEOUT" : "WRITE_FAILED";
         }

         System.getLogger(VaultStore.class.getName()).log(Level.WARNING, EditorI18n.tr("cadeditor.message.vaultstore.vault_exit_failed", e));
         return false;
      }

      synchronized(this) {
         return this.persisted == this.revision;
      }
   }

   /**
    * Flushes, shuts the writer down and releases the file lock only once the writer has stopped,
    * so the lock is never dropped while a write may still be touching the file. Interruption
    * during the wait keeps the lock held and only restores the interrupt flag.
    */
   @Override
   public void close() {
      synchronized(this) {
         if (this.pending != null) {
            this.pending.cancel(false);
         }
      }

      this.flush();
      this.writer.shutdown();

      try {
         // The wait reuses the 5 second flush bound.
         if (this.writer.awaitTermination(5000L, TimeUnit.MILLISECONDS)) {
            this.releaseLock();
         } else {
            // The writer is still busy: release the lock from a daemon thread once it finally stops.
            Thread release = new Thread(() -> {
               try {
                  // Waits in day-long slices so the thread idles until the writer has really
                  // terminated.
                  while(!this.writer.awaitTermination(1L, TimeUnit.DAYS)) {
                  }

                  this.releaseLock();
               } catch (InterruptedException e) {
                  Thread.currentThread().interrupt();
               }

            }, "vault-lock-release");
            release.setDaemon(true);
            release.start();
         }
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }

   }

   /**
    * Releases the lock before closing its channel; a failure is only logged, since nothing more
    * can be done at shutdown.
    */
   private void releaseLock() {
      try {
         if (this.fileLock != null) {
            this.fileLock.release();
         }

         if (this.lockChannel != null) {
            this.lockChannel.close();
         }

      } catch (IOException e) {
         System.getLogger(VaultStore.class.getName()).log(Level.WARNING, EditorI18n.tr("cadeditor.message.vaultstore.vault_file_lock_closed_failed", e));
      }
   }

   /**
    * Maps a future's outcome to Failure codes: a timeout or an interrupt gives NOT_READY so the
    * client can try again, and a failed future gives STORAGE_FAILED with the exception message
    * clipped by reason.
    */
   public static <T> T awaitReady(CompletableFuture<T> future, long timeoutMs) {
      try {
         return future.get(timeoutMs, TimeUnit.MILLISECONDS);
      } catch (TimeoutException e) {
         throw fail("NOT_READY", EditorI18n.tr("cadeditor.message.vaultstore.vault_still_loaded_try_again"));
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw fail("NOT_READY", EditorI18n.tr("cadeditor.message.vaultstore.vault_loading_pending_interruption_try"));
      } catch (ExecutionException e) {
         throw fail("STORAGE_FAILED", EditorI18n.tr("cadeditor.message.vaultstore.vault_loading_failed", reason(e)));
      }
   }

   /**
    * Produces a canonical copy with object keys sorted at every level and array order kept, so
    * equal content hashes alike whatever the key order.
    */
   private static JsonElement sorted(JsonElement e) {
      if (e.isJsonObject()) {
         JsonObject o = new JsonObject();
         e.getAsJsonObject().keySet().stream().sorted().forEach((k) -> {
            o.add(k, sorted(e.getAsJsonObject().get(k)));
         });
         return o;
      } else if (e.isJsonArray()) {
         JsonArray a = new JsonArray();
         e.getAsJsonArray().forEach((v) -> {
            a.add(sorted(v));
         });
         return a;
      } else {
         return e;
      }
   }

   /**
    * SHA-256 in hex over the canonical JSON of only id, count, comps, component_snbt and removed;
    * other fields such as component_formats do not affect duplicate detection. Missing keys are
    * left out rather than stored as null.
    */
   private static String hash(JsonObject stack) {
      JsonObject typed = new JsonObject();

      for(String k : List.of("id", "count", "comps", "component_snbt", "removed")) {
         if (stack.has(k)) {
            typed.add(k, stack.get(k));
         }
      }

      try {
         // SHA-256 is a required algorithm on every Java platform, so NoSuchAlgorithmException is
         // treated as impossible.
         return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(sorted(typed).toString().getBytes(StandardCharsets.UTF_8)));
      } catch (NoSuchAlgorithmException e) {
         throw new AssertionError(e);
      }
   }

   /**
    * The validator gets a copy so it cannot change a stored stack; a Failure passes through with
    * its own code, and any other runtime error becomes INVALID_STACK with a clipped message.
    */
   private VaultStore.Validated validate(VaultStore.Validator validator, JsonObject stack) {
      try {
         return validator.validate(stack.deepCopy());
      } catch (VaultStore.Failure e) {
         throw e;
      } catch (RuntimeException e) {
         throw fail("INVALID_STACK", reason(e));
      }
   }

   /**
    * Falls back to the exception's simple class name when there is no message, and cuts the text
    * to 512 chars.
    */
   public static String reason(Exception e) {
      String s = e.getMessage();
      if (s == null) {
         s = e.getClass().getSimpleName();
      }

      return s.substring(0, Math.min(512, s.length()));
   }

   /**
    * A missing kind means item; any other value outside the four known kinds fails.
    */
   private static String kind(JsonObject e) {
      String k = text(e, "kind", "item", 16);
      if (!Set.of("item", "entity", "block", "player_preset").contains(k)) {
         throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.unknown_vault_category"));
      } else {
         return k;
      }
   }

   /**
    * Reuses hash with the normalized snbt placed in comps under a fixed id, so entity digests
    * compare entities by their normalized text.
    */
   private static String entityHash(String snbt) {
      JsonObject o = new JsonObject();
      o.addProperty("id", "entity");
      o.addProperty("comps", snbt);
      return hash(o);
   }

   /**
    * Builds the row sent to clients: stored fields except hash and lore, and unless full also
    * without stack, snbt and template; then kind, the resolved page and the byte size. Derived
    * fields come from cachedRows while the source object and validator are unchanged; otherwise
    * they are computed and cached. For items a validator Failure does not fail the row:
    * UNAVAILABLE sets compatibilityUnknown, any other code sets incompatible, with the message as
    * reason.
    */
   private JsonObject row(JsonObject stored, VaultStore.Validator validator, boolean full) {
      JsonObject out = new JsonObject();
      stored.entrySet().forEach((field) -> {
         // lore is never sent in rows; it is only used for searching through loreOf.
         if (!field.getKey().equals("hash") && !field.getKey().equals("lore") && (full || !field.getKey().equals("stack") && !field.getKey().equals("snbt") && !field.getKey().equals("template"))) {
            out.add(field.getKey(), field.getValue().deepCopy());
         }

      });
      out.addProperty("kind", kind(stored));
      out.addProperty("page", this.pageOf(stored));
      out.addProperty("bytes", this.size(stored));
      VaultStore.Cached cached;
      // Template rows are always marked compatibilityUnknown, because the validator plays no part
      // in describing them.
      if (VaultTemplates.supported(kind(stored))) {
         String id = stored.get("id").getAsString();
         cached = this.cachedRows.get(id);
         if (cached == null || cached.source() != stored || cached.validator() != validator) {
            JsonObject fields = new JsonObject();
            fields.add("summary", VaultTemplates.describe(kind(stored), object(stored, "template")));
            fields.addProperty("compatibilityUnknown", true);
            cached = new VaultStore.Cached(stored, validator, fields, "");
            this.cachedRows.put(id, cached);
         }

         cached.fields().entrySet().forEach((field) -> {
            out.add(field.getKey(), field.getValue().deepCopy());
         });
         return out;
      } else if (kind(stored).equals("entity")) {
         String id = stored.get("id").getAsString();
         cached = this.cachedRows.get(id);
         if (cached == null || cached.source() != stored || cached.validator() != validator) {
            VaultEntities.Validated valid = VaultEntities.validate(stored.get("snbt").getAsString());
            JsonObject fields = new JsonObject();
            JsonObject entity = new JsonObject();
            entity.addProperty("id", valid.id());
            fields.add("entity", entity);
            fields.add("summary", valid.summary());
            fields.addProperty("translatedName", valid.name());
            boolean known = VaultEntities.registered(valid.id());
            fields.addProperty("compatibility", known);
            if (!known) {
               fields.addProperty("compatibilityUnknown", true);
            }

            cached = new VaultStore.Cached(stored, validator, fields, "");
            this.cachedRows.put(id, cached);
         }

         cached.fields().entrySet().forEach((field) -> {
            out.add(field.getKey(), field.getValue().deepCopy());
         });
         return out;
      } else {
         JsonObject stack = object(stored, "stack");
         JsonObject item = new JsonObject();
         item.add("id", stack.get("id"));
         item.add("count", stack.get("count"));
         out.add("item", item);
         // Items saved under an older data version are flagged so the client can offer the upgrade
         // op.
         if (stored.get("mcDataVersion").getAsInt() < this.dataVersion) {
            out.addProperty("upgradable", true);
         }

         String id = stored.get("id").getAsString();
         cached = this.cachedRows.get(id);
         // Requires both the same object and the same validator instance, so a new validator
         // rebuilds every row once.
         if (cached != null && cached.source() == stored && cached.validator() == validator) {
            cached.fields().entrySet().forEach((field) -> {
               out.add(field.getKey(), field.getValue().deepCopy());
            });
            if (!full) {
               out.remove("stack");
            }

            return out;
         } else {
            JsonObject fields = new JsonObject();
            String lore = "";

            try {
               VaultStore.Validated valid = this.validate(validator, stack);
               fields.add("summary", valid.summary());
               fields.addProperty("translatedName", valid.translatedName());
               lore = clip(valid.lore(), 1024);
            } catch (VaultStore.Failure e) {
               // Validation failure is kept in the cache as well, so an incompatible entry is not
               // revalidated on every list.
               fields.addProperty(e.code.equals("UNAVAILABLE") ? "compatibilityUnknown" : "incompatible", true);
               fields.addProperty("reason", e.getMessage());
            }

            cached = new VaultStore.Cached(stored, validator, fields, lore);
            this.cachedRows.put(id, cached);
            cached.fields().entrySet().forEach((field) -> {
               out.add(field.getKey(), field.getValue().deepCopy());
            });
            if (!full) {
               out.remove("stack");
            }

            return out;
         }
      }
   }

   /**
    * The byte count covers the stored JSON, including fields row leaves out, and is recomputed
    * only when the entry object is replaced.
    */
   private int size(JsonObject stored) {
      String id = stored.get("id").getAsString();
      VaultStore.Sized s = this.sizes.get(id);
      if (s == null || s.source() != stored) {
         s = new VaultStore.Sized(stored, bytes(stored.toString()));
         this.sizes.put(id, s);
      }

      return s.bytes();
   }

   /**
    * Stored lore wins; otherwise lore from the cached validation is used, which exists only after
    * row has run for the entry. list builds each row before matching the query, so the cache is
    * filled by then.
    */
   private String loreOf(JsonObject stored) {
      if (stored.has("lore")) {
         return stored.get("lore").getAsString();
      } else {
         VaultStore.Cached c = this.cachedRows.get(stored.get("id").getAsString());
         return c != null && c.source() == stored ? c.lore() : "";
      }
   }

   /**
    * Cuts to at most max chars and steps back one when the cut would leave a dangling high
    * surrogate; null gives "". Example: "ab" followed by one two-char emoji is 4 chars; max 3
    * would end on the high surrogate, so the result is "ab".
    */
   public static String clip(String text, int max) {
      if (text == null) {
         return "";
      } else if (text.length() <= max) {
         return text;
      } else {
         int end = max;
         // Only the char just before the cut is checked, which is enough because a valid pair can
         // be split at exactly one place.
         if (max > 0 && Character.isHighSurrogate(text.charAt(max - 1))) {
            end = max - 1;
         }

         return text.substring(0, end);
      }
   }

   /**
    * An entry whose page no longer exists is counted and listed as on the default page, without
    * its stored field being changed.
    */
   private String pageOf(JsonObject e) {
      String page = e.has("page") ? e.get("page").getAsString() : "default";
      return this.pages.containsKey(page) ? page : "default";
   }

   /**
    * An empty name, which only the default page may have, shows the localized default label.
    */
   private String pageLabel(String id) {
      JsonObject p = this.pages.get(id);
      String name = p == null ? "" : p.get("name").getAsString();
      return name.isEmpty() ? EditorI18n.tr("cadeditor.message.vaultstore.default_page") : name;
   }

   private JsonObject requirePage(String id) {
      JsonObject p = this.pages.get(id);
      if (p == null) {
         throw fail("PAGE_NOT_FOUND", EditorI18n.tr("cadeditor.message.vaultstore.page_not_found"));
      } else {
         return p;
      }
   }

   private static void setPage(JsonObject e, String page) {
      if (page.equals("default")) {
         e.remove("page");
      } else {
         e.addProperty("page", page);
      }

   }

   /**
    * A missing or empty page value means the default page; any other id must name an existing
    * page, or the save fails with PAGE_NOT_FOUND.
    */
   private String targetPage(JsonObject request) {
      String page = text(request, "page", "default", 36);
      if (page.isEmpty()) {
         return "default";
      } else {
         this.requirePage(page);
         return page;
      }
   }

   /**
    * Compares case-insensitively with every other page name, ignoring the page exceptId, and
    * appends " (n)" from 2 upward until free. The base is clipped so name plus suffix stays within
    * 48 chars. Example: with "Tools" taken, "tools" becomes "tools (2)", then "tools (3)".
    */
   private static String uniquePageName(String wanted, String exceptId, Map<String, JsonObject> within) {
      String base = clip(wanted.strip(), 48);
      String candidate = base;
      int number = 2;

      while(true) {
         boolean taken = false;

         for(JsonObject p : within.values()) {
            if (!p.get("id").getAsString().equals(exceptId) && p.get("name").getAsString().equalsIgnoreCase(candidate)) {
               taken = true;
               break;
            }
         }

         if (!taken) {
            return candidate;
         }

         // The suffix is rebuilt each round, so clipping keeps room for numbers of any length.
         String suffix = " (" + number + ")";
         candidate = clip(base, 48 - suffix.length()) + suffix;
         ++number;
      }
   }

   /**
    * The "default" flag is added only for the default page; kinds is left out when the page has no
    * entries.
    */
   private static JsonObject pageRow(JsonObject p, int count, long bytes, Map<String, Integer> kinds) {
      JsonObject o = new JsonObject();
      o.add("id", p.get("id"));
      o.add("name", p.get("name"));
      if (p.get("id").getAsString().equals("default")) {
         o.addProperty("default", true);
      }

      o.addProperty("count", count);
      o.addProperty("bytes", bytes);
      if (kinds != null && !kinds.isEmpty()) {
         JsonObject k = new JsonObject();
         kinds.forEach(k::addProperty);
         o.add("kinds", k);
      }

      return o;
   }

   /**
    * Adapts a stored entry and its row for VaultQuery; values are read on each call, so the
    * subject stays valid only while both objects are unchanged.
    */
   private VaultQuery.Subject subject(JsonObject e, JsonObject r) {
      return new VaultQuery.Subject() {
         @Override
         public String kind() {
            return VaultStore.kind(e);
         }

         @Override
         public String itemId() {
            return VaultStore.searchableId(r);
         }

         @Override
         public String name() {
            return e.get("name").getAsString();
         }

         @Override
         public String translated() {
            return r.has("translatedName") ? r.get("translatedName").getAsString() : "";
         }

         @Override
         public String lore() {
            return VaultStore.this.loreOf(e);
         }

         @Override
         public List<String> tags() {
            List<String> out = new ArrayList();
            e.getAsJsonArray("tags").forEach((t) -> {
               out.add(t.getAsString());
            });
            return out;
         }

         @Override
         public String note() {
            return e.get("note").getAsString();
         }

         @Override
         public long count() {
            return VaultStore.countOf(r);
         }

         @Override
         public long bytes() {
            return r.get("bytes").getAsLong();
         }

         @Override
         public long created() {
            return e.get("created").getAsLong();
         }

         @Override
         public long updated() {
            return e.get("updated").getAsLong();
         }

         @Override
         public String pageId() {
            return VaultStore.this.pageOf(e);
         }

         @Override
         public String pageName() {
            return VaultStore.this.pageLabel(VaultStore.this.pageOf(e));
         }

         @Override
         public String haystack() {
            // Lowercased with Locale.ROOT so matching does not depend on the system locale; tags
            // appear as their JSON array text, brackets and quotes included.
            return (VaultStore.text(e, "name", "", 256) + " " + VaultStore.text(e, "note", "", 200) + " " + String.valueOf(e.get("tags")) + " " + VaultStore.searchableId(r) + " " + VaultStore.text(r, "translatedName", "", 256)).toLowerCase(Locale.ROOT);
         }
      };
   }

   /**
    * Only item rows carry an item object, so every other kind counts as 1 for the count sort and
    * the count field.
    */
   private static long countOf(JsonObject row) {
      return row.has("item") ? row.getAsJsonObject("item").get("count").getAsLong() : 1L;
   }

   /**
    * Precomputes at most budget uncached rows and returns false when it stopped early, so a caller
    * can spread the work over several calls; true means every row is cached for this validator.
    * Already cached entries cost nothing. Example: budget 2 with three stale entries computes two,
    * then returns false at the third.
    */
   public synchronized boolean warm(VaultStore.Validator validator, int budget) {
      for(JsonObject e : this.entries.values()) {
         VaultStore.Cached c = this.cachedRows.get(e.get("id").getAsString());
         if (c == null || c.source() != e || c.validator() != validator) {
            if (budget-- <= 0) {
               return false;
            }

            this.row(e, validator, false);
         }
      }

      return true;
   }

   /**
    * Forces recomputation even for the same validator instance, for results that may change
    * without any entry changing.
    */
   public synchronized void invalidateRows() {
      this.cachedRows.clear();
      this.presetHashes.clear();
   }

   /**
    * Normalizes the snbt and, unless force is set, returns an existing entity with the same hash
    * marked as duplicate without storing anything. A new entry takes the entity's own name when
    * the given name is missing or blank. stripped and warnings from validation are returned in
    * both cases.
    */
   private JsonObject saveEntity(JsonObject request, VaultStore.Validator validator) {
      String page = this.targetPage(request);
      VaultEntities.Validated valid = VaultEntities.validate(text(request, "snbt", "", MAX_FILE_BYTES));
      String hash = entityHash(valid.snbt());
      JsonObject e = null;
      // The target page is checked before this point, so an unknown page fails even when the
      // entity turns out to be a duplicate.
      if (!bool(request, "force")) {
         for(JsonObject candidate : this.entries.values()) {
            if (kind(candidate).equals("entity") && hash.equals(candidate.get("hash").getAsString())) {
               e = candidate;
               break;
            }
         }
      }

      boolean duplicate = e != null;
      if (!duplicate) {
         e = new JsonObject();
         e.addProperty("id", UUID.randomUUID().toString());
         e.addProperty("kind", "entity");
         e.addProperty("snbt", valid.snbt());
         e.addProperty("hash", hash);
         String name = text(request, "name", valid.name(), 256).strip();
         e.addProperty("name", name.isEmpty() ? valid.name() : name);
         e.add("tags", tags(request));
         e.addProperty("note", text(request, "note", "", 200));
         e.addProperty("created", this.clock.getAsLong());
         e.addProperty("updated", this.clock.getAsLong());
         e.addProperty("mcDataVersion", this.dataVersion);
         e.addProperty("modVersion", this.modVersion);
         setPage(e, page);
         this.put(e);
      }

      JsonObject out = new JsonObject();
      out.add("entry", this.row(e, validator, false));
      out.addProperty("duplicate", duplicate);
      out.add("stripped", valid.stripped());
      out.add("warnings", valid.warnings());
      return out;
   }

   /**
    * Unlike page names, entry names are compared case-sensitively; suffixes start at " (2)" and
    * the base is cut so the whole name fits 256 chars without splitting a surrogate pair. Example:
    * with "Chest" taken, the result is "Chest (2)". Used only for the template kinds.
    */
   private String uniqueName(String wanted, String exceptId) {
      String candidate = wanted;
      int number = 2;

      while(true) {
         boolean taken = false;

         for(JsonObject e : this.entries.values()) {
            if (!e.get("id").getAsString().equals(exceptId) && e.get("name").getAsString().equals(candidate)) {
               taken = true;
               break;
            }
         }

         if (!taken) {
            return candidate;
         }

         String suffix = " (" + number + ")";
         // The cut is taken from wanted, not from the previous candidate, so suffixes never stack
         // up.
         int end = Math.min(wanted.length(), 256 - suffix.length());
         if (end > 0 && Character.isHighSurrogate(wanted.charAt(end - 1))) {
            --end;
         }

         candidate = wanted.substring(0, end) + suffix;
         ++number;
      }
   }

   /**
    * Captures a template from the request and always stores a new entry: template kinds are never
    * checked for duplicates, only given a unique name.
    */
   private JsonObject saveTemplate(JsonObject request, VaultStore.Validator validator) {
      String kind = kind(request);
      String page = this.targetPage(request);
      JsonObject template = VaultTemplates.capture(kind, request);
      JsonObject e = new JsonObject();
      e.addProperty("id", UUID.randomUUID().toString());
      e.addProperty("kind", kind);
      e.add("template", template);
      // Block templates fall back to the captured block id as their name; player presets fall back
      // to a localized label.
      String fallback = kind.equals("block") ? template.get("block").getAsString() : EditorI18n.tr("cadeditor.ui.vault.player_presets");
      String name = text(request, "name", fallback, 256).strip();
      e.addProperty("name", this.uniqueName(name.isEmpty() ? fallback : name, ""));
      e.add("tags", tags(request));
      e.addProperty("note", text(request, "note", "", 200));
      e.addProperty("created", this.clock.getAsLong());
      e.addProperty("updated", this.clock.getAsLong());
      e.addProperty("mcDataVersion", this.dataVersion);
      e.addProperty("modVersion", this.modVersion);
      setPage(e, page);
      this.put(e);
      JsonObject out = new JsonObject();
      out.add("entry", this.row(e, validator, false));
      out.addProperty("duplicate", false);
      return out;
   }

   /**
    * Answers whether any stored player preset already holds every requested section with the same
    * digest. The requested sections are hashed once; presets missing any of them are skipped;
    * saved section digests are cached per entry and recomputed when the entry object or validator
    * changes. The first match in vault order is returned with its id and name.
    */
   private JsonObject hasBackup(JsonObject request, VaultStore.Validator validator) {
      if (!kind(request).equals("player_preset")) {
         throw fail("wrong_kind", EditorI18n.tr("cadeditor.message.vaultstore.backup_check_only_supports_player"));
      } else {
         // A TreeMap gives the sections a fixed comparison order.
         JsonObject requested = VaultTemplates.backupTemplate(request).getAsJsonObject("sections");
         TreeMap<String, String> wanted = new TreeMap();

         for(Entry<String, JsonElement> section : requested.entrySet()) {
            wanted.put(section.getKey(), PlayerPresetHash.section(section.getKey(), section.getValue(), validator));
         }

         // Prunes cached digests of deleted entries before the scan.
         this.presetHashes.keySet().retainAll(this.entries.keySet());
         JsonObject out = new JsonObject();
         out.addProperty("backed_up", false);

         for(Entry<String, JsonObject> entry : this.entries.entrySet()) {
            JsonObject e = entry.getValue();
            if (!kind(e).equals("player_preset")) {
               continue;
            }

            JsonObject saved = e.getAsJsonObject("template").getAsJsonObject("sections");
            // A preset may hold extra sections; only the requested ones have to match.
            if (!saved.keySet().containsAll(wanted.keySet())) {
               continue;
            }

            // The cache is reset as a whole when the entry object or validator changed, so stale
            // digests are never mixed with new ones.
            VaultStore.PresetHashes cached = this.presetHashes.get(entry.getKey());
            if (cached == null || cached.source != e || cached.validator != validator) {
               cached = new VaultStore.PresetHashes(e, validator, new HashMap());
               this.presetHashes.put(entry.getKey(), cached);
            }

            boolean matches = true;

            // A saved section that fails to hash makes this preset a non-match instead of failing
            // the request.
            for(Entry<String, String> section : wanted.entrySet()) {
               String digest = cached.sections.get(section.getKey());
               if (digest == null) {
                  try {
                     digest = PlayerPresetHash.section(section.getKey(), saved.get(section.getKey()), validator);
                  } catch (RuntimeException invalid) {
                     matches = false;
                     break;
                  }

                  cached.sections.put(section.getKey(), digest);
               }

               if (!digest.equals(section.getValue())) {
                  matches = false;
                  break;
               }
            }

            if (matches) {
               out.addProperty("backed_up", true);
               out.add("id", e.get("id"));
               out.add("name", e.get("name"));
               return out;
            }
         }

         return out;
      }
   }

   /**
    * Works on a row, not on a stored entry: the entity, summary and item objects it reads are the
    * ones row adds.
    */
   private static String searchableId(JsonObject e) {
      String id;
      switch (kind(e)) {
         case "entity":
            id = object(e, "entity").get("id").getAsString();
            break;
         case "block":
            id = object(e, "summary").get("block").getAsString();
            break;
         case "player_preset":
            id = "minecraft:player";
            break;
         default:
            id = object(e, "item").get("id").getAsString();
      }

      return id;
   }

   /**
    * Dispatches by kind. For items the size is checked before the validator runs, the normalized
    * stack is hashed, and unless force is set an item whose stored stack hashes the same is
    * returned as a duplicate. New items keep the validator's stack, its hash and lore clipped to
    * 1024 chars.
    */
   private JsonObject save(JsonObject request, VaultStore.Validator validator) {
      if (VaultTemplates.supported(kind(request))) {
         return this.saveTemplate(request, validator);
      } else if (kind(request).equals("entity")) {
         return this.saveEntity(request, validator);
      } else {
         String page = this.targetPage(request);
         // Checking the raw stack's size first keeps oversized input away from the validator.
         if (bytes(object(request, "stack").toString()) > 8388608) {
            throw fail("ENTRY_TOO_LARGE", EditorI18n.tr("cadeditor.message.vaultstore.n8_mib"));
         } else {
            VaultStore.Validated valid = this.validate(validator, object(request, "stack"));
            String hash = hash(valid.stack());
            // Stored stacks are hashed again on each save rather than read from the hash field, so
            // entries without one are still compared.
            if (!bool(request, "force")) {
               for(JsonObject x : this.entries.values()) {
                  if (kind(x).equals("item") && hash.equals(hash(object(x, "stack")))) {
                     JsonObject out = new JsonObject();
                     out.add("entry", this.row(x, validator, false));
                     out.addProperty("duplicate", true);
                     return out;
                  }
               }
            }

            JsonObject e = new JsonObject();
            e.addProperty("id", UUID.randomUUID().toString());
            String name = text(request, "name", valid.name(), 256).strip();
            e.addProperty("name", name.isEmpty() ? valid.name() : name);
            e.add("tags", tags(request));
            e.addProperty("note", text(request, "note", "", 200));
            long now = this.clock.getAsLong();
            e.addProperty("created", now);
            e.addProperty("updated", now);
            e.addProperty("mcDataVersion", this.dataVersion);
            e.addProperty("modVersion", this.modVersion);
            e.addProperty("kind", "item");
            e.add("stack", valid.stack().deepCopy());
            e.addProperty("hash", hash);
            if (!valid.lore().isEmpty()) {
               e.addProperty("lore", clip(valid.lore(), 1024));
            }

            setPage(e, page);
            this.put(e);
            JsonObject out = new JsonObject();
            out.add("entry", this.row(e, validator, false));
            out.addProperty("duplicate", false);
            return out;
         }
      }
   }

   /**
    * Runs without an upgrader, so the upgrade op fails as UNAVAILABLE.
    */
   public synchronized JsonObject execute(JsonObject request, VaultStore.Validator validator) {
      return this.execute(request, validator, (VaultStore.Upgrader)null);
   }

   /**
    * The single entry point: checks the depth of the whole request, reads op, refuses mutations
    * when read-only, dispatches, then adds status fields through decorate. Running under the
    * monitor gives each request a consistent view; mutating branches change state only after their
    * checks pass.
    */
   public synchronized JsonObject execute(JsonObject request, VaultStore.Validator validator, VaultStore.Upgrader upgrader) {
      checkDepth(request);
      String op = text(request, "op", "", 32);
      JsonObject out = new JsonObject();
      // guardWritable always throws here, and it supplies the lock-specific code.
      if (this.readOnly && MUTATIONS.contains(op)) {
         this.guardWritable();
      }

      switch (op) {
         case "save":
            out = this.save(request, validator);
            break;
         case "has_backup":
            out = this.hasBackup(request, validator);
            break;
         case "preview":
            // Reads the stored entry and passes it to VaultTemplates.preview; no state changes.
            out = VaultTemplates.preview(this.require(text(request, "id", "", 36)), request);
            break;
         case "list":
            out = this.list(request, validator);
            break;
         // Returns full rows, stack included, for up to 32 ids and lists unknown ids under missing
         // instead of failing. The whole reply is limited to 22,000 chars.
         case "get": {
            JsonArray found = new JsonArray();
            JsonArray missing = new JsonArray();

            for(String id : ids(request, 32)) {
               JsonObject g = this.entries.get(id);
               if (g == null) {
                  missing.add(id);
               } else {
                  found.add(this.row(g, validator, true));
               }
            }

            out.add("entries", found);
            out.add("missing", missing);
            // This limit is much tighter than the general response cap applied later in decorate.
            if (out.toString().length() > 22000) {
               throw fail("RESPONSE_LIMIT", EditorI18n.tr("cadeditor.message.vaultstore.full_entry_too_big_read"));
            }
            break;
         }
         // Works on a deep copy, so put stores a new object and the identity-keyed caches see the
         // change. A template can be replaced only on player presets and only when the caller's
         // expectedTemplateRevision matches the stored one. Names must be non-blank and are made
         // unique only for template kinds. updated is refreshed even when nothing else changed.
         case "update": {
            JsonObject e = this.require(text(request, "id", "", 36)).deepCopy();
            if (request.has("template")) {
               if (!kind(e).equals("player_preset")) {
                  throw fail("wrong_kind", EditorI18n.tr("cadeditor.message.vaultstore.only_player_preset_support_template"));
               }

               // This optimistic check refuses an edit based on a template read before another
               // change was saved.
               if (!PlayerPresetHash.template(object(e, "template")).equals(text(request, "expectedTemplateRevision", "", 64))) {
                  throw fail("target_changed", EditorI18n.tr("cadeditor.message.vaultstore.preset_content_changed_restart_compare"));
               }

               e.add("template", PlayerPresetValidation.validate(object(request, "template"), validator));
               out.addProperty("templateRevision", PlayerPresetHash.template(object(e, "template")));
            }

            if (request.has("name")) {
               String n = text(request, "name", "", 256).strip();
               if (n.isEmpty()) {
                  throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.name_cannot_empty"));
               }

               // Items and entities may share names; only the template kinds go through
               // uniqueName, which ignores the entry's own id.
               e.addProperty("name", VaultTemplates.supported(kind(e)) ? this.uniqueName(n, e.get("id").getAsString()) : n);
            }

            if (request.has("tags")) {
               e.add("tags", tags(request));
            }

            if (request.has("note")) {
               e.addProperty("note", text(request, "note", "", 200));
            }

            e.addProperty("updated", this.clock.getAsLong());
            this.put(e);
            out.add("entry", this.row(e, validator, false));
            break;
         }
         case "delete": {
            List<String> ids = ids(request, 50);
            List<JsonObject> removed = new ArrayList();

            // Every id is resolved before any removal, so one unknown id fails the whole request
            // with nothing changed.
            for(String id : ids) {
               removed.add(this.require(id));
            }

            for(String id : ids) {
               this.entries.remove(id);
            }

            this.deleted = List.copyOf(removed);
            this.deletedPage = null;
            this.undoToken = UUID.randomUUID().toString();
            // The undo window is 30,000 ms from the injected clock; a new delete replaces earlier
            // undo data and clears any deleted page.
            this.undoUntil = this.clock.getAsLong() + 30000L;
            this.changed();
            out.addProperty("deleted", removed.size());
            out.addProperty("token", this.undoToken);
            out.addProperty("expires", this.undoUntil);
            break;
         }
         // Needs the current token before undoUntil. Restored entries go to the end of the map,
         // and an id taken meanwhile fails ID_CONFLICT with nothing changed. A deleted page is
         // reinserted at its old index if it is still missing and under the limit.
         case "restore": {
            if (this.undoToken == null || !this.undoToken.equals(text(request, "token", "", 36)) || this.clock.getAsLong() >= this.undoUntil) {
               throw fail("UNDO_EXPIRED", EditorI18n.tr("cadeditor.message.vaultstore.undo_expired"));
            }

            LinkedHashMap<String, JsonObject> candidate = new LinkedHashMap(this.entries);

            for(JsonObject e : this.deleted) {
               String id = e.get("id").getAsString();
               if (candidate.containsKey(id)) {
                  throw fail("ID_CONFLICT", EditorI18n.tr("cadeditor.message.vaultstore.undo_entry_id_occupied"));
               }

               candidate.put(id, e);
            }

            LinkedHashMap<String, JsonObject> nextPages = new LinkedHashMap(this.pages);
            // Example: a page deleted from index 2 while only [default, A] remain is never reached
            // by the loop, so putIfAbsent appends it at the end.
            if (this.deletedPage != null && !this.pages.containsKey(this.deletedPage.get("id").getAsString()) && this.pages.size() < 100) {
               nextPages = new LinkedHashMap();
               int index = 0;

               for(Entry<String, JsonObject> p : this.pages.entrySet()) {
                  if (index++ == this.deletedPageIndex) {
                     nextPages.put(this.deletedPage.get("id").getAsString(), this.deletedPage);
                  }

                  nextPages.put(p.getKey(), p.getValue());
               }

               // Also covers the case where the loop already inserted it, since putIfAbsent then
               // does nothing.
               nextPages.putIfAbsent(this.deletedPage.get("id").getAsString(), this.deletedPage);
            }

            checkQuota(candidate.values(), nextPages.values());
            this.entries.clear();
            this.entries.putAll(candidate);
            this.pages.clear();
            this.pages.putAll(nextPages);
            out.addProperty("restored", this.deleted.size());
            this.deleted = List.of();
            this.deletedPage = null;
            this.undoToken = null;
            this.changed();
            break;
         }
         // Copies an entry under a fresh id and timestamps; items keep their name and stack, so
         // the copy knowingly shares the same hash, while template kinds get a unique name.
         case "duplicate": {
            JsonObject e = this.require(text(request, "id", "", 36)).deepCopy();
            e.addProperty("id", UUID.randomUUID().toString());
            if (VaultTemplates.supported(kind(e))) {
               e.addProperty("name", this.uniqueName(e.get("name").getAsString(), ""));
            }

            long now = this.clock.getAsLong();
            e.addProperty("created", now);
            e.addProperty("updated", now);
            this.put(e);
            out.add("entry", this.row(e, validator, false));
            break;
         }
         case "import":
            out = this.importEntries(request, validator);
            break;
         // Serializes the selection once per selection key and revision and serves it in chunks of
         // up to 6000 chars from offset, with nextOffset and done for the next call. Selected
         // entries keep request order; pages are included only when they hold a selected entry, or
         // all of them for "all". Stored hashes are removed from the copies. Example: 10,000 chars
         // at offset 6000 with limit 6000 gives end 10,000 and done true.
         case "export": {
            boolean allEntries = bool(request, "all");
            List<String> selectedIds = allEntries ? List.of() : ids(request, 2000);
            // Ids are joined in request order, so the same set in a different order counts as a
            // new selection and is serialized again.
            String key = allEntries ? "*" : String.join(",", selectedIds);
            if (this.exportText == null || this.exportRevision != this.revision || !key.equals(this.exportKey)) {
               List<JsonObject> selected = new ArrayList();
               if (allEntries) {
                  selected.addAll(this.entries.values());
               } else {
                  for(String id : selectedIds) {
                     selected.add(this.require(id));
                  }
               }

               List<JsonObject> exportedPages = new ArrayList();

               for(JsonObject p : this.pages.values()) {
                  String pid = p.get("id").getAsString();
                  if (!allEntries && !selected.stream().anyMatch((entry) -> {
                     return this.pageOf(entry).equals(pid);
                  })) {
                     continue;
                  }

                  exportedPages.add(p);
               }

               this.exportText = envelope(selected.stream().map((entry) -> {
                  JsonObject copy = entry.deepCopy();
                  copy.remove("hash");
                  return copy;
               }).toList(), exportedPages).toString();
               this.exportKey = key;
               this.exportRevision = this.revision;
            }

            String all = this.exportText;
            // The offset range depends on the cached text, so its length is known before the
            // offset is validated.
            int offset = integer(request, "offset", 0, 0, all.length());
            int limit = integer(request, "limit", 6000, 1, 6000);
            // Refuses an offset that would start in the middle of a surrogate pair; a client
            // following nextOffset never hits this, because the end below is moved past pairs.
            if (offset > 0 && offset < all.length() && Character.isLowSurrogate(all.charAt(offset)) && Character.isHighSurrogate(all.charAt(offset - 1))) {
               throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.offset_cannot_cut_unicode_character"));
            }

            int end = Math.min(all.length(), offset + limit);
            // A chunk may therefore be limit + 1 chars long when its last char would have split a
            // pair.
            if (end < all.length() && end > 0 && Character.isHighSurrogate(all.charAt(end - 1)) && Character.isLowSurrogate(all.charAt(end))) {
               ++end;
            }

            out.addProperty("text", all.substring(offset, end));
            out.addProperty("offset", offset);
            out.addProperty("nextOffset", end);
            out.addProperty("total", all.length());
            out.addProperty("done", end == all.length());
            out.addProperty("revision", this.revision);
            break;
         }
         // Counts entries per tag and pages through them in name order (TreeMap), 100 at a time;
         // offset is capped at 16,000.
         case "tags": {
            Map<String, Integer> counts = new TreeMap();
            this.entries.values().forEach((entry) -> {
               entry.getAsJsonArray("tags").forEach((t) -> {
                  counts.merge(t.getAsString(), 1, Integer::sum);
               });
            });
            JsonArray a = new JsonArray();
            int offset = integer(request, "offset", 0, 0, 16000);
            int limit = integer(request, "limit", 100, 1, 100);
            counts.entrySet().stream().skip((long)offset).limit((long)limit).forEach((t) -> {
               JsonObject r = new JsonObject();
               r.addProperty("name", t.getKey());
               r.addProperty("count", t.getValue());
               a.add(r);
            });
            out.add("tags", a);
            out.addProperty("total", counts.size());
            out.addProperty("nextOffset", offset + a.size());
            out.addProperty("done", offset + a.size() >= counts.size());
            break;
         }
         // The bytes figure serializes the whole vault on every call.
         case "stats": {
            out.addProperty("storage", this.storageLabel());
            if (!this.migration.isEmpty()) {
               out.addProperty("migration", this.migration);
            }

            out.addProperty("entries", this.entries.size());
            long entities = this.entries.values().stream().filter((entry) -> {
               return kind(entry).equals("entity");
            }).count();
            out.addProperty("entities", entities);
            out.addProperty("items", this.entries.values().stream().filter((entry) -> {
               return kind(entry).equals("item");
            }).count());
            out.addProperty("blocks", this.entries.values().stream().filter((entry) -> {
               return kind(entry).equals("block");
            }).count());
            out.addProperty("playerPresets", this.entries.values().stream().filter((entry) -> {
               return kind(entry).equals("player_preset");
            }).count());
            out.addProperty("bytes", bytes(this.envelope(this.entries.values()).toString()));
            out.addProperty("maxEntries", 2000);
            out.addProperty("maxEntryBytes", 8388608);
            out.addProperty("maxFileBytes", MAX_FILE_BYTES);
            out.addProperty("pages", this.pages.size());
            out.addProperty("maxPages", 100);
            out.addProperty("upgradable", this.entries.values().stream().filter(this::upgradable).count());
            out.addProperty("dataVersion", this.dataVersion);
            if (!this.backupError.isEmpty()) {
               out.addProperty("backupError", this.backupError);
            }
            break;
         }
         // One pass over the entries collects count, byte total and kind counts per resolved page;
         // pages without entries get zeros through getOrDefault.
         case "pages": {
            Map<String, int[]> counts = new HashMap();
            Map<String, long[]> sums = new HashMap();
            Map<String, Map<String, Integer>> kinds = new HashMap();

            for(JsonObject e : this.entries.values()) {
               String p = this.pageOf(e);
               counts.computeIfAbsent(p, (k) -> {
                  return new int[1];
               })[0]++;
               sums.computeIfAbsent(p, (k) -> {
                  return new long[1];
               })[0] += (long)this.size(e);
               kinds.computeIfAbsent(p, (k) -> {
                  return new TreeMap<>();
               }).merge(kind(e), 1, Integer::sum);
            }

            // Paging follows page order, so the same offset can return different pages after a
            // page_move.
            int offset = integer(request, "offset", 0, 0, 100);
            int limit = integer(request, "limit", 100, 1, 100);
            JsonArray a = new JsonArray();
            this.pages.values().stream().skip((long)offset).limit((long)limit).forEach((p) -> {
               String id = p.get("id").getAsString();
               a.add(pageRow(p, counts.getOrDefault(id, new int[1])[0], sums.getOrDefault(id, new long[1])[0], (Map)kinds.get(id)));
            });
            out.add("pages", a);
            out.addProperty("total", this.pages.size());
            out.addProperty("nextOffset", offset + a.size());
            out.addProperty("done", offset + a.size() >= this.pages.size());
            break;
         }
         // The new page is appended at the end under a fresh UUID, with a name made unique
         // case-insensitively, and committed through publish so the page's own JSON counts toward
         // the quota.
         case "page_create": {
            String name = text(request, "name", "", 48).strip();
            if (name.isEmpty()) {
               throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.page_name_empty"));
            }

            if (this.pages.size() >= 100) {
               throw fail("PAGE_LIMIT", EditorI18n.tr("cadeditor.message.vaultstore.page_limit", 100));
            }

            long now = this.clock.getAsLong();
            JsonObject p = new JsonObject();
            p.addProperty("id", UUID.randomUUID().toString());
            p.addProperty("name", uniquePageName(name, "", this.pages));
            p.addProperty("created", now);
            p.addProperty("updated", now);
            LinkedHashMap<String, JsonObject> nextPages = new LinkedHashMap(this.pages);
            nextPages.put(p.get("id").getAsString(), p);
            this.publish(new LinkedHashMap(this.entries), nextPages);
            out.add("page", pageRow(p, 0, 0L, (Map)null));
            break;
         }
         // The default page may be renamed to empty to return to its localized label; other pages
         // need a non-empty name. Uniqueness ignores the page itself, so changing only the case of
         // its name is allowed.
         case "page_rename": {
            String id = text(request, "page", "", 36);
            JsonObject p = this.requirePage(id).deepCopy();
            String name = text(request, "name", "", 48).strip();
            if (name.isEmpty() && !id.equals("default")) {
               throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.page_name_empty"));
            }

            // Example: renaming to a name another page already uses case-insensitively gives that
            // name with a " (2)" suffix.
            p.addProperty("name", name.isEmpty() ? "" : uniquePageName(name, id, this.pages));
            p.addProperty("updated", this.clock.getAsLong());
            LinkedHashMap<String, JsonObject> nextPages = new LinkedHashMap(this.pages);
            nextPages.put(id, p);
            this.publish(new LinkedHashMap(this.entries), nextPages);
            out.add("page", pageRow(p, 0, 0L, (Map)null));
            break;
         }
         // Reorders pages by removing the page and inserting it at index to, which ranges over 0
         // to size-1. Example: [default, A, B] with B moved to 0 gives [B, default, A]; the
         // default page has no fixed position.
         case "page_move": {
            String id = text(request, "page", "", 36);
            JsonObject p = this.requirePage(id);
            int to = integer(request, "to", 0, 0, this.pages.size() - 1);
            List<JsonObject> order = new ArrayList(this.pages.values());
            order.remove(p);
            // Since to is at most size-1 and the list has one element fewer after removal, the
            // insert index is always valid.
            order.add(to, p);
            LinkedHashMap<String, JsonObject> nextPages = new LinkedHashMap();
            order.forEach((x) -> {
               nextPages.put(x.get("id").getAsString(), x);
            });
            this.publish(new LinkedHashMap(this.entries), nextPages);
            JsonArray ids = new JsonArray();
            nextPages.keySet().forEach(ids::add);
            out.add("order", ids);
            break;
         }
         case "page_delete":
            out = this.deletePage(request);
            break;
         // Moves up to 100 entries to an existing page by storing copies, so caches see new
         // objects; moving to the default page removes the page field.
         case "move": {
            List<String> ids = ids(request, 100);
            String page = text(request, "page", "", 36);
            this.requirePage(page);
            LinkedHashMap<String, JsonObject> candidate = new LinkedHashMap(this.entries);

            for(String id : ids) {
               JsonObject entry = this.require(id).deepCopy();
               setPage(entry, page);
               candidate.put(id, entry);
            }

            this.publish(candidate, new LinkedHashMap(this.pages));
            out.addProperty("moved", ids.size());
            out.addProperty("page", page);
            break;
         }
         case "upgrade":
            out = this.upgrade(request, upgrader);
            break;
         default:
            throw fail("UNKNOWN_OP", EditorI18n.tr("cadeditor.message.vaultstore.unknown_vault_operation"));
      }

      return this.decorate(out, op, text(request, "requestId", "", 128));
   }

   /**
    * Adds common status fields and refuses a response over 8,388,608 chars. persisted tells the
    * client whether this revision is already on disk.
    */
   public synchronized JsonObject decorate(JsonObject out, String op, String requestId) {
      out.addProperty("ok", true);
      out.addProperty("version", 1);
      out.addProperty("op", op);
      out.addProperty("requestId", requestId);
      out.addProperty("revision", this.revision);
      out.addProperty("persisted", this.persisted == this.revision);
      out.addProperty("readOnly", this.readOnly);
      if (!this.warning.isEmpty()) {
         out.addProperty("warning", this.warning);
      }

      if (!this.writeError.isEmpty()) {
         out.addProperty("storageError", this.writeError);
      }

      // The length counts chars of the serialized JSON, as RESPONSE_CHARS describes.
      if (out.toString().length() > 8388608) {
         throw fail("RESPONSE_LIMIT", EditorI18n.tr("cadeditor.message.vaultstore.respond_8_mi_characters"));
      } else {
         return out;
      }
   }

   /**
    * Filters by kind (default item, "all" for every kind), optional page, every requested tag,
    * then the text query, and sorts with id as tie-breaker for stable paging. A page stops at
    * limit rows or before the row that would take the running JSON length past 20,000 chars.
    */
   private JsonObject list(JsonObject request, VaultStore.Validator validator) {
      JsonObject out = new JsonObject();
      String filter = text(request, "kind", "item", 16);
      if (!Set.of("item", "entity", "block", "player_preset", "all").contains(filter)) {
         throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.unknown_vault_category"));
      } else {
         VaultQuery query = VaultQuery.parse(text(request, "query", "", 256), this.clock.getAsLong());
         JsonArray wanted = tags(request);
         String page = text(request, "page", "", 36);
         if (!page.isEmpty()) {
            this.requirePage(page);
         }

         int offset = integer(request, "offset", 0, 0, 2000);
         int limit = integer(request, "limit", 40, 1, 100);
         String sort = text(request, "sort", "recent", 16);
         if (!SORTS.contains(sort)) {
            throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.sort_invalid"));
         } else {
            boolean reverse = bool(request, "reverse");
            List<JsonObject> rows = new ArrayList();

            for(JsonObject e : this.entries.values()) {
               // Kind and page filters run first so rows are built only for entries that can still
               // match.
               if (!filter.equals("all") && !filter.equals(kind(e)) || !page.isEmpty() && !this.pageOf(e).equals(page)) {
                  continue;
               }

               boolean matches = true;

               // Every requested tag must be present (AND), compared exactly after the stripping
               // done by tags.
               for(JsonElement t : wanted) {
                  if (!e.getAsJsonArray("tags").contains(t)) {
                     matches = false;
                     break;
                  }
               }

               if (matches) {
                  // The row is built before the query runs, because the query reads row fields
                  // such as translatedName and bytes.
                  JsonObject r = this.row(e, validator, false);
                  if (query.isEmpty() || query.matches(this.subject(e, r), this.pinyin)) {
                     rows.add(r);
                  }
               }
            }

            // count, size, saved and the default updated order sort descending; name
            // (case-insensitive) and item sort ascending. reverse flips the primary order only,
            // since the id tie-break is added after it.
            Comparator<JsonObject> comparator;
            switch (sort) {
               case "name":
                  comparator = Comparator.comparing((JsonObject entry) -> {
                     return entry.get("name").getAsString();
                  }, String.CASE_INSENSITIVE_ORDER);
                  break;
               case "item":
                  comparator = Comparator.comparing((JsonObject entry) -> {
                     return searchableId(entry);
                  });
                  break;
               case "count":
                  comparator = Comparator.comparingLong(VaultStore::countOf).reversed();
                  break;
               case "size":
                  comparator = Comparator.comparingLong((JsonObject entry) -> {
                     return entry.get("bytes").getAsLong();
                  }).reversed();
                  break;
               case "saved":
                  comparator = Comparator.comparingLong((JsonObject entry) -> {
                     return entry.get("created").getAsLong();
                  }).reversed();
                  break;
               default:
                  comparator = Comparator.comparingLong((JsonObject entry) -> {
                     return entry.get("updated").getAsLong();
                  }).reversed();
            }

            Comparator<JsonObject> cmp = comparator;
            if (reverse) {
               cmp = comparator.reversed();
            }

            // Ties on the sort key are broken by ascending id, so paging with offsets stays
            // consistent between calls.
            rows.sort(cmp.thenComparing((entry) -> {
               return entry.get("id").getAsString();
            }));
            JsonArray pageRows = new JsonArray();
            int size = 0;

            // nextOffset counts only the rows actually sent, so a client keeps paging until done.
            for(int i = offset; i < rows.size() && pageRows.size() < limit; ++i) {
               int n = rows.get(i).toString().length();
               if (size + n > 20000) {
                  break;
               }

               pageRows.add((JsonElement)rows.get(i));
               size += n;
            }

            out.add("entries", pageRows);
            out.addProperty("total", rows.size());
            out.addProperty("offset", offset);
            out.addProperty("nextOffset", offset + pageRows.size());
            out.addProperty("done", offset + pageRows.size() >= rows.size());
            return out;
         }
      }
   }

   /**
    * Imports from a "text" string holding an envelope, or from the request itself when "text" is
    * absent. Each call handles a window of up to 32 entries from offset and stops early once the
    * results pass 18,000 chars. Each entry is validated and committed on its own through put, so
    * successes stay even if later entries fail; every index gets its own result. Unusable source
    * pages are ignored and their entries go to the default page.
    */
   private JsonObject importEntries(JsonObject request, VaultStore.Validator validator) {
      JsonObject out = new JsonObject();
      JsonObject root = request.has("text") ? parse(text(request, "text", "", MAX_FILE_BYTES)) : request;
      // A missing version counts as 1 here, unlike parseFile, so bare entry lists are accepted.
      if (!READABLE.contains(integer(root, "version", 1, 1, Integer.MAX_VALUE))) {
         throw fail("SCHEMA_VERSION", EditorI18n.tr("cadeditor.message.vaultstore.import_version_supported"));
      } else if (root.has("entries") && root.get("entries").isJsonArray()) {
         JsonArray input = root.getAsJsonArray("entries");
         if (input.size() > 2000) {
            throw fail("ENTRY_LIMIT", EditorI18n.tr("cadeditor.message.vaultstore.import_up_2000"));
         } else {
            Map<String, JsonObject> sourcePages = new HashMap();
            if (root.has("pages") && root.get("pages").isJsonArray()) {
               for(JsonElement raw : root.getAsJsonArray("pages")) {
                  try {
                     if (raw.isJsonObject()) {
                        JsonObject p = validatePage(raw.getAsJsonObject());
                        sourcePages.put(p.get("id").getAsString(), p);
                     }
                  } catch (RuntimeException ignored) {
                  }
               }
            }

            // The whole text is parsed again on every window request, since nothing is kept
            // between calls.
            int offset = integer(request, "offset", 0, 0, 2000);
            int limit = integer(request, "limit", 32, 1, 32);
            JsonArray results = new JsonArray();

            // The results length is checked before each entry, so a window may end a little above
            // 18,000 chars.
            for(int i = offset; i < input.size() && results.size() < limit && results.toString().length() <= 18000; ++i) {
               JsonObject r = new JsonObject();
               r.addProperty("index", i);

               try {
                  JsonObject e = input.get(i).getAsJsonObject().deepCopy();
                  String wantedPage = e.has("page") && e.get("page").isJsonPrimitive() ? e.get("page").getAsString() : "default";
                  // Entity validation runs here first so stripped and warnings can be reported;
                  // validateStored validates the snbt again afterwards.
                  if (kind(e).equals("entity")) {
                     VaultEntities.Validated valid = VaultEntities.validate(text(e, "snbt", "", MAX_FILE_BYTES));
                     r.add("stripped", valid.stripped());
                     r.add("warnings", valid.warnings());
                     if (!VaultEntities.registered(valid.id())) {
                        r.addProperty("compatibilityUnknown", true);
                     }
                  }

                  validateStored(e);
                  String id = e.get("id").getAsString();
                  // Imported entries keep their ids, so importing the same export a second time
                  // fails per entry with ID_CONFLICT.
                  if (this.entries.containsKey(id)) {
                     throw fail("ID_CONFLICT", EditorI18n.tr("cadeditor.message.vaultstore.id_already_exists"));
                  }

                  // Items are revalidated with the current validator; a refused stack is still
                  // stored but marked, and its hash is dropped so itemHashes does not count it.
                  try {
                     if (kind(e).equals("item")) {
                        VaultStore.Validated v = this.validate(validator, object(e, "stack"));
                        e.add("stack", v.stack());
                        e.addProperty("hash", hash(v.stack()));
                        if (!v.lore().isEmpty()) {
                           e.addProperty("lore", clip(v.lore(), 1024));
                        }
                     }
                  } catch (VaultStore.Failure bad) {
                     r.addProperty(bad.code.equals("UNAVAILABLE") ? "compatibilityUnknown" : "incompatible", true);
                     r.addProperty("reason", bad.getMessage());
                     e.remove("hash");
                  }

                  // Template names are made unique against the entries already in the store,
                  // including ones imported earlier in this window.
                  if (VaultTemplates.supported(kind(e))) {
                     e.addProperty("name", this.uniqueName(e.get("name").getAsString(), ""));
                  }

                  // importPage may add the page to pages directly; it is then written together
                  // with this entry by put.
                  boolean hadPage = this.pages.containsKey(wantedPage);
                  setPage(e, this.importPage(wantedPage, sourcePages));
                  try {
                     this.put(e);
                  } catch (VaultStore.Failure refused) {
                     if (!hadPage) {
                        this.pages.remove(wantedPage);
                     }

                     throw refused;
                  }
                  r.addProperty("ok", true);
                  r.addProperty("id", id);
               } catch (RuntimeException bad) {
                  r.addProperty("ok", false);
                  r.addProperty("error", bad instanceof VaultStore.Failure ? ((VaultStore.Failure)bad).code : "BAD_REQUEST");
                  r.addProperty("reason", reason(bad));
               }

               results.add(r);
            }

            out.add("results", results);
            out.addProperty("nextOffset", offset + results.size());
            out.addProperty("done", offset + results.size() >= input.size());
            return out;
         }
      } else {
         throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.entries_missing"));
      }
   }

   /**
    * Keeps a page id that already exists, uses default for the default id, and otherwise recreates
    * the source page under its original id with a name unique in this store. Without a known
    * source page, or at 100 pages, the entry falls back to the default page.
    */
   private String importPage(String wanted, Map<String, JsonObject> sourcePages) {
      if (this.pages.containsKey(wanted)) {
         return wanted;
      } else if (wanted.equals("default")) {
         return "default";
      } else {
         JsonObject source = sourcePages.get(wanted);
         if (source != null && this.pages.size() < 100) {
            JsonObject p = source.deepCopy();
            p.addProperty("name", uniquePageName(source.get("name").getAsString(), wanted, this.pages));
            p.addProperty("updated", this.clock.getAsLong());
            this.pages.put(wanted, p);
            return wanted;
         } else {
            return "default";
         }
      }
   }

   /**
    * The default page cannot be deleted. A non-empty page needs entries set to "move", which sends
    * its entries to target (default unless given, and never the page itself), or "delete", which
    * removes them with undo. The page's index is recorded before removal so restore can put it
    * back in place.
    */
   private JsonObject deletePage(JsonObject request) {
      JsonObject out = new JsonObject();
      String id = text(request, "page", "", 36);
      JsonObject page = this.requirePage(id);
      if (id.equals("default")) {
         throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.default_page_cannot_delete"));
      } else {
         List<JsonObject> inside = new ArrayList();

         for(JsonObject e : this.entries.values()) {
            if (this.pageOf(e).equals(id)) {
               inside.add(e);
            }
         }

         String mode = text(request, "entries", "", 8);
         // Any other mode value, including a missing one, fails PAGE_NOT_EMPTY with the number of
         // entries on the page.
         if (!inside.isEmpty() && !Set.of("move", "delete").contains(mode)) {
            throw fail("PAGE_NOT_EMPTY", EditorI18n.tr("cadeditor.message.vaultstore.page_not_empty", inside.size()));
         } else {
            LinkedHashMap<String, JsonObject> nextPages = new LinkedHashMap(this.pages);
            // The index comes from the order before removal, matching how restore counts
            // positions.
            int index = (new ArrayList(this.pages.keySet())).indexOf(id);
            nextPages.remove(id);
            LinkedHashMap<String, JsonObject> nextEntries = new LinkedHashMap(this.entries);
            if (!inside.isEmpty() && mode.equals("move")) {
               String target = text(request, "target", "default", 36);
               if (target.equals(id) || !nextPages.containsKey(target)) {
                  throw fail("PAGE_NOT_FOUND", EditorI18n.tr("cadeditor.message.vaultstore.page_not_found"));
               }

               for(JsonObject e : inside) {
                  JsonObject copy = e.deepCopy();
                  setPage(copy, target);
                  nextEntries.put(copy.get("id").getAsString(), copy);
               }

               out.addProperty("moved", inside.size());
               out.addProperty("target", target);
            } else if (!inside.isEmpty()) {
               for(JsonObject e : inside) {
                  nextEntries.remove(e.get("id").getAsString());
               }
            }

            this.publish(nextEntries, nextPages);
            // Undo data is replaced only after publish succeeded and only for a non-empty delete;
            // deleting an empty page or moving its entries leaves earlier undo data as it was.
            if (!inside.isEmpty() && mode.equals("delete")) {
               this.deleted = List.copyOf(inside);
               this.deletedPage = page;
               this.deletedPageIndex = index;
               this.undoToken = UUID.randomUUID().toString();
               this.undoUntil = this.clock.getAsLong() + 30000L;
               out.addProperty("deleted", inside.size());
               out.addProperty("token", this.undoToken);
               out.addProperty("expires", this.undoUntil);
            }

            out.addProperty("page", id);
            return out;
         }
      }
   }

   /**
    * Only items with an older recorded data version count; templates and entities are never
    * upgraded.
    */
   private boolean upgradable(JsonObject e) {
      return kind(e).equals("item") && e.get("mcDataVersion").getAsInt() < this.dataVersion;
   }

   /**
    * Needs an upgrader, otherwise UNAVAILABLE. Batch mode walks upgradable items in ascending id
    * order after the cursor after, taking up to limit (default 8, at most 16); otherwise the given
    * ids are used. Each target is upgraded on its own and failures are reported per entry.
    * Successes are committed together after one quota check, with their originals and their pages
    * queued as an "upgrade" backup.
    */
   private JsonObject upgrade(JsonObject request, VaultStore.Upgrader upgrader) {
      if (upgrader == null) {
         throw fail("UNAVAILABLE", EditorI18n.tr("cadeditor.message.vaultstore.upgrade_needs_world"));
      } else {
         List<JsonObject> targets = new ArrayList();
         boolean batch = bool(request, "all");
         String after = "";
         boolean done = true;
         // Example: upgradable ids a < b < c with limit 2 give targets a and b, done false and
         // nextAfter b; the next call with after b takes c and reports done.
         if (batch) {
            after = text(request, "after", "", 36);
            int limit = integer(request, "limit", 8, 1, 16);
            List<JsonObject> candidates = new ArrayList();

            for(JsonObject e : this.entries.values()) {
               if (this.upgradable(e) && e.get("id").getAsString().compareTo(after) > 0) {
                  candidates.add(e);
               }
            }

            candidates.sort(Comparator.comparing((entry) -> {
               return entry.get("id").getAsString();
            }));
            targets.addAll(candidates.subList(0, Math.min(limit, candidates.size())));
            // done is true when nothing beyond this batch remains to be taken, whether or not
            // every upgrade succeeded.
            done = candidates.size() <= limit;
         } else {
            for(String id : ids(request, 16)) {
               targets.add(this.require(id));
            }
         }

         JsonArray results = new JsonArray();
         LinkedHashMap<String, JsonObject> candidate = new LinkedHashMap(this.entries);
         List<JsonObject> originals = new ArrayList();
         long now = this.clock.getAsLong();
         int upgraded = 0;
         String last = after;

         for(JsonObject e : targets) {
            String id = e.get("id").getAsString();
            last = id;
            int from = e.get("mcDataVersion").getAsInt();
            JsonObject result = new JsonObject();
            result.addProperty("id", id);
            result.addProperty("name", e.get("name").getAsString());
            result.addProperty("from", from);

            try {
               if (!kind(e).equals("item")) {
                  throw fail("wrong_kind", EditorI18n.tr("cadeditor.message.vaultstore.upgrade_items_only"));
               }

               // Reachable only through explicit ids, since batch mode picks only older versions.
               if (from > this.dataVersion) {
                  throw fail("NEWER_VERSION", EditorI18n.tr("cadeditor.message.vaultstore.upgrade_newer_version", from, this.dataVersion));
               }

               VaultStore.Validated v;
               try {
                  v = upgrader.upgrade(object(e, "stack").deepCopy(), from);
               } catch (VaultStore.Failure f) {
                  throw f;
               } catch (RuntimeException f) {
                  throw fail("INVALID_STACK", reason(f));
               }

               JsonObject next = e.deepCopy();
               next.add("stack", v.stack().deepCopy());
               next.addProperty("hash", hash(v.stack()));
               // Lore is removed when the upgraded stack has none, so stale lore does not keep
               // matching searches.
               if (v.lore().isEmpty()) {
                  next.remove("lore");
               } else {
                  next.addProperty("lore", clip(v.lore(), 1024));
               }

               next.addProperty("mcDataVersion", this.dataVersion);
               next.addProperty("modVersion", this.modVersion);
               next.addProperty("updated", now);
               if (bytes(next.toString()) > 8388608) {
                  throw fail("ENTRY_TOO_LARGE", EditorI18n.tr("cadeditor.message.vaultstore.n8_mib"));
               }

               candidate.put(id, next);
               originals.add(e);
               ++upgraded;
               result.addProperty("ok", true);
               result.addProperty("to", this.dataVersion);
            } catch (RuntimeException bad) {
               result.addProperty("ok", false);
               result.addProperty("error", bad instanceof VaultStore.Failure ? ((VaultStore.Failure)bad).code : "INVALID_STACK");
               result.addProperty("reason", reason(bad));
            }

            results.add(result);
         }

         // A quota failure here throws from the whole call and discards all successful upgrades in
         // this batch.
         if (!originals.isEmpty()) {
            this.checkQuota(candidate.values());
            List<JsonObject> originalPages = new ArrayList();

            for(JsonObject p : this.pages.values()) {
               if (originals.stream().anyMatch((o) -> {
                  return this.pageOf(o).equals(p.get("id").getAsString());
               })) {
                  originalPages.add(p);
               }
            }

            // The backup holds only the entries being changed and their pages, in the same
            // envelope format as the file.
            this.requiredBackups.add(new VaultStore.PendingBackup("upgrade", envelope(List.copyOf(originals), originalPages)));
            this.entries.clear();
            this.entries.putAll(candidate);
            this.changed();
         }

         JsonObject out = new JsonObject();
         out.add("results", results);
         out.addProperty("upgraded", upgraded);
         out.addProperty("failed", targets.size() - upgraded);
         if (batch) {
            out.addProperty("nextAfter", last);
            out.addProperty("done", done);
         }

         return out;
      }
   }

   /**
    * Reads the stored hash fields, so items kept without a hash, such as ones marked incompatible
    * on import, are not included.
    */
   public synchronized Set<String> itemHashes() {
      Set<String> out = new HashSet();

      for(JsonObject e : this.entries.values()) {
         if (kind(e).equals("item") && e.has("hash")) {
            out.add(e.get("hash").getAsString());
         }
      }

      return out;
   }

   public static String stackHash(JsonObject stack) {
      return hash(stack);
   }

   /**
    * Validates a copy, adding a random id when none is given, so outside callers can check an
    * entry without an id; it reports problems by throwing Failure.
    */
   public static void checkEntry(JsonObject entry) {
      JsonObject copy = entry.deepCopy();
      if (!copy.has("id")) {
         copy.addProperty("id", UUID.randomUUID().toString());
      }

      validateStored(copy);
   }

   public int dataVersion() {
      return this.dataVersion;
   }

   /**
    * Imports prepared groups, each becoming a new page with a unique name; once 100 pages exist,
    * whole groups fail with PAGE_LIMIT. With skipDuplicates, items whose hash matches an existing
    * or already imported item are skipped. Errors are capped at 20 objects while the counters stay
    * complete. Nothing is committed unless at least one entry was imported, and then everything is
    * committed at once.
    */
   public synchronized JsonObject importBatches(List<VaultStore.Batch> batches, boolean skipDuplicates) {
      this.guardWritable();
      Set<String> seen = this.itemHashes();
      LinkedHashMap<String, JsonObject> nextPages = new LinkedHashMap(this.pages);
      LinkedHashMap<String, JsonObject> nextEntries = new LinkedHashMap(this.entries);
      // A running total estimates the envelope size without reserializing: the current envelope
      // plus each added page or entry and 1 byte for its separating comma.
      long total = (long)bytes(this.envelope(this.entries.values()).toString());
      long now = this.clock.getAsLong();
      int imported = 0;
      int skipped = 0;
      int failed = 0;
      JsonArray created = new JsonArray();
      JsonArray errors = new JsonArray();

      for(int g = 0; g < batches.size(); ++g) {
         VaultStore.Batch b = batches.get(g);
         if (!b.items().isEmpty()) {
            // The limit counts pages created earlier in this same call too.
            if (nextPages.size() >= 100) {
               failed += b.items().size();
               if (errors.size() < 20) {
                  JsonObject err = new JsonObject();
                  err.addProperty("group", g);
                  err.addProperty("error", "PAGE_LIMIT");
                  err.addProperty("reason", EditorI18n.tr("cadeditor.message.vaultstore.page_limit", 100));
                  errors.add(err);
               }
            } else {
               JsonObject page = new JsonObject();
               page.addProperty("id", UUID.randomUUID().toString());
               page.addProperty("name", uniquePageName(b.pageName().isBlank() ? EditorI18n.tr("cadeditor.message.vaultstore.imported_page") : b.pageName(), "", nextPages));
               page.addProperty("created", now);
               page.addProperty("updated", now);
               // The page's bytes are counted before its entries; a page that ends up empty is not
               // kept and its bytes are taken back below.
               long pageBytes = (long)(bytes(page.toString()) + 1);
               total += pageBytes;
               int added = 0;

               for(int i = 0; i < b.items().size(); ++i) {
                  VaultStore.Prepared p = b.items().get(i);

                  try {
                     JsonObject e = this.preparedEntry(p, now);
                     setPage(e, page.get("id").getAsString());
                     // Only items with a hash take part in duplicate checks; other kinds and
                     // unhashed items are always added.
                     String digest = kind(e).equals("item") && e.has("hash") ? e.get("hash").getAsString() : null;
                     if (skipDuplicates && digest != null && seen.contains(digest)) {
                        ++skipped;
                     } else {
                        int eb = bytes(e.toString());
                        if (eb > 8388608) {
                           throw fail("ENTRY_TOO_LARGE", EditorI18n.tr("cadeditor.message.vaultstore.n8_mib"));
                        }

                        if (nextEntries.size() >= 2000) {
                           throw fail("ENTRY_LIMIT", EditorI18n.tr("cadeditor.message.vaultstore.vault_up_2000_entries"));
                        }

                        // Example: with 60 MiB already counted, an entry of 5 MiB fails FILE_LIMIT
                        // while smaller later entries can still fit.
                        if (total + (long)eb + 1L > MAX_FILE_BYTES) {
                           throw fail("FILE_LIMIT", EditorI18n.tr("cadeditor.message.vaultstore.vault_file_maximum_64_mib"));
                        }

                        nextEntries.put(e.get("id").getAsString(), e);
                        total += (long)(eb + 1);
                        ++added;
                        ++imported;
                        if (digest != null) {
                           seen.add(digest);
                        }
                     }
                  } catch (RuntimeException bad) {
                     ++failed;
                     if (errors.size() < 20) {
                        JsonObject err = new JsonObject();
                        err.addProperty("group", g);
                        err.addProperty("index", i);
                        err.addProperty("error", bad instanceof VaultStore.Failure ? ((VaultStore.Failure)bad).code : "BAD_REQUEST");
                        err.addProperty("reason", reason(bad));
                        errors.add(err);
                     }
                  }
               }

               // Pages that received no entries are left out, so a group whose items all failed or
               // were skipped creates no page.
               if (added > 0) {
                  nextPages.put(page.get("id").getAsString(), page);
                  JsonObject made = new JsonObject();
                  made.add("id", page.get("id"));
                  made.add("name", page.get("name"));
                  made.addProperty("count", added);
                  created.add(made);
               } else {
                  total -= pageBytes;
               }
            }
         }
      }

      // When nothing was imported the store is left as it was, even if empty pages were prepared.
      if (imported > 0) {
         this.entries.clear();
         this.entries.putAll(nextEntries);
         this.pages.clear();
         this.pages.putAll(nextPages);
         this.changed();
      }

      JsonObject out = new JsonObject();
      out.addProperty("imported", imported);
      out.addProperty("skipped", skipped);
      out.addProperty("failed", failed);
      out.add("pages", created);
      out.add("errors", errors);
      return out;
   }

   /**
    * Handles two shapes. With entry, a copy of a stored entry gets a fresh id and is validated; an
    * item with a prepared stack and no reason takes that stack, its hash, the current data version
    * and lore, while one with a reason keeps its stack and loses its hash. Without entry, a new
    * item is built from the stack and validated. Template names are made unique in both cases.
    */
   private JsonObject preparedEntry(VaultStore.Prepared p, long now) {
      JsonObject e;
      if (p.entry() != null) {
         e = p.entry().deepCopy();
         e.addProperty("id", UUID.randomUUID().toString());
         validateStored(e);
         if (kind(e).equals("item")) {
            // With a reason, mcDataVersion is left as stored, so upgradable still compares against
            // the entry's own version.
            if (p.reason() == null && p.stack() != null) {
               e.add("stack", p.stack().deepCopy());
               e.addProperty("hash", hash(p.stack()));
               e.addProperty("mcDataVersion", this.dataVersion);
               if (p.lore() != null && !p.lore().isEmpty()) {
                  e.addProperty("lore", clip(p.lore(), 1024));
               }
            } else {
               e.remove("hash");
            }
         }

         if (VaultTemplates.supported(kind(e))) {
            e.addProperty("name", this.uniqueName(e.get("name").getAsString(), ""));
         }

         return e;
      } else {
         e = new JsonObject();
         e.addProperty("id", UUID.randomUUID().toString());
         String name = p.name() == null ? "" : clip(p.name().strip(), 256);
         if (name.isEmpty()) {
            name = p.stack().has("id") ? p.stack().get("id").getAsString() : "?";
         }

         e.addProperty("name", name);
         e.add("tags", new JsonArray());
         e.addProperty("note", "");
         e.addProperty("created", now);
         e.addProperty("updated", now);
         // With a reason, the prepared data version is kept instead of the current one, and no
         // hash or lore is written.
         e.addProperty("mcDataVersion", p.reason() == null ? this.dataVersion : p.dataVersion());
         e.addProperty("modVersion", this.modVersion);
         e.addProperty("kind", "item");
         e.add("stack", p.stack().deepCopy());
         if (p.reason() == null) {
            e.addProperty("hash", hash(p.stack()));
            if (p.lore() != null && !p.lore().isEmpty()) {
               e.addProperty("lore", clip(p.lore(), 1024));
            }
         }

         validateStored(e);
         return e;
      }
   }

   /**
    * Walks the tree with an explicit stack instead of recursion and fails once any value sits
    * deeper than 96 levels, so objects that never went through parse are limited too. Example: an
    * object inside an array inside the root is at depth 2.
    */
   public static void checkDepth(JsonElement value) {
      record DepthNode(JsonElement value, int depth) {
      }

      ArrayDeque<DepthNode> todo = new ArrayDeque();
      todo.add(new DepthNode(value, 0));

      while(!todo.isEmpty()) {
         DepthNode n = todo.removeLast();
         if (n.depth() > 96) {
            throw fail("BAD_REQUEST", EditorI18n.tr("cadeditor.message.vaultstore.json_overset"));
         }

         if (n.value().isJsonObject()) {
            n.value().getAsJsonObject().entrySet().forEach((entry) -> {
               todo.add(new DepthNode(entry.getValue(), n.depth() + 1));
            });
         } else if (n.value().isJsonArray()) {
            n.value().getAsJsonArray().forEach((child) -> {
               todo.add(new DepthNode(child, n.depth() + 1));
            });
         }
      }

   }

   static {
      // Initialized here because the fields are declared above without values.
      READABLE = Set.of(1, 2, 3, 4);
      MUTATIONS = Set.of("save", "update", "delete", "restore", "duplicate", "import", "move", "upgrade", "page_create", "page_rename", "page_move", "page_delete");
      SORTS = Set.of("recent", "name", "item", "count", "size", "saved", "updated");
   }

   /**
    * source is compared by identity, so a replaced entry invalidates its cache entry even with
    * identical content.
    */
   private static record Cached(JsonObject source, VaultStore.Validator validator, JsonObject fields, String lore) {
   }

   /**
    * schema is the file's version, used to decide on the pre-upgrade backup.
    */
   public static record Loaded(LinkedHashMap<String, JsonObject> entries, LinkedHashMap<String, JsonObject> pages, int schema) {
   }

   /**
    * Same identity rule as Cached, for the byte count only.
    */
   private static record Sized(JsonObject source, int bytes) {
   }

   /**
    * reason becomes the backup's label when the writer stores envelope.
    */
   private static record PendingBackup(String reason, JsonObject envelope) {
   }

   /**
    * sections is mutable and filled lazily by hasBackup as digests are computed.
    */
   private static record PresetHashes(JsonObject source, VaultStore.Validator validator, Map<String, String> sections) {
   }

   public static record Batch(String pageName, List<VaultStore.Prepared> items) {
   }

   @FunctionalInterface
   public interface Upgrader {
      VaultStore.Validated upgrade(JsonObject stack, int fromVersion);
   }

   /**
    * A non-null reason marks a stack to store without a hash and with its own dataVersion; entry,
    * when set, is an existing stored entry to copy.
    */
   public static record Prepared(JsonObject stack, String name, String lore, int dataVersion, String reason, JsonObject entry) {
   }

   /**
    * The shorter constructor stands for no lore, stored as an empty string, which the save and
    * upgrade paths treat as "nothing to store".
    */
   public static record Validated(JsonObject stack, String name, String translatedName, JsonObject summary, String lore) {
      public Validated(JsonObject stack, String name, String translatedName, JsonObject summary) {
         this(stack, name, translatedName, summary, "");
      }
   }

   /**
    * code is the machine-readable error sent to clients and the message is localized text.
    * Extending IllegalArgumentException means generic RuntimeException catches also receive it,
    * which is why those catches check instanceof to keep the code.
    */
   public static final class Failure extends IllegalArgumentException {
      public final String code;

      public Failure(String code, String message) {
         super(message);
         this.code = code;
      }
   }

   @FunctionalInterface
   public interface Validator {
      VaultStore.Validated validate(JsonObject stack);
   }
}
