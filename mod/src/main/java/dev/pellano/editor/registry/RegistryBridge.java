/*
 * Connects the client's registry data to attached editor documents, each of which gets its own
 * State and a handler for "registry" messages. A single client tick hook watches for world,
 * language and reload changes. On a change it builds a new RegistryWarmup over the snapshot's
 * registries and empties every document's queues. On every tick it publishes metadata and catalogs
 * to documents once the warmup is complete, then drains queued page batches within a shared time
 * and page budget. Incoming requests are routed by name to handlers that all end in queuePages.
 * Asynchronous results return to the client thread and are dropped if the driver, document or
 * generation changed meanwhile.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.oriel.mod.client.DocumentDriver;
import dev.pellano.editor.EditorDiagnostics;
import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.StackCodec;
import dev.pellano.editor.platform.ClientPlatform;
import dev.pellano.editor.platform.Platform;
import dev.pellano.editor.registry.search.LazyCatalog;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;

/**
 * Publishes registry catalogs to Oriel documents and answers their registry requests.
 *
 * <p>Queued pages are pushed on the client tick within a fixed per-tick time and page budget;
 * requests scoped to a world are dropped once that world, language or reload changes.</p>
 */
public final class RegistryBridge {
    /**
     * Per-document bookkeeping, read and written on the client thread. Both page queues are
     * insertion-ordered, and interactive is always drained before pages. waiting holds deferred
     * requests, which the tick runs one at a time, oldest first, once the warmup is complete. meta
     * and lazySignature are set only for documents with lazy features enabled; the tick uses them
     * to resend metadata when lazy counts change.
     */
    private static final class State {
        Object document;
        boolean pending;
        String generation;
        final LazyCatalog features = new LazyCatalog();
        JsonObject meta;
        String lazySignature = "";
        boolean featureReplyPending;
        final Map<String, CompletableFuture<List<String>>> legacyCatalogs = new LinkedHashMap<>();
        final LinkedHashMap<String, Batch> pages = new LinkedHashMap<>();
        final LinkedHashMap<String, Batch> interactive = new LinkedHashMap<>();
        final List<Runnable> waiting = new ArrayList<>();
    }
    /** Weak keys let closed documents release their registry bridge state. */
    private static final Map<DocumentDriver, State> DOCUMENTS = new WeakHashMap<>();
    /**
     * Incremented on every world, language or reload change; its decimal string becomes the warmup
     * generation. Handlers that do not go through the warmup stamp pages with its current value
     * instead.
     */
    private static final AtomicLong GENERATION = new AtomicLong();
    /**
     * Guards initialize, so the reload and tick listeners are registered only once however many
     * drivers attach.
     */
    private static boolean ticking;

    /**
     * Bumped by both tag and resource reloads. The tick compares it with observedReload, whose
     * starting value of -1 can never equal this counter, which starts at zero.
     */
    private static final AtomicLong RELOAD = new AtomicLong();
    /**
     * world and language hold the last seen level and Language instance and are compared by
     * identity, so a new instance counts as a change even if equal in content.
     */
    private static Object world;
    private static Object language;
    private static long observedReload = -1L;
    private static RegistryWarmup warmup;
    /**
     * Per-catalog counts from the latest snapshot, replaced as a whole on each rebuild and read
     * only by lazyCounts.
     */
    private static Map<String, Integer> LIVE_COUNTS = Map.of();

    /**
     * Sizes of supplement and resource catalogs, written from async tasks, hence a concurrent map.
     * Entries are written only while SearchChannel reports the task's generation as current, and
     * the map is cleared on rebuild.
     */
    private static final Map<String, Integer> EXTRA_COUNTS = new ConcurrentHashMap<>();
    /**
     * Diagnostic maxima reported by performance; they only ever grow and are never reset.
     */
    private static double maxPushMs;
    private static double maxRegistryTickMs;
    private static String maxPushKey;
    /**
     * The 2 ms budget covers all documents together, because pushStart is set once per tick at the
     * first page attempt and is not reset per document.
     */
    private static final long PUSH_BUDGET_NS = 2_000_000L;
    /**
     * Counted across all documents in a tick, so eight pages for one document leaves none for the
     * rest until the next tick.
     */
    private static final int MAX_PUSH_PAGES = 8;
    /**
     * Sources whose counts must all be known before a lazy-feature reply is sent; SearchChannel
     * prepares them whenever a document negotiates lazy catalogs.
     */
    private static final List<String> LAZY_SOURCES = List.of(
        "item_model", "camera_overlay", "profile_texture", "profile_cape", "profile_elytra",
        "loot_table", "recipe"
    );
    /**
     * Running estimate of one page push. After each page it becomes max(50 µs, max(last page, 3/4
     * of the old estimate)), so it rises at once on a slow page and decays by a quarter per faster
     * page. Example: with an estimate of 250 000 ns and a page taking 100 000 ns, the new estimate
     * is max(100 000, 187 500) = 187 500.
     */
    private static long estimatedPageNs = 250_000L;
    private static long maxPageNs;
    private static long pushBudgetOverruns;
    private static int maxPagesPerTick;
    /**
     * Access-ordered (third constructor argument true), so iteration starts at the least recently
     * used entry, which the eviction code removes first among completed futures. Supplement keys
     * start with "supplement:"; resource keys are raw plus context. The whole cache is cleared on
     * every rebuild.
     */
    private static final Map<String, CompletableFuture<List<String>>> RESOURCE_CACHE =
        new LinkedHashMap<>(64, .75F, true);

    private RegistryBridge() {}

    /** Attach a local, non-server document to registry publication and search channels. */
    public static void attach(DocumentDriver driver) {
        // initialize runs before the server-session check, so the first attach of any driver
        // installs the listeners.
        initialize();
        // A second attach for the same driver is a no-op, so channels are never registered twice
        // and existing state is not reset.
        if (driver.serverSession() || DOCUMENTS.containsKey(driver)) return;
        DOCUMENTS.put(driver, new State());
        SearchChannel.attach(driver);
        TooltipChannel.attach(driver);
        VaultChannel.attach(driver);
        DraftChannel.attach(driver);
        ComponentValidationChannel.attach(driver);
        ComponentSchemaChannel.attach(driver);
        GenericSchemaChannel.attach(driver);
        // The handler records the document at arrival and does the work in a later client-thread
        // task. The message is discarded if the driver was closed or its document replaced in
        // between.
        driver.onMessage("registry", value -> {
            Object document = driver.document();
            Minecraft.getInstance().execute(() -> {
                if (DOCUMENTS.containsKey(driver) && driver.document() == document) request(driver, value);
            });
        });
        // Removing the state makes every pending async callback for this driver stop, since they
        // all check DOCUMENTS.containsKey first.
        driver.onClose(() -> DOCUMENTS.remove(driver));
    }

    /** Install client listeners to invalidate caches and detect world or language changes. */
    public static void initialize() {
        if (ticking) return;
        ticking = true;
        RegistrySupplement.initialize();
        // Priming runs in the background before any level exists; its failure is only logged, and
        // the per-world warmup is built on the tick independently.
        CompletableFuture.runAsync(RegistryWarmup::prime).exceptionally(error -> {
            EditorDiagnostics.failure("registry.prime", "startup", error);
            return null;
        });
        ClientPlatform.get().onTagsReload(RELOAD::incrementAndGet);
        ClientPlatform.get().onResourcesReload(RELOAD::incrementAndGet);
        ClientPlatform.get().onTick(client -> {
            long registryTickStart = System.nanoTime();
            // Without a level, the search reset fires only on the first tick after leaving a world
            // (world still set). Clearing world and warmup makes the next level trigger a full
            // rebuild. The early return skips all pushing, so queued batches wait until that
            // rebuild clears them.
            if (client.level == null) {
                if (world != null) {
                    SearchChannel.reset("disconnected");
                    EntityRegistryChannel.invalidateSchemas();
                }
                world = null; warmup = null; return;
            }
            Object currentLanguage = Language.getInstance();
            if (world != client.level || language != currentLanguage || observedReload != RELOAD.get()) {
                world = client.level; language = currentLanguage; observedReload = RELOAD.get();
                EntityRegistryChannel.invalidateSchemas();
                // Safe to call here because the tick runs on the client thread and a level is
                // present; snapshot throws otherwise.
                RegistrySnapshot snapshot = snapshot();
                LIVE_COUNTS = snapshot.catalogCounts();
                Map<String, Supplier<Iterator<JsonObject>>> sources = new LinkedHashMap<>();
                // Each source key is "minecraft:" plus the kind's path, and each supplier opens a
                // fresh iterator over the snapshot, so the warmup can restart a walk.
                RegistrySnapshot.KINDS.forEach((kind, path) -> sources.put(
                    "minecraft:" + path, () -> snapshot.iterator(Identifier.withDefaultNamespace(path))));
                warmup = new RegistryWarmup(Long.toString(GENERATION.incrementAndGet()), sources, true);
                SearchChannel.reset(warmup.generation());
                // Setting generation to null makes the publish condition below true once the new
                // warmup completes, so every document is republished without setting pending.
                DOCUMENTS.values().forEach(s -> {
                    s.generation = null; s.pages.clear(); s.interactive.clear();
                    s.waiting.clear(); s.legacyCatalogs.clear();
                });
                RESOURCE_CACHE.clear();
                EXTRA_COUNTS.clear();
                // Lazy sources are prepared only if some document has negotiated lazy catalogs,
                // and only those documents are marked to receive a fresh feature reply.
                if (DOCUMENTS.values().stream().anyMatch(s -> s.features.enabled())) {
                    for (String source : LAZY_SOURCES) SearchChannel.prepare(source);
                    DOCUMENTS.values().forEach(s -> { if (s.features.enabled()) s.featureReplyPending = true; });
                }
            }
            warmup.tick(); SearchChannel.tick();
            long pushStart = 0L; int count = 0; String pushedKey = null;
            // Iterates a copy of the entries, so callbacks that add or remove drivers during the
            // loop cannot invalidate the iteration over the WeakHashMap.
            for (Map.Entry<DocumentDriver, State> entry : List.copyOf(DOCUMENTS.entrySet())) {
                DocumentDriver d = entry.getKey(); State s = entry.getValue();
                if (d.serverSession() || d.document() == null) continue;
                // On a document swap all queues are emptied. The publish at the check below waits
                // for the next tick, because that check requires the document to be unchanged.
                boolean changed = d.document() != s.document;
                if (changed) {
                    s.document = d.document();
                    s.features.document(d.document());
                    s.pending = true; s.pages.clear(); s.interactive.clear();
                    s.generation = null;
                    s.legacyCatalogs.clear();
                    if (!s.features.enabled()) s.featureReplyPending = false;
                }
                // While any lazy source still reports a negative (unknown) count, continue skips
                // everything else for this document this tick, including draining its queues.
                // Example: if the recipe count is still -1, nothing is sent to the document.
                if (s.featureReplyPending) {
                    Map<String, Integer> known = SearchChannel.counts();
                    if (LAZY_SOURCES.stream().anyMatch(
                        raw -> known.getOrDefault(SearchChannel.canonical(raw), -1) < 0
                    )) continue;
                    featureReply(d, s); s.featureReplyPending = false;
                }
                // Publishes when the document asked for it (pending) or holds an older generation,
                // and only after the warmup has finished.
                if (!changed && (s.pending || !warmup.generation().equals(s.generation))
                    && warmup.complete()) {
                    s.pending = false; publish(d);
                }
                // Lazy counts are rebuilt every tick, but the stored meta is resent only when its
                // JSON text differs from the last one sent.
                if (s.features.enabled() && s.meta != null && warmup.complete()) {
                    JsonObject lazy = lazyCounts(); String signature = lazy.toString();
                    if (!signature.equals(s.lazySignature)) {
                        s.lazySignature = signature; s.meta.add("lazy", lazy);
                        queue(d, "registry.meta", s.meta.toString());
                    }
                }
                // Runs one deferred request per tick; it may defer itself again, as entityRequest
                // does.
                if (warmup.complete() && !s.waiting.isEmpty()) s.waiting.removeFirst().run();
                // The first page of a tick is always tried. Later pages need at least
                // estimatedPageNs left in the budget. Example: 1.8 ms into the tick with a 250 µs
                // estimate leaves 200 µs, so the loop stops.
                while ((!s.interactive.isEmpty() || !s.pages.isEmpty()) && count < MAX_PUSH_PAGES) {
                    long now = System.nanoTime();
                    if (pushStart == 0L) pushStart = now;
                    long remaining = PUSH_BUDGET_NS - (now - pushStart);
                    if (remaining <= 0L || (count > 0 && remaining < estimatedPageNs)) break;
                    LinkedHashMap<String, Batch> queue =
                        s.interactive.isEmpty() ? s.pages : s.interactive;
                    Map.Entry<String, Batch> batch = queue.entrySet().iterator().next();
                    // Entity batches whose scope went stale are discarded without sending
                    // anything.
                    if (batch.getValue().scope != null && !batch.getValue().scope.current(d)) {
                        queue.remove(batch.getKey()); continue;
                    }
                    if (!batch.getValue().pages.hasNext()) { queue.remove(batch.getKey()); continue; }
                    // Rechecked because discarding stale or empty batches above can use up the
                    // budget without pushing a page.
                    if (System.nanoTime() - pushStart >= PUSH_BUDGET_NS) break;
                    long pageStart = System.nanoTime();
                    d.patchJson(batch.getValue().key, batch.getValue().pages.next());
                    long pageNs = System.nanoTime() - pageStart;
                    maxPageNs = Math.max(maxPageNs, pageNs);
                    estimatedPageNs = Math.max(50_000L, Math.max(pageNs, estimatedPageNs * 3L / 4L));
                    // Removing and re-putting the batch moves it to the end of its queue, so
                    // batches in the same queue alternate one page at a time.
                    count++; pushedKey = batch.getValue().key; queue.remove(batch.getKey());
                    if (batch.getValue().pages.hasNext()) queue.put(batch.getKey(), batch.getValue());
                }
            }
            // An overrun is counted when the tick's pushing exceeded 2 ms, which a single slow
            // page can cause, since the budget is checked only before each page.
            long pushNs = pushStart == 0L ? 0L : System.nanoTime() - pushStart;
            if (pushNs > PUSH_BUDGET_NS) pushBudgetOverruns++;
            maxPagesPerTick = Math.max(maxPagesPerTick, count);
            // maxPushKey names the last patch key pushed in the tick that set the maximum, not
            // necessarily the slowest page.
            if (pushNs / 1_000_000.0 > maxPushMs) {
                maxPushMs = pushNs / 1_000_000.0; maxPushKey = pushedKey;
            }
            maxRegistryTickMs = Math.max(maxRegistryTickMs,
                (System.nanoTime() - registryTickStart) / 1_000_000.0);
        });
    }

    /** Aggregate registry diagnostics for Oriel performance snapshots. */
    public static JsonObject performance() {
        // Starts from the warmup's own metrics when one exists and adds the push counters to that
        // object.
        JsonObject metrics = warmup == null ? new JsonObject() : warmup.metrics();
        metrics.addProperty("max_push_tick_ms", maxPushMs);
        metrics.addProperty("max_push_key", maxPushKey);
        metrics.addProperty("max_registry_tick_ms", maxRegistryTickMs);
        metrics.addProperty("push_budget_ms", PUSH_BUDGET_NS / 1_000_000.0);
        metrics.addProperty("max_push_page_ms", maxPageNs / 1_000_000.0);
        metrics.addProperty("max_push_pages_per_tick", maxPagesPerTick);
        metrics.addProperty("push_budget_overruns", pushBudgetOverruns);
        return metrics;
    }

    /**
     * Throws when called off the client thread or without a level. The generic request path
     * catches this and drops the request; the entity check only calls it when a level exists.
     */
    private static RegistrySnapshot snapshot() {
        Minecraft mc = Minecraft.getInstance();
        if (!mc.isSameThread()) throw new IllegalStateException(EditorI18n.tr(
            "cadeditor.message.registrybridge.ab3a81a4e7"));
        if (mc.level == null) throw new IllegalStateException(EditorI18n.tr(
            "cadeditor.message.componentschemachannel.380c513b2e"));
        return new RegistrySnapshot(mc.level.registryAccess(),
            id -> {
                WeighedSoundEvents events = mc.getSoundManager().getSoundEvent(id);
                return events == null ? null : events.getSubtitle();
            });
    }


    /**
     * Records the generation before queuing anything, so the tick does not publish again for the
     * same warmup. Metadata goes first, then each catalog's pages in the bulk queue, so later
     * interactive requests overtake them. With lazy features on, catalogs that LazyCatalog treats
     * as lazy are left for the document to request.
     */
    private static void publish(DocumentDriver driver) {
        if (warmup == null || !warmup.complete()) return;
        final String generation = warmup.generation();
        State state = DOCUMENTS.get(driver);
        state.generation = generation;
        JsonObject meta = new JsonObject();
        meta.addProperty("version", 1);
        meta.addProperty("mc_version", SharedConstants.getCurrentVersion().name());
        meta.addProperty("locale", Minecraft.getInstance().getLanguageManager().getSelected());
        meta.addProperty("generated_at", Instant.now().toString());
        meta.addProperty("generation", generation);
        meta.addProperty("entity_world_scope", true);
        JsonArray mods = new JsonArray();
        Platform.get().modIds().stream().sorted().forEach(mods::add);
        meta.add("mods", mods);
        // Gson stores the object itself, so counts filled after this add still appear in meta.
        JsonObject counts = new JsonObject(); meta.add("counts", counts);
        RegistrySnapshot.KINDS.forEach((kind, path) -> {
            RegistryIndex index = warmup.index("minecraft:" + path);
            counts.addProperty(kind, index == null ? 0 : index.size);
        });
        meta.add("performance", performance());
        // Only lazy-enabled documents keep meta, so the tick can patch in new lazy counts later.
        if (state.features.enabled()) {
            JsonObject lazy = lazyCounts(); meta.add("lazy", lazy);
            state.lazySignature = lazy.toString(); state.meta = meta;
        }
        queue(driver, "registry.meta", meta.toString());
        RegistrySnapshot.KINDS.forEach((kind, path) -> {
            RegistryIndex index = warmup.index("minecraft:" + path);
            if (index != null && (!state.features.enabled() || !LazyCatalog.lazy(kind, index.size))) {
                initialPages(driver, "registry." + kind, index, false);
            }
        });
        // Trim patterns travel through the supplement path with priority false, entering the bulk
        // queue like the other published catalogs.
        JsonObject patterns = new JsonObject(); patterns.addProperty("name", "trim_patterns");
        if (!state.features.enabled() || !LazyCatalog.lazy(
            "trim_patterns", warmup.index("minecraft:trim_pattern").size
        )) {
            supplementRequest(driver, patterns, "trim_patterns", false);
        }
    }

    /**
     * Indexes that hold their pages are queued directly. Index-only catalogs are encoded by
     * SearchChannel asynchronously. For non-lazy documents that future is kept per catalog name in
     * legacyCatalogs, so repeated requests share one encoding until the next rebuild or document
     * swap clears it.
     */
    private static void initialPages(
        DocumentDriver driver, String key, RegistryIndex index, boolean priority
    ) {
        if (!index.indexOnly()) {
            queuePages(driver, key, index.pages(), new JsonObject(), priority);
            return;
        }
        Object document = driver.document();
        String generation = index.generation;
        State state = DOCUMENTS.get(driver);
        if (state == null) return;
        CompletableFuture<List<String>> encoded = state.features.enabled()
            ? SearchChannel.legacyPages(index.name, generation)
            : state.legacyCatalogs.computeIfAbsent(index.name, catalogName ->
                SearchChannel.legacyPages(catalogName, generation));
        // The result is applied on the client thread and dropped if the driver, document or warmup
        // generation changed. A failure is sent as one empty page carrying the error text.
        encoded.whenComplete((pages, error) -> Minecraft.getInstance().execute(() -> {
            if (!DOCUMENTS.containsKey(driver) || driver.document() != document
                || warmup == null || !generation.equals(warmup.generation())) return;
            if (error != null) {
                JsonObject failure = RegistryPages.split(index.name, generation, new JsonArray()).getFirst();
                failure.addProperty("error", String.valueOf(error.getMessage()));
                queuePages(driver, key, List.of(failure.toString()), new JsonObject(), priority);
            } else {
                queuePages(driver, key, pages, new JsonObject(), priority);
            }
        }));
    }

    /**
     * Sent with patch directly rather than through the queues, so it bypasses the tick budget and
     * lands ahead of any queued pages.
     */
    private static void featureReply(DocumentDriver driver, State state) {
        JsonObject reply = new JsonObject(); JsonArray accepted = new JsonArray();
        if (state.features.enabled()) accepted.add("lazy-catalog-v1");
        reply.add("accepted", accepted);
        reply.add("lazy", state.features.enabled() ? lazyCounts() : new JsonObject());
        // "lazy-catalog-v1" is accepted only when lazy features are enabled; otherwise accepted is
        // empty and lazy is an empty object.
        driver.patch("registry.client_features", reply);
    }

    /**
     * Merges four count sources into a TreeMap, where later sources overwrite earlier ones for the
     * same key. Sorted keys give stable JSON text, so the signature check in the tick changes only
     * when counts change. Only counts LazyCatalog considers lazy are kept, and the result has the
     * form {kind: {"count": n}}.
     */
    private static JsonObject lazyCounts() {
        Map<String, Integer> all = new TreeMap<>();
        if (Minecraft.getInstance().level != null) {
            LIVE_COUNTS.forEach((kind, count) -> {
                if (LazyCatalog.lazy(kind, count)) {
                    all.put(kind, count);
                    // "tags:minecraft:" is 15 characters long, so "tags:minecraft:item" is also
                    // exported as "tags:item".
                    if (kind.startsWith("tags:minecraft:"))
                        all.put("tags:" + kind.substring(15), count);
                }
            });
        }
        // Adds the short kind alias for each snapshot kind whose "minecraft:" path was already
        // counted above.
        RegistrySnapshot.KINDS.forEach((alias, path) -> {
            Integer count = all.get("minecraft:" + path);
            if (count != null) all.put(alias, count);
        });
        SearchChannel.counts().forEach((kind, count) -> {
            // Negative search counts mean unknown and are skipped. Loot tables and recipes also
            // get bare singular and plural aliases.
            if (count >= 0 && LazyCatalog.lazy(kind, count)) {
                all.put(kind, count);
                if (kind.startsWith("tags:minecraft:"))
                    all.put("tags:" + kind.substring(15), count);
                if (kind.equals("minecraft:loot_table")) {
                    all.put("loot_table", count); all.put("loot_tables", count);
                }
                if (kind.equals("minecraft:recipe")) {
                    all.put("recipe", count); all.put("recipes", count);
                }
            }
        });
        EXTRA_COUNTS.forEach((kind, count) -> {
            if (LazyCatalog.lazy(kind, count)) {
                all.put(kind, count); all.put(SearchChannel.canonical(kind), count);
            }
        });
        JsonObject lazy = new JsonObject();
        all.forEach((kind, count) -> {
            JsonObject value = new JsonObject(); value.addProperty("count", count);
            lazy.add(kind, value);
        });
        return lazy;
    }

    /**
     * The shorter overloads fill in an empty context, priority true and no scope, so queue and
     * two-argument queuePages always target the interactive queue.
     */
    private static void queue(DocumentDriver driver, String key, String json) {
        queuePages(driver, key, List.of(json));
    }
    private static void queuePages(DocumentDriver driver, String key, List<String> json) {
        queuePages(driver, key, json, new JsonObject());
    }

    private static void queuePages(
        DocumentDriver driver, String key, List<String> json, JsonObject context
    ) {
        queuePages(driver, key, json, context, true);
    }

    private static void queuePages(
        DocumentDriver driver, String key, List<String> json, JsonObject context, boolean priority
    ) {
        queuePages(driver, key, json, context, priority, null);
    }

    /**
     * Deduplicates by key plus the context's JSON text, for example "registry.minecraft:item|{}".
     * A priority request moves a matching bulk batch, with its partly consumed iterator, into the
     * interactive queue, and ignores new pages if a match is already there. A non-priority request
     * replaces any matching batch and moves it to the end. Each queue keeps at most 64 batches,
     * dropping its first entry when full.
     */
    private static void queuePages(
        DocumentDriver driver, String key, List<String> json, JsonObject context,
        boolean priority, EntityScope scope
    ) {
        if (scope != null && !scope.current(driver)) return;
        State state = DOCUMENTS.get(driver);
        if (state == null) return;
        String requestKey = key + "|" + context;
        LinkedHashMap<String, Batch> queue = priority ? state.interactive : state.pages;
        Batch promoted = priority ? state.pages.remove(requestKey) : null;
        if (priority && queue.containsKey(requestKey)) return;
        queue.remove(requestKey);
        if (queue.size() >= 64) queue.remove(queue.keySet().iterator().next());
        queue.put(requestKey, promoted == null ? new Batch(key, json.iterator(), scope) : promoted);
    }

    /**
     * Must run on the client thread. The request is ignored until the tick has caught up with the
     * current level, language and reload count, because the scope built here would otherwise never
     * be current.
     */
    private static void entityRequest(DocumentDriver driver, JsonObject request, String raw) {
        Minecraft mc = Minecraft.getInstance();
        if (!mc.isSameThread()) throw new IllegalStateException(EditorI18n.tr(
            "cadeditor.message.registrybridge.b27cbfe88e"));
        State state = DOCUMENTS.get(driver);
        if (state == null || driver.document() == null || mc.level == null
            || world != mc.level || warmup == null || observedReload != RELOAD.get()
            || language != Language.getInstance()) return;
        EntityScope scope = new EntityScope(state, driver.document(), mc.level, language,
            RELOAD.get(), warmup.generation());
        // The request is deep-copied because the deferred rerun below may execute on a later tick.
        entityRequest(driver, request.deepCopy(), raw, scope);
    }

    /**
     * Until the document has been published for this scope's generation, the call queues itself in
     * waiting (at most 64, extras dropped) and re-checks when rerun. The scope is tested again
     * when results arrive and again for each page the tick drains.
     */
    private static void entityRequest(
        DocumentDriver driver, JsonObject request, String raw, EntityScope scope
    ) {
        if (!scope.current(driver)) return;
        if (scope.state.document != scope.document || scope.state.pending
            || !scope.worldGeneration.equals(scope.state.generation)) {
            if (scope.state.waiting.size() < 64) scope.state.waiting.add(
                () -> entityRequest(driver, request, raw, scope)
            );
            return;
        }
        EntityRegistryChannel.request(request, raw, scope.worldGeneration,
            () -> scope.current(driver),
            (pages, context) -> {
                if (scope.current(driver)) queuePages(driver,
                    "registry." + raw, pages, context, true, scope);
            });
    }

    /**
     * Messages whose JSON text exceeds 8192 characters, or whose name exceeds 247, are dropped
     * silently. Dispatch order matters: translate and the schema channels are answered before
     * feature negotiation, and initial catalogs are matched before the generic snapshot path.
     */
    private static void request(DocumentDriver driver, JsonElement value) {
        if (driver.serverSession() || value == null || !value.isJsonObject()
            || value.toString().length() > 8192) return;
        JsonObject r = value.getAsJsonObject();
        if (!r.has("name") || !r.get("name").isJsonPrimitive()
            || !r.getAsJsonPrimitive("name").isString()) return;
        String raw = r.get("name").getAsString();
        if (raw.length() > 247) return;
        // Translation pages are built in a later client task against the current Language, and the
        // generation of the first page is used as the dedupe context.
        if (raw.equals("translate")) {
            Object document = driver.document();
            Minecraft.getInstance().execute(() -> {
                if (!DOCUMENTS.containsKey(driver) || driver.document() != document) return;
                List<JsonObject> pages = TranslateChannel.pages(r, Language.getInstance());
                JsonObject pageContext = new JsonObject();
                pageContext.add("generation", pages.getFirst().get("generation"));
                queuePages(driver, "registry.translate", pages.stream()
                    .map(Object::toString).toList(), pageContext);
            });
            return;
        }
        // Both schema channels stamp pages with the raw counter, not the warmup generation.
        if (raw.equals("generic_schema")) {
            GenericSchemaChannel.request(driver, r, Long.toString(GENERATION.get()),
                (pages, pageContext) -> queuePages(driver,
                    "registry.generic_schema", pages, pageContext));
            return;
        }
        if (ComponentSchemaChannel.supports(raw)) {
            ComponentSchemaChannel.request(r, raw, Long.toString(GENERATION.get()),
                (pages, pageContext) -> queuePages(driver, "registry." + raw, pages, pageContext));
            return;
        }
        State negotiated = DOCUMENTS.get(driver);
        if (negotiated == null) return;
        // Binds negotiation to the current document before the message is recorded. The returned
        // flag is acted on only for client_features.
        negotiated.features.document(driver.document());
        List<String> features = new ArrayList<>();
        if (raw.equals("client_features") && r.has("features")
            && r.get("features").isJsonArray()) {
            // Non-string entries in the features array are skipped.
            for (JsonElement feature : r.getAsJsonArray("features")) {
                if (feature.isJsonPrimitive() && feature.getAsJsonPrimitive().isString())
                    features.add(feature.getAsString());
            }
        }
        boolean lazy = negotiated.features.message(raw, features);
        if (raw.equals("client_features")) {
            // Accepting lazy catalogs empties the bulk queue and legacy futures and sets pending,
            // so the next publish omits lazy catalogs. The reply is sent by the tick once lazy
            // counts are known; otherwise it is sent immediately.
            if (lazy) {
                for (String source : LAZY_SOURCES) SearchChannel.prepare(source);
                negotiated.featureReplyPending = true; negotiated.pages.clear();
                negotiated.legacyCatalogs.clear(); negotiated.pending = true;
            } else {
                featureReply(driver, negotiated);
            }
            return;
        }
        // A name the entity channel supports goes there unless the snapshot has a registry
        // literally called that. snapshot is only reached when a level exists, because the ||
        // short-circuits.
        if (EntityRegistryChannel.supports(raw) && (Minecraft.getInstance().level == null
            || !snapshot().containsRegistry(Identifier.tryParse(raw)))) {
            entityRequest(driver, r, raw); return;
        }

        if (raw.equals("item_meta") || raw.equals("item_meta_one")) {
            JsonObject context = new JsonObject();
            // The optional id becomes the dedupe context. A missing level or a bad id for
            // item_meta_one turns into an error page under the same key and context.
            if (r.has("id")) context.add("id", r.get("id"));
            try {
                Minecraft mc = Minecraft.getInstance();
                if (mc.level == null) {
                    throw new IllegalArgumentException(EditorI18n.tr(
                        "cadeditor.message.componentschemachannel.380c513b2e"));
                }
                Identifier only = raw.equals("item_meta_one")
                    ? Identifier.parse(StackCodec.string(r, "id")) : null;
                JsonArray entries = ItemMetadata.entries(
                    mc.level.registryAccess(), only, CreativeCombatItems.current(mc)
                );
                queuePages(driver, "registry." + raw,
                    RegistryPages.split(raw, Long.toString(GENERATION.get()), entries, context)
                        .stream().map(Object::toString).toList(), context);
            } catch (RuntimeException e) {
                JsonObject error = RegistryPages.split(
                    raw, Long.toString(GENERATION.get()), new JsonArray(), context
                ).getFirst();
                error.addProperty("error", e.getMessage());
                queuePages(driver, "registry." + raw, List.of(error.toString()), context);
            }
            return;
        }
        if (RegistrySupplement.handles(raw)) {
            supplementRequest(driver, r, raw); return;
        }
        // Names matching a snapshot kind, with or without the "minecraft:" prefix and without
        // "field", are served from the warmup index as interactive pages. Before the warmup
        // completes, the request is deferred (up to 64) and replayed only if the document is
        // unchanged.
        String initialName = RegistrySnapshot.initialName(raw);
        boolean initial = RegistrySnapshot.KINDS.values().stream().anyMatch(path ->
            initialName.equals("minecraft:" + path) || initialName.equals(path));
        if (initial && !r.has("field")) {
            State state = DOCUMENTS.get(driver);
            if (warmup != null && warmup.complete()) {
                // Identifier.parse applies the default "minecraft" namespace, so a bare path and
                // its prefixed form find the same index.
                RegistryIndex index = warmup.index(Identifier.parse(initialName).toString());
                if (index != null) initialPages(driver, "registry." + raw, index, true);
            } else if (state != null && state.waiting.size() < 64) {
                Object document = driver.document();
                state.waiting.add(() -> { if (driver.document() == document) request(driver, r); });
            }
            return;
        }
        if (raw.equals("tooltip_style") || raw.equals("item_model_hints") || ResourceIds.handles(raw)) {
            resourceRequest(driver, r, raw); return;
        }
        // Without a level or off the client thread, the snapshot fails and the request is dropped
        // without a reply.
        RegistrySnapshot snapshot;
        try {
            snapshot = snapshot();
        } catch (RuntimeException e) {
            return;
        }
        // The prefix forms "tags:", "tag:" and "enum:" apply only when the name is not itself a
        // registry in the snapshot.
        boolean literalRegistry = snapshot.containsRegistry(Identifier.tryParse(raw));
        boolean tags = !literalRegistry && raw.startsWith("tags:");
        boolean tag = !literalRegistry && raw.startsWith("tag:");
        boolean enumeration = !literalRegistry && raw.startsWith("enum:");
        // Strips "tags:" (5 characters) or "tag:" (4), so "tags:minecraft:item" parses as
        // minecraft:item. A null name is tolerated only for enum requests, which never use it.
        Identifier name = Identifier.tryParse(tags ? raw.substring(5)
            : tag ? raw.substring(4) : raw);
        if (!enumeration && name == null) return;
        // Enchantment relation requests need string id and field values, otherwise they are
        // dropped. Their pages go under the shared key "registry.relation", told apart by context.
        boolean relation = raw.equals("minecraft:enchantment") && r.has("id") && r.has("field");
        JsonObject context = new JsonObject();
        if (relation) for (String field : new String[] {"id", "field"}) {
            if (!r.get(field).isJsonPrimitive() || !r.getAsJsonPrimitive(field).isString()) return;
            context.add(field, r.get(field));
        }
        // Tag member requests need a string id and are tagged with field "members" in their
        // context.
        if (tag) {
            if (!r.has("id") || !r.get("id").isJsonPrimitive()
                || !r.getAsJsonPrimitive("id").isString()) return;
            context.add("id", r.get("id")); context.addProperty("field", "members");
        }
        if (!literalRegistry && raw.equals("item_defaults_one")) {
            if (!r.has("id") || !r.get("id").isJsonPrimitive()
                || !r.getAsJsonPrimitive("id").isString()) return;
            context.add("id", r.get("id"));
        }
        String key = relation ? "registry.relation" : "registry." + raw;
        // Pages carry the warmup generation when there is one, otherwise the raw counter.
        String generation = warmup == null ? Long.toString(GENERATION.get()) : warmup.generation();
        try {
            if (!literalRegistry && (raw.equals("item_defaults") || raw.equals("item_defaults_one"))) {
                Identifier only = raw.equals("item_defaults_one")
                    ? Identifier.parse(r.get("id").getAsString()) : null;
                JsonArray entries = ItemDefaults.entries(
                    Minecraft.getInstance().level.registryAccess(), only);
                queuePages(driver, key,
                    RegistryPages.split(raw, generation, entries, context).stream()
                        .map(Object::toString).toList(), context);
            } else if (tag) {
                JsonArray entries = snapshot.tagMembers(name, Identifier.parse(r.get("id").getAsString()));
                queuePages(driver, key, RegistryPages.split(raw, generation, entries, context).stream()
                    .map(Object::toString).toList(), context);
            } else if (tags) {
                // Whole catalogs go through send with no context, so repeated requests for the
                // same name share a single queued batch.
                send(driver, key, raw, generation, snapshot.tags(name));
            } else if (enumeration) {
                send(driver, key, raw, generation, RegistryChoices.enumEntries(raw.substring(5)));
            } else if (!literalRegistry && raw.equals("equipment_asset")) {
                send(driver, key, raw, generation, RegistryChoices.equipmentAssets(
                    Minecraft.getInstance().getResourceManager()));
            } else if (relation) {
                String id = r.get("id").getAsString();
                String field = r.get("field").getAsString();
                JsonArray entries = snapshot.relation(Identifier.parse(id), field);
                queuePages(driver, key, RegistryPages.split(raw, generation, entries, context)
                    .stream().map(Object::toString).toList(), context);
            } else {
                JsonArray entries = snapshot.entries(name);
                send(driver, key, raw, generation, entries);
            }
        } catch (RuntimeException e) {
            JsonObject error = RegistryPages.split(raw, generation, new JsonArray(), context).getFirst();
            error.addProperty("error", e.getMessage());
            queuePages(driver, key, List.of(error.toString()), context);
        }
    }

    /**
     * Only IllegalArgumentException from splitting is turned into an error page here; other
     * exceptions reach the caller's own catch.
     */
    private static void send(
        DocumentDriver driver, String key, String name, String generation, JsonArray entries
    ) {
        try {
            queuePages(driver, key, RegistryPages.split(name, generation, entries).stream()
                .map(Object::toString).toList());
        } catch (IllegalArgumentException e) {
            JsonObject error = RegistryPages.split(name, generation, new JsonArray()).getFirst();
            error.addProperty("error", e.getMessage());
            queue(driver, key, error.toString());
        }
    }

    private static void supplementRequest(DocumentDriver driver, JsonObject request, String raw) {
        supplementRequest(driver, request, raw, true);
    }

    /**
     * A block_properties request with an id is limited to that block, and a non-string id produces
     * an error page. Futures are cached per "supplement:" key. A new key is refused while 8 cached
     * futures are unfinished. At 64 entries the least recently used finished future is evicted; if
     * none is finished, the cache grows.
     */
    private static void supplementRequest(
        DocumentDriver driver, JsonObject request, String raw, boolean priority
    ) {
        Minecraft mc = Minecraft.getInstance();
        if (warmup == null || mc.level == null) return;
        String generation = warmup.generation();
        JsonObject context = new JsonObject();
        Identifier only = null;
        try {
            if (raw.equals("block_properties") && request.has("id")) {
                if (!request.get("id").isJsonPrimitive()
                    || !request.getAsJsonPrimitive("id").isString()) throw new IllegalArgumentException(
                    EditorI18n.tr("cadeditor.message.registrybridge.9294c58050"));
                context.add("id", request.get("id"));
                only = Identifier.parse(request.get("id").getAsString());
            }
            String cacheKey = "supplement:" + raw + ":" + context;
            if (!RESOURCE_CACHE.containsKey(cacheKey)) {
                if (RESOURCE_CACHE.values().stream().filter(f -> !f.isDone()).count() >= 8) {
                    throw new IllegalArgumentException(EditorI18n.tr(
                        "cadeditor.message.registrybridge.8aa7982a2b"));
                }
                if (RESOURCE_CACHE.size() >= 64) {
                    RESOURCE_CACHE.entrySet().stream().filter(e -> e.getValue().isDone())
                        .map(Map.Entry::getKey).findFirst().ifPresent(RESOURCE_CACHE::remove);
                }
                CompletableFuture<RegistrySupplement.Result> result =
                    RegistrySupplement.read(mc, raw, only);
                // After the read finishes, the rest runs asynchronously: it records the count
                // (except for block_properties), merges the supplement's context into a copy of
                // the request context, and splits into pages. exceptionally replaces any failure
                // with an error page, so the delivery step always runs.
                RESOURCE_CACHE.put(cacheKey, result.thenCompose(value -> RegistryWarmup.async(() -> {
                    if (!raw.equals("block_properties")
                        && SearchChannel.currentGeneration(generation)) {
                        EXTRA_COUNTS.put(raw, value.entries().size());
                    }
                    JsonObject envelope = context.deepCopy();
                    value.context().entrySet().forEach(e -> envelope.add(e.getKey(), e.getValue()));
                    return RegistryPages.split(raw, generation, value.entries(), envelope)
                        .stream().map(Object::toString).toList();
                })).exceptionally(failure -> {
                    EditorDiagnostics.failure("registry.supplement", raw + " generation=" + generation, failure);
                    JsonObject page1 = RegistryPages.split(raw, generation, new JsonArray(), context).getFirst();
                    page1.addProperty("error", String.valueOf(failure.getMessage()));
                    return List.of(page1.toString());
                }));
            }
            Object document = driver.document();
            // Delivery happens on the client thread and is dropped if the generation, driver or
            // document changed. For lazy-enabled documents, a catalog that counts as lazy is
            // removed from the cache after delivery, so the next request rebuilds it.
            RESOURCE_CACHE.get(cacheKey).thenAccept(pages -> mc.execute(() -> {
                if (warmup == null || !generation.equals(warmup.generation())
                    || !DOCUMENTS.containsKey(driver) || driver.document() != document) return;
                queuePages(driver, "registry." + raw, pages, context, priority);
                if (DOCUMENTS.get(driver).features.enabled()
                    && LazyCatalog.lazy(raw, EXTRA_COUNTS.getOrDefault(raw, 0))) {
                    RESOURCE_CACHE.remove(cacheKey);
                }
            }));
        } catch (RuntimeException error) {
            JsonObject page = RegistryPages.split(raw, generation, new JsonArray(), context).getFirst();
            page.addProperty("error", String.valueOf(error.getMessage()));
            queuePages(driver, "registry." + raw, List.of(page.toString()), context, priority);
        }
    }

    private static void resourceRequest(DocumentDriver driver, JsonObject request, String raw) {
        Minecraft mc = Minecraft.getInstance();
        if (warmup == null || mc.level == null) return;
        ResourceManager resources = mc.getResourceManager();
        String generation = warmup.generation();
        JsonObject context = new JsonObject();
        Identifier model = null;
        // item_model_hints needs a string id, and an unparseable one gets an error page. If the id
        // names an item whose components set item_model, that model id replaces it, while the
        // cache key keeps the requested id.
        if (raw.equals("item_model_hints")) {
            if (!request.has("id") || !request.get("id").isJsonPrimitive()
                || !request.getAsJsonPrimitive("id").isString()) return;
            context.add("id", request.get("id"));
            model = Identifier.tryParse(request.get("id").getAsString());
            if (model == null) {
                JsonObject error = RegistryPages.split(raw, generation, new JsonArray(), context).getFirst();
                error.addProperty("error", EditorI18n.tr("cadeditor.message.registrybridge.b87d7ac748"));
                queuePages(driver, "registry." + raw, List.of(error.toString()), context); return;
            }
            Optional<Item> item = BuiltInRegistries.ITEM.getOptional(model);
            if (item.isPresent()) {
                Identifier component = item.get().components().get(DataComponents.ITEM_MODEL);
                if (component != null) model = component;
            }
        }
        // Same limits as supplements: at most 8 unfinished futures, and at 64 entries the least
        // recently used finished future is evicted.
        String cacheKey = raw + ":" + context;
        // Copied into an effectively final local because the lambda below cannot capture model,
        // which is reassigned.
        Identifier resolvedModel = model;
        if (!RESOURCE_CACHE.containsKey(cacheKey) && RESOURCE_CACHE.values().stream().filter(f -> !f.isDone()).count() >= 8) {
            JsonObject error = RegistryPages.split(raw, generation, new JsonArray(), context).getFirst();
            error.addProperty("error", EditorI18n.tr("cadeditor.message.registrybridge.52b654053c"));
            queuePages(driver, "registry." + raw, List.of(error.toString()), context); return;
        }
        if (!RESOURCE_CACHE.containsKey(cacheKey) && RESOURCE_CACHE.size() >= 64) {
            RESOURCE_CACHE.entrySet().stream().filter(e -> e.getValue().isDone())
                .map(Map.Entry::getKey).findFirst().ifPresent(RESOURCE_CACHE::remove);
        }
        CompletableFuture<List<String>> future = RESOURCE_CACHE.computeIfAbsent(cacheKey,
            __ -> RegistryWarmup.async(() -> {
                var pages = new ArrayList<String>();
                // Failures while reading resources are logged and become an error page with their
                // message. exceptionally covers a failure of the task itself with a translated
                // message instead.
                try {
                    JsonArray rows = ResourceIds.handles(raw) ? ResourceIds.entries(resources, raw)
                        : raw.equals("tooltip_style") ? RegistryChoices.tooltipStyles(resources)
                            : ModelHints.read(resources, resolvedModel);
                    if (!raw.equals("item_model_hints")
                        && SearchChannel.currentGeneration(generation)) {
                        EXTRA_COUNTS.put(raw, rows.size());
                    }
                    for (JsonObject page : RegistryPages.split(raw, generation, rows, context)) pages.add(page.toString());
                } catch (RuntimeException failure) {
                    EditorDiagnostics.failure("registry.resources", raw + " generation=" + generation, failure);
                    JsonObject page = RegistryPages.split(raw, generation, new JsonArray(), context).getFirst();
                    page.addProperty("error", failure.getMessage()); pages.add(page.toString());
                }
                return List.copyOf(pages);
            }).exceptionally(failure -> {
                EditorDiagnostics.warning("registry.resource_task", raw + " generation=" + generation, failure);
                JsonObject page = RegistryPages.split(raw, generation, new JsonArray(), context).getFirst();
                page.addProperty("error", EditorI18n.tr("cadeditor.message.registrybridge.00b3740c69"));
                return List.of(page.toString());
            }));
        Object document = driver.document();
        // Delivered exactly as for supplements, but always to the interactive queue.
        future.thenAccept(pages -> mc.execute(() -> {
            if (warmup == null || !generation.equals(warmup.generation())
                || !DOCUMENTS.containsKey(driver) || driver.document() != document) return;
            queuePages(driver, "registry." + raw, pages, context);
            if (DOCUMENTS.get(driver).features.enabled()
                && LazyCatalog.lazy(raw, EXTRA_COUNTS.getOrDefault(raw, 0))) {
                RESOURCE_CACHE.remove(cacheKey);
            }
        }));
    }

    /**
     * key is the document patch key, not the dedupe key, and each push consumes one page from the
     * iterator. scope is set only for entity batches.
     */
    private static final class Batch {
        final String key; final Iterator<String> pages; final EntityScope scope;
        Batch(String key, Iterator<String> pages) { this(key, pages, null); }
        private Batch(String key, Iterator<String> pages, EntityScope scope) {
            this.key = key; this.pages = pages; this.scope = scope;
        }
    }

    /**
     * Captures the identities an entity request depends on. current requires the client thread and
     * all of them to still match. Comparing the state instance means a driver closed and attached
     * again, which gets a new State, invalidates older scopes.
     */
    private record EntityScope(
        State state, Object document, Object level, Object locale, long reload,
        String worldGeneration
    ) {
        boolean current(DocumentDriver driver) {
            Minecraft mc = Minecraft.getInstance();
            return mc.isSameThread() && DOCUMENTS.get(driver) == state
                && driver.document() == document && mc.level == level && world == level
                && Language.getInstance() == locale && RELOAD.get() == reload
                && warmup != null && worldGeneration.equals(warmup.generation());
        }
    }
}
