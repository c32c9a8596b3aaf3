/*
 * Serves search requests from attached document drivers against per-kind indexes kept in a shared
 * SearchCatalog. A "search" message is validated in request, stored as the pending work of a named
 * view, and answered at once with a progress acknowledgement. tick drains queued registry captures
 * under a small time budget, reports progress, and once a kind's index exists hands the pending
 * query to a two-thread pool whose JSON result is delivered back through Minecraft.execute. Index
 * building goes through offer on a single resource thread, which waits for the pinyin table and
 * English names. The generation string set by reset ties it all together: captures, builds,
 * pending requests and running queries tagged with an older generation are dropped or cancelled,
 * and attach must run before a driver's requests are served.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.oriel.mod.client.DocumentDriver;
import dev.pellano.editor.EditorDiagnostics;
import dev.pellano.editor.registry.search.Pinyin;
import dev.pellano.editor.registry.search.SearchCatalog;
import dev.pellano.editor.registry.search.SearchIndex;

import java.io.BufferedReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public final class SearchChannel {
  /**
   * Holds one slot per canonical kind (index, error code, progress counter, total); failures
   * reported by the catalog itself are logged under "search.build".
   */
  private static final SearchCatalog CATALOG =
      new SearchCatalog(
          (kind, error) -> logFailure("search.build", kind, error));

  /**
   * Two fixed daemon threads with a queue bounded at 32 tasks; once full, execute throws
   * RejectedExecutionException, which submit reports as BUSY.
   */
  private static final ExecutorService QUERIES =
      new ThreadPoolExecutor(
          2,
          2,
          0L,
          TimeUnit.MILLISECONDS,
          new ArrayBlockingQueue<>(32),
          runnable -> {
            Thread thread = new Thread(runnable, "cadeditor-search-query");
            thread.setDaemon(true);
            return thread;
          });

  /**
   * Single daemon thread, so pinyin loading, English name loading, index building and resource-id
   * reads run one at a time in submission order; its queue is also bounded at 32.
   */
  private static final ExecutorService RESOURCES =
      new ThreadPoolExecutor(
          1,
          1,
          0L,
          TimeUnit.MILLISECONDS,
          new ArrayBlockingQueue<>(32),
          runnable -> {
            Thread thread = new Thread(runnable, "cadeditor-search-resources");
            thread.setDaemon(true);
            return thread;
          });

  /**
   * Started once at class initialization; if loading fails this future stays failed, so every
   * later offer goes to its exceptionally branch and marks the kind INDEX_FAILED.
   */
  private static final CompletableFuture<Pinyin> PINYIN =
      CompletableFuture.supplyAsync(
          () -> {
            try {
              return new Pinyin(
                  SearchChannel.class.getResourceAsStream("/assets/cadeditor/ui/js/pinyin-data.js"));
            } catch (Exception e) {
              throw new CompletionException(e);
            }
          },
          RESOURCES);

  /**
   * Starts empty so offers made before any reset index without English names; reset replaces it,
   * and offers already queued keep combining with the future they captured.
   */
  private static CompletableFuture<Map<String, String>> english =
      CompletableFuture.completedFuture(Map.of());
  /**
   * Weak keys let a driver that is no longer referenced drop out; each value maps a view name to
   * its state, capped at 8 views by request.
   */
  private static final Map<DocumentDriver, Map<String, View>> VIEWS = new WeakHashMap<>();
  /**
   * The document object each driver showed when last checked, compared by identity in
   * documentViews.
   */
  private static final Map<DocumentDriver, Object> VIEW_DOCUMENTS = new WeakHashMap<>();

  /**
   * Per-view state: the session issues tokens used for cancellation, pending is the latest request
   * not yet handed to a query, and the last* fields throttle progress patches in tick.
   */
  private static final class View {
    final SearchCatalog.Session session = new SearchCatalog.Session();
    Pending pending;
    /**
     * Start at -1 so the first progress check always sees a change.
     */
    int lastProgress = -1;
    int lastTotal = -1;
    long lastUpdate;
  }

  /**
   * A validated request, with the driver's document and the catalog generation captured so tick
   * can drop it if either changes; token is the session token taken when it arrived.
   */
  private record Pending(String id, String kind, String query, int offset, int limit,
      List<String> ids, Set<String> namespaces, Set<String> tags, Object document,
      String generation, long token) {
  }

  /**
   * Captures waiting for tick, worked head first; ensure keeps at most 8 queued.
   */
  private static final ArrayDeque<Capture> CAPTURES = new ArrayDeque<>();
  /**
   * Kinds whose load was started in this generation, so repeated requests do not start it again;
   * cleared by reset.
   */
  private static final Set<String> CAPTURE_REQUESTED = new HashSet<>();

  private SearchChannel() {
  }

  /**
   * Queue rejection and the INDEX_LIMIT code are expected load conditions and go out as warnings;
   * every other error is logged as a failure.
   */
  private static void logFailure(String stage, String kind, Throwable error) {
    if (error instanceof RejectedExecutionException
        || (error instanceof IllegalArgumentException
            && "INDEX_LIMIT".equals(error.getMessage()))) {
      EditorDiagnostics.warning(stage, kind, error);
    } else {
      EditorDiagnostics.failure(stage, kind, error);
    }
  }

  /**
   * Registers an empty view map and the current document, routes "search" messages to request, and
   * on close cancels every view session so running queries see themselves as cancelled.
   */
  public static void attach(DocumentDriver driver) {
    VIEWS.put(driver, new LinkedHashMap<>());
    VIEW_DOCUMENTS.put(driver, driver.document());
    driver.onMessage("search", value -> request(driver, value));
    driver.onClose(
        () -> {
          VIEW_DOCUMENTS.remove(driver);
          Map<String, View> views = VIEWS.remove(driver);
          if (views != null) views.values().forEach(v -> v.session.cancel());
        });
  }

  /**
   * When the driver's document object has changed, cancels and discards all its views, because
   * their pending requests and tokens belong to the old document.
   */
  private static void documentViews(DocumentDriver driver) {
    if (VIEW_DOCUMENTS.get(driver) == driver.document()) return;
    Map<String, View> views = VIEWS.get(driver);
    if (views != null) {
      views.values().forEach(v -> v.session.cancel());
      views.clear();
    }
    VIEW_DOCUMENTS.put(driver, driver.document());
  }

  /**
   * Starts a new generation: the capture queue and requested set are cleared so kinds load again,
   * slots are reserved ahead of any request, and every view's session is cancelled with its
   * pending request dropped.
   */
  public static void reset(String generation) {
    CATALOG.reset(generation);
    CAPTURES.clear();
    CAPTURE_REQUESTED.clear();
    // KINDS values are registry paths; the "minecraft:" prefix matches the key canonical produces
    // for these kinds.
    for (String path : RegistrySnapshot.KINDS.values()) CATALOG.reserve("minecraft:" + path);
    // Each fixed name goes through canonical so the reserved key equals the one requests will use.
    for (String kind :
        List.of(
            "item_model", "camera_overlay", "profile_texture", "profile_cape",
            "profile_elytra", "loot_table", "recipe", "sprite_atlas", "sprite"))
      CATALOG.reserve(canonical(kind));
    VIEWS.values().forEach(views -> views.values().forEach(v -> {
      v.session.cancel();
      v.pending = null;
    }));
    // The English name load is only started while a level is loaded; otherwise the previous names
    // are kept.
    if (Minecraft.getInstance().level == null) return;
    ResourceManager resources = Minecraft.getInstance().getResourceManager();
    try {
      english =
          CompletableFuture.supplyAsync(
                  () -> {
                    Map<String, String> names = new HashMap<>();
                    // Reads every lang/en_us.json across namespaces, keeping only primitive
                    // entries as strings; when two files define the same key, the one visited
                    // later wins.
                    resources
                        .listResources(
                            "lang", id -> id.getPath().equals("lang/en_us.json"))
                        .forEach(
                            (id, resource) -> {
                              try (BufferedReader reader = resource.openAsReader()) {
                                JsonParser.parseReader(reader)
                                    .getAsJsonObject()
                                    .entrySet()
                                    .forEach(
                                        entry -> {
                                          if (entry.getValue().isJsonPrimitive()) {
                                            names.put(entry.getKey(), entry.getValue().getAsString());
                                          }
                                        });
                              } catch (Exception error) {
                                // A broken language file is logged and skipped while the others
                                // still load.
                                EditorDiagnostics.warning(
                                    "search.external_language_resource", id.toString(), error);
                              }
                            });
                    return Map.copyOf(names);
                  },
                  RESOURCES)
              .exceptionally(
                  error -> {
                    // Any failure yields an empty map so pending offers still build, just without
                    // English names.
                    logFailure("search.language_index", "en_us", error);
                    return Map.of();
                  });
    } catch (RejectedExecutionException busy) {
      // supplyAsync throws at once when the resource queue is full; names fall back to empty.
      logFailure("search.language_queue", "en_us", busy);
      english = CompletableFuture.completedFuture(Map.of());
    }
  }

  /**
   * Maps request kinds to catalog keys, checked in this order: "tags:foo" becomes
   * "tags:minecraft:foo" while "tags:mod:bar" is kept, KINDS keys become "minecraft:" plus their
   * path, special and "enum:" kinds pass through, "recipes" and "loot_tables" take singular
   * catalog names, and any other name without a colon gets "minecraft:", so "foo" becomes
   * "minecraft:foo".
   */
  public static String canonical(String raw) {
    if (raw.startsWith("tags:")) {
      String suffix = raw.substring("tags:".length());
      return "tags:" + (suffix.indexOf(':') < 0 ? "minecraft:" : "") + suffix;
    }
    if (RegistrySnapshot.KINDS.containsKey(raw)) {
      return "minecraft:" + RegistrySnapshot.KINDS.get(raw);
    }
    if (SpriteCatalog.handles(raw)
        || ResourceIds.handles(raw)
        || raw.equals("tooltip_style")
        || raw.equals("equipment_asset")
        || raw.startsWith("enum:")) return raw;
    if (raw.equals("recipes")) return "minecraft:recipe";
    if (raw.equals("loot_tables")) return "minecraft:loot_table";
    return raw.indexOf(':') < 0 ? "minecraft:" + raw : raw;
  }

  /**
   * Reports from an older generation are ignored so they cannot fail a slot of the current one.
   */
  public static void failed(String kind, String generation) {
    if (generation.equals(CATALOG.generation()))
      CATALOG.fail(canonical(kind), "INDEX_FAILED");
  }

  /**
   * Generation is checked here and again on the resource thread, since reset can run while the
   * build waits in the queue.
   */
  public static void offer(String raw, String generation, List<JsonObject> rows) {
    String kind = canonical(raw);
    if (!generation.equals(CATALOG.generation())) return;
    // Indexing waits for both the pinyin table and the English names.
    PINYIN
        .thenCombineAsync(
            english,
            (py, names) -> {
              if (!generation.equals(CATALOG.generation())) return null;
              try {
                List<SearchIndex.Row> minimal = new ArrayList<>(rows.size());
                for (JsonObject row : rows) {
                  // A row's name defaults to its id and its subtitle to its description, then to
                  // empty.
                  String id = string(row, "id", "");
                  String name = string(row, "name", id);
                  String subtitle = string(row, "subtitle", string(row, "description", ""));
                  List<String> tags = new ArrayList<>();
                  // A non-array tags value is ignored; a non-primitive tag element throws and the
                  // kind is marked INDEX_FAILED below.
                  if (row.has("tags") && row.get("tags").isJsonArray())
                    for (JsonElement tag : row.getAsJsonArray("tags")) tags.add(tag.getAsString());
                  String key = string(row, "translation_key", "");
                  // Derives a translation key for five kinds when the row has none; for example
                  // kind minecraft:entity_type with id "minecraft:zombie" gives
                  // "entity.minecraft.zombie", and block id "a:b/c" gives "block.a.b.c".
                  if (key.isEmpty()
                      && (kind.equals("minecraft:item")
                          || kind.equals("minecraft:block")
                          || kind.equals("minecraft:entity_type")
                          || kind.equals("minecraft:mob_effect")
                          || kind.equals("minecraft:enchantment"))) {
                    String type = kind.substring("minecraft:".length());
                    if (type.equals("entity_type")) type = "entity";
                    if (type.equals("mob_effect")) type = "effect";
                    key = type + "." + id.replace(':', '.').replace('/', '.');
                  }
                  minimal.add(
                      new SearchIndex.Row(
                          id,
                          name,
                          string(row, "english_name", names.getOrDefault(key, "")),
                          subtitle,
                          tags,
                          SearchRows.compact(row)));
                }
                CATALOG.build(kind, generation, minimal, py);
              } catch (RuntimeException error) {
                // Failures are recorded only while this generation is current, so stale work never
                // marks a newer slot.
                if (generation.equals(CATALOG.generation())) {
                  logFailure("search.index_rows", kind, error);
                  CATALOG.fail(kind, "INDEX_FAILED");
                }
              }
              return null;
            },
            RESOURCES)
        .exceptionally(
            error -> {
              // Catches failures outside the row loop, such as a failed pinyin or language future,
              // under the same generation rule.
              if (generation.equals(CATALOG.generation())) {
                logFailure("search.index_task", kind, error);
                CATALOG.fail(kind, "INDEX_FAILED");
              }
              return null;
            });
  }

  public static Map<String, Integer> counts() {
    return CATALOG.counts();
  }

  public static boolean currentGeneration(String generation) {
    return generation.equals(CATALOG.generation());
  }

  /**
   * Starts loading a kind ahead of its first request; ensure throws UNAVAILABLE when no level is
   * loaded, and that reaches the caller.
   */
  public static void prepare(String raw) {
    String kind = canonical(raw);
    if (!CAPTURE_REQUESTED.contains(kind)) ensure(kind);
  }

  /**
   * Polls every 10 ms on a query thread until the kind has an index or an error: an error code
   * fails the future with IllegalStateException, a generation change ends it with
   * CancellationException, and a slot that never appears keeps it waiting until then, since no
   * load is started here.
   */
  public static CompletableFuture<List<String>> legacyPages(String raw, String generation) {
    String kind = canonical(raw);
    return CompletableFuture.supplyAsync(
        () -> {
          while (generation.equals(CATALOG.generation())) {
            SearchCatalog.Slot slot = CATALOG.slot(kind);
            if (slot != null && slot.error != null)
              throw new CompletionException(new IllegalStateException(slot.error));
            if (slot != null && slot.index != null) {
              JsonArray rows = new JsonArray();
              slot.index
                  .allRows()
                  .forEach(row -> rows.add(SearchRows.legacy(row)));
              // Every indexed row is converted to its legacy form and passed to
              // RegistryPages.split, and each resulting page is returned as its JSON text.
              return RegistryPages.split(kind, generation, rows, new JsonObject(), 20000).stream()
                  .map(Object::toString)
                  .toList();
            }
            try {
              Thread.sleep(10);
            } catch (InterruptedException e) {
              // Restores the interrupt flag and ends the wait as a cancellation.
              Thread.currentThread().interrupt();
              throw new CancellationException();
            }
          }
          throw new CancellationException();
        },
        QUERIES);
  }

  /**
   * Missing or non-primitive values give the fallback; numbers and booleans come back as their
   * text.
   */
  private static String string(JsonObject o, String key, String fallback) {
    return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : fallback;
  }

  /**
   * An absent key means no filter; a non-array, more than 32 entries, or any element that is not a
   * string of at most 512 chars rejects the whole request, and duplicates collapse.
   */
  private static Set<String> filter(JsonObject o, String key) {
    if (!o.has(key)) return Set.of();
    if (!o.get(key).isJsonArray() || o.getAsJsonArray(key).size() > 32)
      throw new IllegalArgumentException("BAD_REQUEST");
    Set<String> out = new HashSet<>();
    for (JsonElement e : o.getAsJsonArray(key))
      if (e.isJsonPrimitive()
          && e.getAsJsonPrimitive().isString()
          && e.getAsString().length() <= 512) out.add(e.getAsString());
      else throw new IllegalArgumentException("BAD_REQUEST");
    return Set.copyOf(out);
  }

  /**
   * Requests from server sessions and from drivers not attached are ignored; a document change
   * first clears stale views.
   */
  private static void request(DocumentDriver driver, JsonElement value) {
    if (driver.serverSession()) return;
    if (!VIEWS.containsKey(driver)) return;
    documentViews(driver);
    String id = "";
    String kind = "";
    String view = "";
    try {
      // The size limit applies to the serialized message, so anything over 8192 chars is refused
      // before fields are read, and such early errors carry an empty requestId.
      if (value == null
          || !value.isJsonObject()
          || value.toString().length() > 8192)
        throw new IllegalArgumentException("BAD_REQUEST");
      JsonObject o = value.getAsJsonObject();
      for (String key : List.of("requestId", "kind")) {
        if (!o.has(key)
            || !o.get(key).isJsonPrimitive()
            || !o.getAsJsonPrimitive(key).isString()
            || o.get(key).getAsString().isEmpty())
          throw new IllegalArgumentException("BAD_REQUEST");
      }
      for (String key : List.of("query", "view"))
        if (o.has(key)
            && (!o.get(key).isJsonPrimitive()
                || !o.getAsJsonPrimitive(key).isString()))
          throw new IllegalArgumentException("BAD_REQUEST");
      // Offset and limit must be whole numbers: 2.5 reads as 2 through getAsInt, differs from 2.5,
      // and is refused.
      for (String key : List.of("offset", "limit"))
        if (o.has(key)
            && (!o.get(key).isJsonPrimitive()
                || !o.getAsJsonPrimitive(key).isNumber()
                || o.get(key).getAsDouble() != o.get(key).getAsInt()))
          throw new IllegalArgumentException("BAD_REQUEST");
      id = string(o, "requestId", "");
      kind = canonical(string(o, "kind", ""));
      // The view name defaults to the kind, so one view per kind needs no name.
      view = string(o, "view", kind);
      if (id.isEmpty()
          || id.length() > 128
          || kind.length() > 247
          || view.length() > 128
          || view.isEmpty()) throw new IllegalArgumentException("BAD_REQUEST");
      Map<String, View> views = VIEWS.get(driver);
      View state = views.get(view);
      if (state == null) {
        // A ninth distinct view name on one driver is refused with BUSY.
        if (views.size() >= 8) throw new IllegalArgumentException("BUSY");
        state = new View();
        views.put(view, state);
      }
      // Taking a new token supersedes earlier work of this view, because submit's cancellation
      // test is built from it; clearing pending drops any request not yet started.
      long token = state.session.next();
      state.pending = null;
      // A cancel only supersedes earlier work and replies with cancelled true; nothing is queued.
      if (o.has("cancel") && o.get("cancel").getAsBoolean()) {
        JsonObject result = base(id, kind);
        result.addProperty("cancelled", true);
        driver.patch("search.result", result);
        return;
      }
      String query = string(o, "query", "");
      int offset = o.has("offset") ? o.get("offset").getAsInt() : 0;
      // Defaults are offset 0 and limit 80; allowed ranges are offset 0 to 10000 and limit 1 to
      // 200.
      int limit = o.has("limit") ? o.get("limit").getAsInt() : 80;
      if (query.length() > 128
          || offset < 0
          || offset > 10000
          || limit < 1
          || limit > 200) throw new IllegalArgumentException("BAD_REQUEST");
      List<String> ids = null;
      // An ids list switches the request to lookup mode: up to 64 strings of at most 512 chars
      // each.
      if (o.has("ids")) {
        if (!o.get("ids").isJsonArray() || o.getAsJsonArray("ids").size() > 64)
          throw new IllegalArgumentException("BAD_REQUEST");
        ids = new ArrayList<>();
        for (JsonElement item : o.getAsJsonArray("ids"))
          if (item.isJsonPrimitive()
              && item.getAsJsonPrimitive().isString()
              && item.getAsString().length() <= 512) ids.add(item.getAsString());
          else throw new IllegalArgumentException("BAD_REQUEST");
        ids = List.copyOf(ids);
      }
      // A filters value that is not an object throws from Gson and is reported as BAD_REQUEST.
      JsonObject filters = o.has("filters") ? o.getAsJsonObject("filters") : new JsonObject();
      Pending p =
          new Pending(
              id,
              kind,
              query,
              offset,
              limit,
              ids,
              filter(filters, "namespaces"),
              filter(filters, "tags"),
              driver.document(),
              CATALOG.generation(),
              token);
      state.pending = p;
      SearchCatalog.Slot slot = CATALOG.slot(kind);
      // Loading starts only when the slot is missing or idle and unrequested; a slot with an error
      // is left so tick reports that error.
      if (slot == null
          || (slot.index == null
              && slot.error == null
              && !CAPTURE_REQUESTED.contains(kind))) {
        ensure(kind);
        slot = CATALOG.slot(kind);
      }
      JsonObject ack = base(id, kind);
      ack.addProperty("ready", false);
      ack.addProperty("progress", slot == null ? 0 : slot.progress.get());
      ack.addProperty("total", slot == null ? 0 : Math.max(0, slot.total));
      // Phase reads "capturing" while the total is still negative, "building" until an index
      // exists, then "querying"; the actual answer comes later from tick.
      ack.addProperty(
          "phase",
          slot == null || slot.total < 0
              ? "capturing"
              : slot.index == null ? "building" : "querying");
      driver.patch("search.result", ack);
    } catch (RuntimeException error) {
      // Only INDEX_LIMIT, BUSY and UNAVAILABLE pass through as codes; any other failure, Gson
      // exceptions included, is sent as BAD_REQUEST.
      sendError(
          driver,
          id,
          kind,
          error instanceof IllegalArgumentException
                  && Set.of("INDEX_LIMIT", "BUSY", "UNAVAILABLE").contains(String.valueOf(error.getMessage()))
              ? error.getMessage()
              : "BAD_REQUEST");
    }
  }

  /**
   * Fields shared by every reply; generation is the catalog's current one, which submit overwrites
   * with the request's own.
   */
  private static JsonObject base(String id, String kind) {
    JsonObject o = new JsonObject();
    o.addProperty("version", 1);
    o.addProperty("requestId", id);
    o.addProperty("kind", kind);
    o.addProperty("generation", CATALOG.generation());
    return o;
  }

  private static void sendError(DocumentDriver d, String id, String kind, String code) {
    JsonObject o = base(id, kind);
    o.addProperty("ready", false);
    o.addProperty("error", code);
    d.patch("search.result", o);
  }

  /**
   * Reserves the slot and marks the kind requested before starting work, and captures the
   * generation so results arriving after a reset are dropped by offer.
   */
  private static void ensure(String kind) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null) throw new IllegalArgumentException("UNAVAILABLE");
    // For plain registry kinds only the slot is reserved and marked; no capture is started here.
    if (RegistrySnapshot.KINDS.values().stream().anyMatch(p -> kind.equals("minecraft:" + p))) {
      CATALOG.reserve(kind);
      CAPTURE_REQUESTED.add(kind);
      return;
    }
    String generation = CATALOG.generation();
    CATALOG.reserve(kind);
    CAPTURE_REQUESTED.add(kind);
    try {
      // Resource-id, tooltip style and equipment asset kinds are read on the resource thread, and
      // offer then queues the build behind it on the same thread.
      if (ResourceIds.handles(kind) || kind.equals("tooltip_style") || kind.equals("equipment_asset")) {
        ResourceManager resources = mc.getResourceManager();
        CompletableFuture.runAsync(
            () -> {
              try {
                JsonArray rows =
                    ResourceIds.handles(kind)
                        ? ResourceIds.entries(resources, kind)
                        : kind.equals("tooltip_style")
                            ? RegistryChoices.tooltipStyles(resources)
                            : RegistryChoices.equipmentAssets(resources);
                offer(kind, generation, objects(rows));
              } catch (RuntimeException failure) {
                if (generation.equals(CATALOG.generation())) {
                  logFailure("search.resources", kind, failure);
                  CATALOG.fail(kind, "INDEX_FAILED");
                }
              }
            },
            RESOURCES);
        return;
      }
      if (RegistrySupplement.handles(kind)) {
        // Supplement results are ignored after a reset; an "unavailable" availability marks the
        // kind UNAVAILABLE rather than failed.
        RegistrySupplement.read(mc, kind, null)
            .whenComplete(
                (result, supplementError) -> {
                  if (!generation.equals(CATALOG.generation())) return;
                  if (supplementError != null) {
                    logFailure("search.supplement", kind, supplementError);
                    CATALOG.fail(kind, "INDEX_FAILED");
                  } else if (result.context().has("availability")
                      && result.context()
                          .get("availability")
                          .getAsString()
                          .equals("unavailable")) {
                    CATALOG.fail(kind, "UNAVAILABLE");
                  } else {
                    offer(kind, generation, objects(result.entries()));
                  }
                });
        return;
      }
      // At most 8 captures wait at once; since the kind is already in CAPTURE_REQUESTED, later
      // requests see the BUSY slot error instead of retrying until the next reset.
      if (CAPTURES.size() >= 8) throw new IllegalArgumentException("BUSY");
      Iterator<JsonObject> iterator;
      if (SpriteCatalog.handles(kind)) iterator = SpriteCatalog.iterator(kind);
      else if (kind.startsWith("enum:"))
        iterator = objects(RegistryChoices.enumEntries(kind.substring("enum:".length()))).iterator();
      else {
        // The snapshot reads the level's live registries, and sound rows get their subtitle by id,
        // or null when the sound manager has no event for it.
        RegistrySnapshot snapshot =
            new RegistrySnapshot(
                mc.level.registryAccess(),
                id -> {
                  WeighedSoundEvents event = mc.getSoundManager().getSoundEvent(id);
                  return event == null ? null : event.getSubtitle();
                });
        // A "tags:ns:path" kind walks that tag's entries; Identifier.parse throwing on a malformed
        // kind leads to UNKNOWN_KIND below.
        iterator =
            kind.startsWith("tags:")
                ? snapshot.tagIterator(Identifier.parse(kind.substring("tags:".length())))
                : snapshot.iterator(Identifier.parse(kind));
      }
      CAPTURES.add(new Capture(kind, generation, iterator, new ArrayList<>()));
    } catch (RejectedExecutionException busy) {
      // The resource pool's queue was full, so the slot fails with BUSY.
      CATALOG.fail(kind, "BUSY");
    } catch (RuntimeException error) {
      if ("BUSY".equals(error.getMessage())) {
        // The capture queue was full, so the slot is failed with BUSY.
        CATALOG.fail(kind, "BUSY");
        return;
      }
      // Other start failures mark sprite kinds INDEX_FAILED and everything else UNKNOWN_KIND.
      logFailure("search.capture_start", kind, error);
      CATALOG.fail(
          kind, SpriteCatalog.handles(kind) ? "INDEX_FAILED" : "UNKNOWN_KIND");
    }
  }

  /**
   * Any element that is not a JSON object makes getAsJsonObject throw, which the callers record as
   * a load failure.
   */
  private static List<JsonObject> objects(JsonArray rows) {
    List<JsonObject> out = new ArrayList<>(rows.size());
    for (JsonElement row : rows) out.add(row.getAsJsonObject());
    return out;
  }

  /**
   * Works captures for about 350 microseconds per call, one row per step, finishing the head
   * capture before the next; it then clears views of changed documents and advances each pending
   * request.
   */
  public static void tick() {
    long start = System.nanoTime();
    while (!CAPTURES.isEmpty() && System.nanoTime() - start < 350_000L) {
      Capture c = CAPTURES.peek();
      try {
        if (c.iterator().hasNext()) {
          // Caps a capture at 250,000 rows: asking for the 250,001st row fails the kind with
          // INDEX_LIMIT.
          if (c.rows().size() >= 250_000) throw new IllegalArgumentException("INDEX_LIMIT");
          c.rows().add(c.iterator().next());
          SearchCatalog.Slot slot = CATALOG.slot(c.kind());
          // Progress mirrors the captured row count and is what the status patches below report.
          if (slot != null) slot.progress.set(c.rows().size());
        } else {
          CAPTURES.remove();
          // An exhausted capture goes to offer with the generation it started in, so a capture
          // that outlived a reset is dropped there.
          offer(c.kind(), c.generation(), c.rows());
        }
      } catch (RuntimeException error) {
        // The failure is written to the slot, and the view pass below reports it on this same
        // tick.
        CAPTURES.remove();
        logFailure("search.capture", c.kind(), error);
        CATALOG.fail(
            c.kind(),
            "INDEX_LIMIT".equals(error.getMessage()) ? "INDEX_LIMIT" : "INDEX_FAILED");
      }
    }
    // Runs before the pending pass so requests made against an old document are already cleared.
    for (DocumentDriver driver : List.copyOf(VIEWS.keySet())) documentViews(driver);
    for (Map.Entry<DocumentDriver, Map<String, View>> entry : List.copyOf(VIEWS.entrySet())) {
      for (View v : entry.getValue().values()) {
        Pending p = v.pending;
        if (p == null) continue;
        // A request whose document or generation changed is dropped silently and its session
        // cancelled.
        if (entry.getKey().document() != p.document()
            || !p.generation().equals(CATALOG.generation())) {
          v.session.cancel();
          v.pending = null;
          continue;
        }
        SearchCatalog.Slot slot = CATALOG.slot(p.kind());
        // No slot yet means nothing is reserved for the kind, so the request keeps waiting.
        if (slot == null) continue;
        if (slot.error != null) {
          // The error is sent once and the request cleared.
          sendError(entry.getKey(), p.id(), p.kind(), slot.error);
          v.pending = null;
          continue;
        }
        if (slot.index == null) {
          int progress = slot.progress.get();
          long now = System.nanoTime();
          // Status goes out only when progress or total changed and more than 250 ms passed since
          // the last one; a change 100 ms after a report waits for a later tick.
          if ((progress != v.lastProgress || slot.total != v.lastTotal)
              && now - v.lastUpdate > 250_000_000L) {
            JsonObject status = base(p.id(), p.kind());
            status.addProperty("ready", false);
            status.addProperty("progress", progress);
            status.addProperty("total", Math.max(0, slot.total));
            status.addProperty("phase", slot.total < 0 ? "capturing" : "building");
            entry.getKey().patch("search.result", status);
            v.lastProgress = progress;
            v.lastTotal = slot.total;
            v.lastUpdate = now;
          }
          continue;
        }
        // Cleared before submitting so the next tick does not start the same query again.
        v.pending = null;
        submit(entry.getKey(), v, p, slot.index);
      }
    }
  }

  /**
   * Runs the query on the query pool, builds the reply there, and delivers it on the client thread
   * only if it is still not cancelled, the driver still attached and its document unchanged.
   */
  private static void submit(
      DocumentDriver driver, View view, Pending p, SearchIndex index) {
    // A query counts as cancelled once its view takes a newer token or the catalog moves to
    // another generation.
    BooleanSupplier cancelled =
        () -> view.session.cancelled(p.token()).getAsBoolean()
            || !p.generation().equals(CATALOG.generation());
    try {
      QUERIES.execute(
          () -> {
            try {
              SearchIndex.Lookup lookup =
                  p.ids() == null ? null : index.lookup(p.ids(), cancelled);
              // In lookup mode the found rows are the whole answer, so their count serves as the
              // total.
              SearchIndex.Result result =
                  lookup == null
                      ? index.query(
                          p.query(),
                          p.offset(),
                          p.limit(),
                          p.namespaces(),
                          p.tags(),
                          cancelled)
                      : new SearchIndex.Result(lookup.rows(), lookup.rows().size(), lookup.rows().size(), true);
              // Checked before serialization so superseded queries do no further work.
              if (cancelled.getAsBoolean()) return;
              JsonObject json = base(p.id(), p.kind());
              json.addProperty("generation", p.generation());
              json.addProperty("ready", true);
              json.addProperty("offset", p.offset());
              json.addProperty("total", result.total());
              JsonArray rows = new JsonArray();
              // Adds wire rows until 14,000 chars; a plain query stops early and the client pages
              // on, e.g. offset 40 with 30 rows fitting gives nextOffset 70 and done when 70
              // reaches the total, while a lookup or an oversized first row fails as QUERY_FAILED.
              int chars = 0;
              for (SearchIndex.Row row : result.rows()) {
                JsonObject r = SearchRows.wire(row);
                int length = r.toString().length();
                if (chars + length > 14_000) {
                  if (lookup != null || rows.isEmpty())
                    throw new IllegalArgumentException("response row budget exceeded");
                  break;
                }
                rows.add(r);
                chars += length;
              }
              json.add("entries", rows);
              // Lookup replies list the ids that were not found and always report offset 0.
              if (lookup != null) {
                JsonArray missing = new JsonArray();
                lookup.missing().forEach(missing::add);
                json.add("missing", missing);
                json.addProperty("offset", 0);
              }
              int next = (lookup == null ? p.offset() : 0) + rows.size();
              json.addProperty("nextOffset", next);
              json.addProperty("done", next >= result.total());
              // Namespace counts are sent sorted by key, at most 512, with a flag when more exist.
              JsonArray mods = new JsonArray();
              index.namespaces().entrySet().stream()
                  .sorted(Map.Entry.comparingByKey())
                  .limit(512)
                  .forEach(entry -> {
                    JsonObject m = new JsonObject();
                    m.addProperty("id", entry.getKey());
                    m.addProperty("count", entry.getValue());
                    mods.add(m);
                  });
              json.add("namespaces", mods);
              json.addProperty("namespacesTruncated", index.namespaces().size() > 512);
              String wire = json.toString();
              // If the whole reply exceeds 24,000 chars the namespace list is removed entirely
              // rather than shortened.
              if (wire.length() > 24_000) {
                json.remove("namespaces");
                json.addProperty("namespacesTruncated", true);
                wire = json.toString();
              }
              String encoded = wire;
              Minecraft.getInstance()
                  .execute(
                      () -> {
                        if (!cancelled.getAsBoolean()
                            && VIEWS.containsKey(driver)
                            && driver.document() == p.document()) {
                          driver.patchJson("search.result", encoded);
                        }
                      });
            } catch (CancellationException ignored) {
            } catch (RuntimeException queryError) {
              // Only errors of queries still live are logged; the error reply repeats the same
              // checks on the client thread.
              if (!cancelled.getAsBoolean()) {
                logFailure("search.query", p.kind() + " request=" + p.id(), queryError);
              }
              Minecraft.getInstance()
                  .execute(
                      () -> {
                        if (!cancelled.getAsBoolean()
                            && VIEWS.containsKey(driver)
                            && driver.document() == p.document()) {
                          sendError(driver, p.id(), p.kind(), "QUERY_FAILED");
                        }
                      });
            }
          });
    } catch (RejectedExecutionException error) {
      // A full query queue is reported as BUSY at once; pending was already cleared, so the
      // request is not retried.
      sendError(driver, p.id(), p.kind(), "BUSY");
    }
  }

  /**
   * A capture in progress: rows grows on tick until the iterator is exhausted and the list is
   * handed to offer.
   */
  private record Capture(String kind, String generation, Iterator<JsonObject> iterator, List<JsonObject> rows) {
  }
}
