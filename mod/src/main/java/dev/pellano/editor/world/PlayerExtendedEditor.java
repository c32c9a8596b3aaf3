/*
 * Serves editor requests whose op is "player_extended": it lists players, exports presets, and
 * reads or changes one player's position, respawn point, recipe book, advancements, statistics or
 * offline data file. Every read hands the client a random revision and stores a per-actor State
 * holding that revision, a fingerprint and the value that was sent. An apply must echo that
 * revision. List views then three-way merge the patch against the stored snapshot and the live
 * value. Other views demand an unchanged fingerprint. Each patch is fully validated into a
 * Runnable before anything is written, and every failure inside route becomes a "rejected" reply
 * with a code.
 */
package dev.pellano.editor.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import dev.pellano.editor.EditorDiagnostics;
import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorPermission;
import dev.pellano.editor.EditorPolicy;
import dev.pellano.editor.EditorSessions;
import dev.pellano.editor.StackCodec;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerRecipeBook;
import net.minecraft.stats.Stat;
import net.minecraft.stats.StatType;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PlayerExtendedEditor {
  private PlayerExtendedEditor() {}

  private static final Logger LOG = LoggerFactory.getLogger("PlayerExtendedEditor");
  /**
   * Identifies one opened view of one target; an actor can hold several at once, such as the same
   * player's stats and recipes.
   */
  private record Key(UUID target, boolean offline, String view) {}
  /**
   * revision is the token the client must echo on apply, fingerprint is the hash of the value when
   * it was sent, and snapshot is that value, used as the merge baseline.
   */
  private record State(String revision, String fingerprint, JsonElement snapshot) {}
  /**
   * Keyed by actor UUID; each inner map keeps insertion order so that route can evict the least
   * recently stored view first.
   */
  private static final Map<UUID, LinkedHashMap<Key, State>> SESSIONS = new HashMap<>();
  /**
   * System.nanoTime of each actor's last request that passed the rate check.
   */
  private static final Map<UUID, Long> LAST = new HashMap<>();

  /**
   * After this, any apply by that actor fails with session_lost until a fresh read stores a new
   * State.
   */
  public static void remove(UUID id) { SESSIONS.remove(id); LAST.remove(id); }
  public static void clear() { SESSIONS.clear(); LAST.clear(); }

  /**
   * Returns false only when op is missing, not a primitive or not "player_extended", leaving the
   * request to other handlers; every other request is answered through sink and returns true.
   */
  public static boolean route(
      ServerPlayer actor,
      JsonObject request,
      Supplier<EditorPolicy> policy,
      Consumer<JsonObject> sink) {
    if (!request.has("op") || !request.get("op").isJsonPrimitive()
        || !"player_extended".equals(request.get("op").getAsString())) return false;
    // Declared outside the try so the catch block can report them; writing marks that a write has
    // started and committed that it finished.
    String id = "";
    String view = "";
    String action = "";
    UUID uuid = null;
    boolean writing = false;
    boolean committed = false;
    try {
      MinecraftServer server = actor.level().getServer();
      // The static maps are plain HashMaps, and this check rejects calls made from any thread
      // other than the server's.
      if (!server.isSameThread()) fail("invalid_request", EditorI18n.tr("cadeditor.message.playerextendededitor.2f1ac905d9"));
      id = StackCodec.string(request, "requestId");
      if (id.length() > 80) fail("invalid_request", EditorI18n.tr("cadeditor.message.playerextendededitor.7a2ee1fdbd"));
      // Holding either permission is enough to get this far; each branch below then demands the
      // specific one it needs.
      policy.get().requireAny(actor, "player_forbidden", EditorPermission.PLAYER_EDIT, EditorPermission.PLAYER_OFFLINE);
      // Broadest allowed key set; the players and export branches narrow it again.
      keys(request, Set.of("op", "requestId", "action", "target", "view", "offset", "limit", "query", "displayed", "revision", "patch", "sections"));
      action = StackCodec.string(request, "action");
      view = request.has("view") ? StackCodec.string(request, "view") : "";
      long now = System.nanoTime();
      Long last = LAST.get(actor.getUUID());
      // A request less than 500,000,000 ns (0.5 s) after the last accepted one is rejected without
      // moving the stamp. With requests at 0 s, 0.3 s and 0.6 s, the second fails and the third
      // passes. Requests that fail later checks still count.
      if (last != null && now - last < 500_000_000L) fail("rate_limited", EditorI18n.tr("cadeditor.message.playerextendededitor.7e5ab4a158"));
      LAST.put(actor.getUUID(), now);
      // The player list is read-only and stores no State, so it is sent with a null revision and
      // cannot be applied.
      if (view.equals("players")) {
        policy.get().require(actor, EditorPermission.PLAYER_OFFLINE, "player_forbidden");
        keys(request, Set.of("op", "requestId", "action", "target", "view", "offset", "limit", "query"));
        if (!action.equals("read")) fail("invalid_request", EditorI18n.tr("cadeditor.message.playerextendededitor.801cd287f3"));
        JsonObject schema = new JsonObject();
        schema.addProperty("source", "PlayerList / playerdata / singleplayer owner / local profile cache");
        schema.addProperty("readOnly", true);
        schema.addProperty("manualId", true);
        JsonObject data = envelope(actor.getUUID(), false, view, PlayerProfiles.players(actor), schema, request, null);
        // Overwrites the actor-based target that envelope filled in, since the list is not about a
        // single player.
        data.add("target", new JsonObject());
        JsonObject result = result("opened", id); result.add("playerExtended", data); WorldWire.encode(result); sink.accept(result); return true;
      }
      JsonObject target = request.has("target") ? StackCodec.object(request, "target") : new JsonObject();
      keys(target, Set.of("uuid", "offline"));
      // A missing offline flag means an online target, and the permission checked depends on that
      // flag.
      boolean offline = target.has("offline") && bool(target, "offline");
      EditorPermission node = offline ? EditorPermission.PLAYER_OFFLINE : EditorPermission.PLAYER_EDIT;
      policy.get().require(actor, node, "player_forbidden");
      // Without a uuid the target is the actor; a malformed uuid throws IllegalArgumentException,
      // which the catch maps to invalid_request.
      uuid = target.has("uuid") ? UUID.fromString(StackCodec.string(target, "uuid")) : actor.getUUID();

      // Export bypasses revisions and sessions entirely; an offline export still needs an explicit
      // uuid.
      if (action.equals("export_preset")) {
        keys(request, Set.of("op", "requestId", "action", "target", "sections"));
        if (offline && !target.has("uuid")) fail("invalid_request", EditorI18n.tr("cadeditor.message.playerextendededitor.891b83cf06"));
        JsonElement selected = request.get("sections");
        String name = PlayerProfiles.name(server, uuid);
        JsonObject exported;
        if (offline) exported = PlayerProfiles.offline(server, uuid, offlinePlayer -> PlayerProfiles.export(offlinePlayer, selected, name));
        else {
          ServerPlayer p = server.getPlayerList().getPlayer(uuid);
          if (p == null) fail("player_offline", EditorI18n.tr("cadeditor.message.playerextendededitor.a7770b40c6"));
          exported = PlayerProfiles.export(p, selected, name);
        }
        exported.addProperty("status", "exported"); exported.addProperty("requestId", id); WorldWire.encode(exported); sink.accept(exported); return true;
      }

      // sections is meaningful only for export_preset.
      if (request.has("sections")) fail("invalid_request", EditorI18n.tr("cadeditor.message.playerextendededitor.b0def68cc0"));
      // The offline flag and the "offline" view must agree: an offline target can only use that
      // view, and that view only an offline target.
      if (!Set.of("position", "respawn", "recipes", "advancements", "stats", "offline").contains(view)
          || offline != view.equals("offline"))
        fail("invalid_request", EditorI18n.tr("cadeditor.message.playerextendededitor.9139811462"));
      if (request.has("displayed")) {
        // Called only to reject a non-boolean displayed value.
        bool(request, "displayed");
        if (!view.equals("advancements"))
          fail("invalid_request", EditorI18n.tr("cadeditor.message.playerextendededitor.192ace370b"));
      }
      if (offline && !target.has("uuid")) fail("invalid_request", EditorI18n.tr("cadeditor.message.playerextendededitor.891b83cf06"));
      if (view.equals("advancements") && !uuid.equals(actor.getUUID())) fail("advancement_self_only", EditorI18n.tr("cadeditor.message.playerextendededitor.f0297ba131"));
      if (!action.equals("read") && !action.equals("apply")) fail("invalid_request", EditorI18n.tr("cadeditor.message.playerextendededitor.7efa095c53"));

      // Online views read the live player; offline ones read the file snapshot, which supplies its
      // own fingerprint, whereas online fingerprints are the SHA-256 of the value's JSON text.
      ServerPlayer p = offline ? null : server.getPlayerList().getPlayer(uuid);
      if (!offline && p == null) fail("player_offline", EditorI18n.tr("cadeditor.message.playerextendededitor.a7770b40c6"));
      OfflinePlayerEdit.Snapshot file = offline ? OfflinePlayerEdit.read(server, uuid) : null;
      JsonElement value = offline ? file.value() : value(p, view);
      String before = offline ? file.fingerprint() : hash(value.toString());
      Key key = new Key(uuid, offline, view);
      LinkedHashMap<Key, State> states = SESSIONS.computeIfAbsent(actor.getUUID(), x -> new LinkedHashMap<>());
      if (action.equals("apply")) {
        State state = states.get(key);
        if (state == null) fail("session_lost", EditorI18n.tr("cadeditor.message.playerextendededitor.eaca9afc25"));
        // Each response replaces the stored revision, so a client holding an older revision for
        // the same key fails here.
        if (!state.revision.equals(StackCodec.string(request, "revision")))
          fail("target_changed", EditorI18n.tr("cadeditor.message.playerextendededitor.16cf3ae493"));
        if (!request.has("patch"))
          fail("invalid_request", EditorI18n.tr("cadeditor.message.playerextendededitor.11141f045d"));
        JsonElement patch = request.get("patch");
        // List views merge row by row, so changes to rows the client did not touch do not block
        // it; position, respawn and offline need the whole value unchanged since the read.
        if (Set.of("recipes", "advancements", "stats").contains(view))
          patch = mergeEntries(view, state.snapshot, value, patch);
        else if (!state.fingerprint.equals(before))
          fail("target_changed", EditorI18n.tr("cadeditor.message.playerextendededitor.c784b754f6"));
        // Result discarded; this runs envelope's checks on offset, limit, query and row size so a
        // bad paging field fails before anything is written.
        envelope(uuid, offline, view, value, schema(server, view, file), request, "preview");
        // Validation happens here and the returned Runnable performs the write, so a rejected
        // patch changes nothing.
        Runnable write = offline ? OfflinePlayerEdit.prepare(server, uuid, file, patch) : prepare(p, view, patch);
        // Permission is checked again immediately before writing.
        policy.get().require(actor, node, "player_forbidden");
        // The online player must still be the same object with the same view hash as when the
        // request started, otherwise the write is refused.
        if (!offline && (server.getPlayerList().getPlayer(uuid) != p || !before.equals(hash(value(p, view).toString()))))
          fail("target_changed", EditorI18n.tr("cadeditor.message.playerextendededitor.045a3589c4"));
        // writing is set before run so an exception thrown mid-write is reported as
        // write_uncertain rather than as a plain rejection.
        writing = true; write.run(); committed = true;
        // Re-read after the write so the reply and the stored snapshot show the state actually
        // reached.
        file = offline ? OfflinePlayerEdit.read(server, uuid) : null;
        value = offline ? file.value() : value(p, view);
      }
      String fingerprint = offline ? file.fingerprint() : hash(value.toString());
      // A fresh random revision is issued on both read and apply, so every reply starts a new edit
      // round.
      String revision = UUID.randomUUID().toString();
      JsonObject data = envelope(uuid, offline, view, value, schema(server, view, file), request, revision);
      JsonObject result = result(action.equals("apply") ? "saved" : "opened", id);
      result.add("playerExtended", data); WorldWire.encode(result);
      // Removing before putting moves the key to the end of the insertion order. When a 25th
      // distinct key is stored, the earliest one is evicted, and its next apply fails with
      // session_lost.
      states.remove(key); states.put(key, new State(revision, fingerprint, value));
      while (states.size() > 24) states.remove(states.keySet().iterator().next());
      if (action.equals("apply"))
        LOG.info("[CAD-Editor-Player] actor={} target={} offline={} view={} before={} after={}",
            actor.getUUID(), uuid, offline, view, before, fingerprint);
      sink.accept(result);
    } catch (RuntimeException e) {
      // IllegalArgumentException is treated as bad input and skips the diagnostics report; all
      // other exceptions are recorded.
      if (!(e instanceof IllegalArgumentException))
        EditorDiagnostics.failure("player.request",
            "action=" + action + " view=" + view + " request=" + id, e);
      // committed always gives write_uncertain. While writing, a Failure keeps its own code (for
      // example teleport_failed), but any other exception gives write_uncertain. Before writing, a
      // Failure keeps its code and anything else becomes invalid_request.
      String code = committed ? "write_uncertain" : (writing && !(e instanceof EditorSessions.Failure)) ? "write_uncertain" :
          (e instanceof EditorSessions.Failure f ? f.code : "invalid_request");
      // Failure messages are already localized and pass through unchanged; other messages are
      // wrapped, and a null message gets a generic text.
      String reason = e.getMessage() == null ? EditorI18n.tr("cadeditor.message.playerextendededitor.e4f7412ef4") :
          (e instanceof EditorSessions.Failure ? e.getMessage() : EditorI18n.tr("cadeditor.message.playerextendededitor.d6f5ff7b54", e.getMessage()));
      if (code.equals("write_uncertain"))
        reason = EditorI18n.tr("cadeditor.message.playerextendededitor.35e965dc43", reason);
      LOG.warn("[CAD-Editor-Player] denied actor={} target={} action={} view={} request={} code={} reason={}",
          actor.getUUID(), uuid, action, view, id, code, reason);
      JsonObject result = result("rejected", id); result.addProperty("code", code);
      // The reason sent to the client is capped at 1200 characters.
      result.addProperty("reason", reason.substring(0, Math.min(reason.length(), 1200))); sink.accept(result);
    }
    return true;
  }

  private static JsonObject result(String status, String id) { JsonObject r = new JsonObject(); r.addProperty("status", status); r.addProperty("requestId", id); return r; }
  /**
   * Always throws; callers rely on that, as in the null checks on p, where execution would
   * otherwise continue with a missing player.
   */
  static void fail(String code, String reason) { throw new EditorSessions.Failure(code, reason); }
  /**
   * Any key outside the allowed set is rejected with protected_field, naming that key.
   */
  static void keys(JsonObject o, Set<String> allowed) {
    for (String k : o.keySet()) if (!allowed.contains(k))
      fail("protected_field", EditorI18n.tr("cadeditor.message.playerextendededitor.b2a47ee655", k));
  }
  /**
   * Only a JSON boolean passes; the string "true" or the number 1 is rejected.
   */
  static boolean bool(JsonObject o, String k) {
    JsonElement v = o.get(k); if (v == null || !v.isJsonPrimitive() || !v.getAsJsonPrimitive().isBoolean())
      fail("invalid_request", EditorI18n.tr("cadeditor.message.vaultstore.3551d97e21", k));
    return v.getAsBoolean();
  }
  static String hash(String s) { return hash(s.getBytes(StandardCharsets.UTF_8)); }
  /**
   * Returns the SHA-256 digest as 64 lowercase hex characters; a checked exception from the digest
   * lookup is rethrown unchecked.
   */
  static String hash(byte[] b) { try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b)); } catch (Exception e) { throw new IllegalStateException(e); } }

  /**
   * file is read only in the offline branch, the only view for which route passes a non-null
   * snapshot; its editable keys are listed in sorted order.
   */
  private static JsonObject schema(MinecraftServer server, String view, OfflinePlayerEdit.Snapshot file) {
    JsonObject s = new JsonObject(); s.addProperty("manualId", true);
    switch (view) {
      case "position", "respawn" -> { s.addProperty("source", "MinecraftServer.getAllLevels"); JsonArray dims = new JsonArray(); server.getAllLevels().forEach(level -> dims.add(level.dimension().identifier().toString())); s.add("dimensions", dims); }
      case "recipes" -> s.addProperty("source", "RecipeManager / ServerRecipeBook");
      case "advancements" -> { s.addProperty("source", "ServerAdvancementManager / PlayerAdvancements"); s.addProperty("selfOnly", true); }
      case "stats" -> { s.addProperty("source", "BuiltInRegistries.STAT_TYPE / StatType.getRegistry"); s.addProperty("min", 0); s.addProperty("max", Integer.MAX_VALUE); }
      case "offline" -> { s.addProperty("source", "vanilla player load/save"); s.addProperty("backupRetention", 5); JsonArray ks = new JsonArray(); new TreeSet<>(file.editable().keySet()).forEach(ks::add); s.add("editableKeys", ks); }
      default -> { }
    }
    return s;
  }

  /**
   * Defaults to offset 0 and limit 32, with limit capped to 1..64; the query is lowercased and
   * limited to 200 characters. A value without an entries array is sent whole with total 1 and a
   * null nextOffset.
   */
  private static JsonObject envelope(UUID id, boolean offline, String view, JsonElement value, JsonObject schema, JsonObject req, String revision) {
    int offset = req.has("offset")?StackCodec.integer(req,"offset",0,Integer.MAX_VALUE):0;
    int limit = req.has("limit")?StackCodec.integer(req,"limit",1,64):32;
    String query = req.has("query")?StackCodec.string(req,"query").toLowerCase(Locale.ROOT):"";
    if (query.length()>200) fail("invalid_request", EditorI18n.tr("cadeditor.message.playerextendededitor.ed568c1766"));
    JsonObject data = new JsonObject(); JsonObject target = new JsonObject(); target.addProperty("uuid", id.toString()); target.addProperty("offline", offline); data.add("target", target);
    data.addProperty("view", view); data.addProperty("revision", revision); data.add("schema", schema);
    data.addProperty("offset", offset); data.addProperty("total", 1); data.add("nextOffset", JsonNull.INSTANCE);
    if (value.isJsonObject() && value.getAsJsonObject().has("entries")) {
      // The displayed filter applies only to advancements and drops rows whose has_display is
      // false.
      boolean displayed = view.equals("advancements") && req.has("displayed") && bool(req, "displayed");
      ArrayList<JsonElement> matches = new ArrayList<>();
      for (JsonElement raw : value.getAsJsonObject().getAsJsonArray("entries")) {
        JsonObject row = raw.getAsJsonObject();
        if (displayed && !row.get("has_display").getAsBoolean()) continue;
        String identity = row.get(view.equals("players") ? "uuid" : "id").getAsString();
        // A row matches when the query appears in its lowercased id (or uuid for players), in its
        // type as stored, or in a player's lowercased name; an empty query keeps every row.
        if (!query.isEmpty() && !identity.toLowerCase(Locale.ROOT).contains(query)
            && !(row.has("type") && row.get("type").getAsString().contains(query))
            && !(view.equals("players") && !row.get("name").isJsonNull()
                && row.get("name").getAsString().toLowerCase(Locale.ROOT).contains(query))) continue;
        matches.add(raw);
      }
      // Paging starts at min(offset, matches), so an offset past the end yields an empty page
      // rather than an error.
      JsonArray entries = new JsonArray(); int end = Math.min(offset, matches.size()); int chars = 0;
      while (end < matches.size() && entries.size() < limit) {
        JsonElement row = matches.get(end); int size = row.toString().length();
        // Rows stop at the limit or once their total text would pass 18000 characters, but the
        // first row of a page is always tried. With 7000-character rows, two fit (14000), the
        // third would reach 21000, so the page ends and nextOffset points at it. Only a single row
        // over 18000 fails.
        if (chars+size > 18000 && entries.size()>0) break; if (size>18000) fail("payload_too_large", EditorI18n.tr("cadeditor.message.playerextendededitor.71ef12bf09")); entries.add(row); chars += size; end++;
      }
      // total counts the filtered matches, not every row; nextOffset is present only while rows
      // remain.
      JsonObject page = new JsonObject(); page.add("entries", entries); data.add("value", page); data.addProperty("total", matches.size()); if (end < matches.size()) data.addProperty("nextOffset", end);
    } else data.add("value", value);
    WorldWire.encode(data); return data;
  }

  /**
   * Position and respawn return plain objects, and respawn returns JSON null when no respawn point
   * is set. The list views return rows sorted by id so paging gives the same order on every
   * request. The "players" and "offline" views reach the default case.
   */
  public static JsonElement value(ServerPlayer p, String view) {
    MinecraftServer server = p.level().getServer();
    JsonObject out = new JsonObject();
    if (view.equals("position")) {
      out.addProperty("dimension", p.level().dimension().identifier().toString()); out.addProperty("x", p.getX()); out.addProperty("y", p.getY()); out.addProperty("z", p.getZ());
      out.addProperty("yaw", p.getYRot()); out.addProperty("pitch", p.getXRot()); return out;
    }
    if (view.equals("respawn")) {
      ServerPlayer.RespawnConfig config = p.getRespawnConfig(); if (config == null) return JsonNull.INSTANCE;
      LevelData.RespawnData r = config.respawnData();
      out.addProperty("dimension", r.dimension().identifier().toString()); out.addProperty("x", r.pos().getX()); out.addProperty("y", r.pos().getY()); out.addProperty("z", r.pos().getZ());
      out.addProperty("yaw", r.yaw()); out.addProperty("forced", config.forced()); return out;
    }
    JsonArray entries = new JsonArray(); out.add("entries", entries);
    switch (view) {
      case "recipes" -> {
        ServerRecipeBook.Packed packed = p.getRecipeBook().pack();
        HashSet<ResourceKey<Recipe<?>>> known = new HashSet<>(packed.known()), highlight = new HashSet<>(packed.highlight());
        // Every recipe on the server gets a row, flagged by membership in the player's known and
        // highlighted sets.
        for (RecipeHolder<?> recipe : server.getRecipeManager().getRecipes().stream().sorted(Comparator.comparing(r -> r.id().identifier().toString())).toList()) {
          JsonObject row = new JsonObject(); row.addProperty("id", recipe.id().identifier().toString());
          row.addProperty("unlocked", known.contains(recipe.id())); row.addProperty("highlighted", highlight.contains(recipe.id())); entries.add(row);
        }
      }
      case "advancements" -> {
        for (AdvancementHolder holder : server.getAdvancements().getAllAdvancements().stream().sorted(Comparator.comparing(h -> h.id().toString())).toList()) {
          // getOrStartProgress yields a progress object even for advancements the player has never
          // touched.
          AdvancementProgress progress = p.getAdvancements().getOrStartProgress(holder);
          JsonObject row = new JsonObject(); row.addProperty("id", holder.id().toString()); row.addProperty("done", progress.isDone());
          advancementDisplay(row, holder.value());
          // Criteria are sorted by name; a criterion counts as done only if progress exists for it
          // and reports done.
          JsonArray criteria = new JsonArray(); for (String name : new TreeSet<>(holder.value().criteria().keySet())) { JsonObject c = new JsonObject(); c.addProperty("name", name); c.addProperty("done", progress.getCriterion(name)!=null && progress.getCriterion(name).isDone()); criteria.add(c); }
          row.add("criteria", criteria); entries.add(row);
        }
      }
      case "stats" -> { for (StatType<?> type : BuiltInRegistries.STAT_TYPE.stream().sorted(Comparator.comparing(t -> BuiltInRegistries.STAT_TYPE.getKey(t).toString())).toList()) statRows(p, type, entries); }
      default -> fail("invalid_request", EditorI18n.tr("cadeditor.message.playerextendededitor.6917cde1da"));
    }
    return out;
  }

  /**
   * has_display is always written; title and description are added only when display info exists.
   */
  public static void advancementDisplay(JsonObject row, Advancement advancement) {
    Optional<DisplayInfo> display = advancement.display();
    row.addProperty("has_display", display.isPresent());
    display.ifPresent(info -> {
      displayText(row, "title", info.getTitle());
      displayText(row, "description", info.getDescription());
    });
  }

  // Translatable text is sent as its key so the client can localize it.
  private static void displayText(JsonObject row, String field, Component component) {
    // A null component adds neither the plain field nor its _key variant.
    if (component == null) return;
    if (component.getContents() instanceof TranslatableContents translated)
      row.addProperty(field + "_key", translated.getKey());
    else
      row.addProperty(field, component.getString());
  }

  /**
   * Emits one row per entry in the type's registry, zero values included, sorted by identifier;
   * this makes the stats list large, which is why envelope pages it.
   */
  private static <T> void statRows(ServerPlayer p, StatType<T> type, JsonArray rows) {
    for (Identifier id : new TreeSet<>(type.getRegistry().keySet())) {
      JsonObject row = new JsonObject(); row.addProperty("type", BuiltInRegistries.STAT_TYPE.getKey(type).toString()); row.addProperty("id", id.toString());
      row.addProperty("value", p.getStats().getValue(type.get(type.getRegistry().getValue(id)))); rows.add(row);
    }
  }

  /**
   * A dimension the server has no loaded level for fails with unknown_dimension.
   */
  private static ServerLevel level(ServerPlayer p, JsonObject patch) {
    ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION,
        Identifier.parse(StackCodec.string(patch, "dimension")));
    ServerLevel level = p.level().getServer().getLevel(key);
    if (level == null) fail("unknown_dimension", EditorI18n.tr("cadeditor.message.playerextendededitor.166e0f9f93", key.identifier()));
    return level;
  }
  /**
   * x and z must lie within ±30,000,000 and y within the level's min and max Y. With integer set,
   * fractions are refused, so y = 64.5 fails for respawn but passes for position. The floored
   * block must also be inside build height and the world border.
   */
  private static BlockPos position(ServerLevel level, JsonObject n, boolean integer) {
    double x = number(n,"x",-30_000_000,30_000_000), y = number(n,"y",level.getMinY(),level.getMaxY()), z = number(n,"z",-30_000_000,30_000_000);
    if (integer && (x!=Math.rint(x)||y!=Math.rint(y)||z!=Math.rint(z)))
      fail("invalid_request", EditorI18n.tr("cadeditor.message.playerextendededitor.4e8904d60f"));
    BlockPos pos = BlockPos.containing(x,y,z);
    if (level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos))
      fail("protected_area", EditorI18n.tr("cadeditor.message.playerextendededitor.418c0af4c1"));
    return pos;
  }
  private static double number(JsonObject n,String k,double min,double max){ return PlayerWorldEdit.number(n,k,min,max); }
  private static JsonArray edits(JsonElement patch) {
    // The patch may contain only an entries array, holding 1 to 64 rows.
    JsonObject o=patch.getAsJsonObject(); keys(o,Set.of("entries"));
    JsonArray entries=o.getAsJsonArray("entries");
    if(entries==null||entries.isEmpty()||entries.size()>64)
      fail("invalid_request", EditorI18n.tr("cadeditor.message.playerextendededitor.36bbdf0cb9"));
    return entries;
  }
  /**
   * All parsing and checks run now; the returned Runnable only applies what was validated, letting
   * route re-check permission and state between the two steps.
   */
  public static Runnable prepare(ServerPlayer p, String view, JsonElement patch) {
    MinecraftServer server=p.level().getServer();
    if(view.equals("position")) {
      JsonObject n=patch.getAsJsonObject(); keys(n,Set.of("dimension","x","y","z","yaw","pitch"));
      ServerLevel level=level(p,n); BlockPos pos=position(level,n,false);
      // Raw doubles are safe to read here because position() has already range-checked them; the
      // teleport uses the exact values, not the floored block.
      double x=n.get("x").getAsDouble(),y=n.get("y").getAsDouble(),z=n.get("z").getAsDouble();
      // Yaw is bounded to ±360,000 degrees and pitch to ±90.
      float yaw=(float)number(n,"yaw",-360_000,360_000),pitch=(float)number(n,"pitch",-90,90);
      // Loads the target chunk up front; a null result or any exception while loading becomes
      // chunk_unavailable before anything is written.
      try{ if(level.getChunk(pos.getX()>>4,pos.getZ()>>4)==null) fail("chunk_unavailable", EditorI18n.tr("cadeditor.message.playerextendededitor.304523b50f")); }
      catch(RuntimeException e){ fail("chunk_unavailable", EditorI18n.tr("cadeditor.message.playerextendededitor.fdb2de78d2", e.getMessage())); }
      // The position is checked again at write time, and a false return from teleportTo fails with
      // teleport_failed, a code route preserves.
      return ()->{ position(level,n,false); if(!p.teleportTo(level,x,y,z,Set.of(),yaw,pitch,true)) fail("teleport_failed", EditorI18n.tr("cadeditor.message.playerextendededitor.6a19631c89")); };
    }
    if(view.equals("respawn")) {
      // A JSON null patch clears the respawn point.
      if(patch.isJsonNull()) return ()->p.setRespawnPosition(null,false);
      JsonObject n=patch.getAsJsonObject(); keys(n,Set.of("dimension","x","y","z","yaw","forced"));
      // Respawn coordinates must be whole numbers, and the stored pitch is always 0.
      ServerLevel level=level(p,n); BlockPos pos=position(level,n,true);
      float yaw=(float)number(n,"yaw",-360_000,360_000); boolean forced=bool(n,"forced");
      ServerPlayer.RespawnConfig config = new ServerPlayer.RespawnConfig(
          LevelData.RespawnData.of(level.dimension(),pos,yaw,0.0F), forced);
      return ()->p.setRespawnPosition(config,false);
    }
    // seen rejects a second row with the same id within one patch.
    JsonArray entries=edits(patch); HashSet<String> seen=new HashSet<>();
    ArrayList<Runnable> actions=new ArrayList<>();
    if(view.equals("recipes")) {
      ServerRecipeBook.Packed packed=p.getRecipeBook().pack();
      // Only recipes named in the patch change; all others keep their current known and
      // highlighted state.
      LinkedHashSet<ResourceKey<Recipe<?>>> known=new LinkedHashSet<>(packed.known()); LinkedHashSet<ResourceKey<Recipe<?>>> hi=new LinkedHashSet<>(packed.highlight());
      for(JsonElement raw:entries){ JsonObject n=raw.getAsJsonObject();keys(n,Set.of("id","unlocked","highlighted")); String id=Identifier.parse(StackCodec.string(n,"id")).toString(); unique(seen,id);
        ResourceKey<Recipe<?>> key=ResourceKey.create(Registries.RECIPE,Identifier.parse(id)); if(server.getRecipeManager().byKey(key).isEmpty()) fail("unknown_recipe", EditorI18n.tr("cadeditor.message.playerextendededitor.0220641cbe", id));
        // A recipe cannot be highlighted unless it is also unlocked, and an unknown recipe id
        // fails with unknown_recipe.
        boolean unlocked=bool(n,"unlocked"), highlight=bool(n,"highlighted"); if(highlight && !unlocked) fail("invalid_request", EditorI18n.tr("cadeditor.message.playerextendededitor.83b9264d5c")); if(unlocked) known.add(key); else known.remove(key); if(highlight) hi.add(key); else hi.remove(key); }
      ServerRecipeBook.Packed next=new ServerRecipeBook.Packed(packed.settings(),new ArrayList<>(known),new ArrayList<>(hi));
      // Builds a new book from the edited packed data, accepting every recipe, copies it into the
      // player's book and resends the whole book to the client.
      return ()-> { ServerRecipeBook book=new ServerRecipeBook(server.getRecipeManager()::listDisplaysForRecipe); book.loadUntrusted(next,recipe->true); p.getRecipeBook().copyOverData(book); p.getRecipeBook().sendInitialRecipeBook(p); };
    }
    // Advancement and stat rows are only validated and queued here; nothing changes until the
    // returned Runnable runs.
    for(JsonElement raw:entries) {
      JsonObject n=raw.getAsJsonObject(); String id=Identifier.parse(StackCodec.string(n,"id")).toString();
      if(view.equals("advancements")) { keys(n,Set.of("id","criteria")); unique(seen,id); AdvancementHolder holder=server.getAdvancements().get(Identifier.parse(id)); if(holder==null) fail("unknown_advancement", EditorI18n.tr("cadeditor.message.playerextendededitor.5c74811df1", id));
        JsonArray criteria=n.getAsJsonArray("criteria"); if(criteria==null || criteria.isEmpty()) fail("invalid_request", EditorI18n.tr("cadeditor.message.playerextendededitor.5b4ec37bba")); HashSet<String> names=new HashSet<>();
        // Each criterion name may appear once per advancement and must exist on it; done awards
        // the criterion and false revokes it.
        for(JsonElement c:criteria){ JsonObject row=c.getAsJsonObject(); keys(row,Set.of("name","done")); String name=StackCodec.string(row,"name"); unique(names,name); if(!holder.value().criteria().containsKey(name)) fail("unknown_advancement", EditorI18n.tr("cadeditor.message.playerextendededitor.1dc3d31016", name)); boolean done=bool(row,"done"); actions.add(()->{ if(done)p.getAdvancements().award(holder,name); else p.getAdvancements().revoke(holder,name); }); }
      } else if(view.equals("stats")) { keys(n,Set.of("type","id","value")); String typeId=Identifier.parse(StackCodec.string(n,"type")).toString(); unique(seen,typeId+"/"+id); StatType<?> type=BuiltInRegistries.STAT_TYPE.getValue(Identifier.parse(typeId)); if(type==null) fail("unknown_stat", EditorI18n.tr("cadeditor.message.playerextendededitor.fba45f889a", typeId)); Stat<?> stat=stat(type,Identifier.parse(id)); int value=StackCodec.integer(n,"value",0,Integer.MAX_VALUE); actions.add(()->p.getStats().setValue(p,stat,value)); }
      else fail("invalid_request", EditorI18n.tr("cadeditor.message.playerextendededitor.6917cde1da"));
    }
    // Queued actions run in patch order, then the stats or the dirty advancement progress are
    // pushed to the client once.
    return ()->{ actions.forEach(Runnable::run); if(view.equals("stats")) p.getStats().sendStats(p); else p.getAdvancements().flushDirty(p,false); };
  }
  private static void unique(Set<String> seen,String id){ if(!seen.add(id)) fail("invalid_request", EditorI18n.tr("cadeditor.message.playerextendededitor.ca2618a396", id)); }

  // Three-way merge of the client's edits against the snapshot it opened and the live state.
  private static JsonElement mergeEntries(String view, JsonElement baseline, JsonElement current, JsonElement patch) {
    // Works on a copy, so the request's patch is left as sent; edits also checks the copy's shape.
    JsonElement merged = patch.deepCopy(); JsonArray rows = edits(merged);
    Map<String,JsonObject> old = index(baseline.getAsJsonObject().getAsJsonArray("entries"), view);
    Map<String,JsonObject> live = index(current.getAsJsonObject().getAsJsonArray("entries"), view);
    for (JsonElement raw : rows) {
      JsonObject row = raw.getAsJsonObject(); String key = entryKey(row, view);
      JsonObject b = old.get(key), c = live.get(key);
      // A row missing from the opened snapshot but present now means the list changed since the
      // read, so the apply is refused.
      if (b == null && c != null) fail("target_changed", EditorI18n.tr("cadeditor.message.playerextendededitor.62d790c557"));
      // Rows missing from either side are passed on unmerged for prepare to judge.
      if (b == null || c == null) continue;
      if (view.equals("stats")) mergeField(row, b, c, "value");
      else if (view.equals("recipes")) { mergeField(row, b, c, "unlocked"); mergeField(row, b, c, "highlighted"); }
      else if (row.has("criteria")) {
        HashMap<String,JsonObject> oldCriteria = new HashMap<>(), liveCriteria = new HashMap<>();
        for (JsonElement criterion : b.getAsJsonArray("criteria")) oldCriteria.put(criterion.getAsJsonObject().get("name").getAsString(), criterion.getAsJsonObject());
        for (JsonElement criterion : c.getAsJsonArray("criteria")) liveCriteria.put(criterion.getAsJsonObject().get("name").getAsString(), criterion.getAsJsonObject());
        for (JsonElement criterion : row.getAsJsonArray("criteria")) {
          JsonObject r = criterion.getAsJsonObject(); String name = StackCodec.string(r,"name");
          if (oldCriteria.containsKey(name) && liveCriteria.containsKey(name)) mergeField(r, oldCriteria.get(name), liveCriteria.get(name), "done");
        }
      }
    }
    return merged;
  }
  /**
   * If two rows share a key, the later one wins.
   */
  private static Map<String,JsonObject> index(JsonArray rows, String view) {
    HashMap<String,JsonObject> map = new HashMap<>(); for (JsonElement r : rows) { JsonObject row = r.getAsJsonObject(); map.put(entryKey(row,view), row); } return map;
  }
  /**
   * Ids are normalized through Identifier.parse, so "stone" and "minecraft:stone" give the same
   * key; stat keys combine type and id as "type/id".
   */
  private static String entryKey(JsonObject row, String view) {
    String id = Identifier.parse(StackCodec.string(row,"id")).toString();
    return view.equals("stats") ? Identifier.parse(StackCodec.string(row,"type"))+"/"+id : id;
  }
  /**
   * If the client left the field at its baseline value, the live value is copied in so the write
   * does not undo another change. With baseline 5 and live 8, desired 5 becomes 8, desired 8
   * stays, and desired 10 fails with target_changed. A missing desired field is left alone.
   */
  private static void mergeField(JsonObject desired, JsonObject baseline, JsonObject current, String field) {
    JsonElement d = desired.get(field); if (d == null) return; JsonElement b = baseline.get(field), c = current.get(field);
    if (Objects.equals(d,b)) desired.add(field, c.deepCopy());
    else if (!Objects.equals(c,b) && !Objects.equals(c,d)) fail("target_changed", EditorI18n.tr("cadeditor.message.playerextendededitor.ae5c378199", field));
  }
  /**
   * An id that does not resolve in the stat type's registry fails with unknown_stat.
   */
  private static <T> Stat<T> stat(StatType<T> type, Identifier id) { T v = type.getRegistry().getValue(id); if (v == null || !type.getRegistry().containsKey(id)) fail("unknown_stat", EditorI18n.tr("cadeditor.message.playerextendededitor.2b5ac1ad9d", id)); return type.get(v); }
}
