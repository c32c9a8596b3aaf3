/*
 * Keeps one process-wide history store and records editor activity into it, either as one row per
 * dispatched request through a thread-bound Scope or directly through record and recordDenied.
 * start closes any earlier store via stop, then opens a new one unless the settings disable
 * history. While no store is installed, Scope, record, recordDenied and add return quietly, and
 * the read and write entry points throw HistoryUnavailable. Rejected and denied rows pass through
 * a shared FloodGuard whose summary rows are written back through add, so stop flushes it before
 * dropping the store. The entry points check Actor permissions and throw HistoryDenied on refusal.
 */
package dev.pellano.editor.history;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.pellano.editor.EditorPermission;
import dev.pellano.editor.EditorPolicy;
import dev.pellano.editor.platform.Platform;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Services on top of {@link HistoryStore}. The read and write entry points
 * take an {@link Actor} and enforce the matching {@code history.*} permission.
 */
public final class EditorHistory {
	private static final Logger LOG = LoggerFactory.getLogger("cadeditor.history");

	/** Reason codes that mark a denial. */
	public static final Set<String> DENIAL_CODES =
		Set.of("permission_denied", "not_allowed", "player_forbidden", "forged_privilege", "item_restricted");

	/**
	 * Holds the Scope of the request running on this thread, so observe can reach it without being
	 * passed it; begin sets it and Scope.close removes it.
	 */
	private static final ThreadLocal<Scope> SCOPE = new ThreadLocal<>();
	/**
	 * Admits at most 30 rejected or denied rows per actor per 60 000 ms window; further ones are
	 * only counted and later summarized through add, which writes to whichever store is current at
	 * that moment.
	 */
	private static final FloodGuard FLOOD =
		new FloodGuard(30, 60_000, EditorHistory::add);
	/**
	 * Null whenever history is off; most readers copy it into a local first so a concurrent stop
	 * cannot null it between the check and the use.
	 */
	private static volatile @Nullable HistoryStore store;
	/**
	 * Handed to RequestRecords.draft when a Scope closes.
	 */
	private static volatile HistorySettings settings = HistorySettings.DEFAULT;

	private EditorHistory() {
	}

	/**
	 * Who performs a history operation: a player, whose permissions come from
	 * the current policy, or a console source, allowed only at owner level.
	 */
	public record Actor(String id, String name, @Nullable ServerPlayer player, boolean console) {
		/**
		 * Players are identified by their UUID string and profile name.
		 */
		public static Actor of(ServerPlayer player) {
			return new Actor(player.getStringUUID(), player.getGameProfile().name(), player, false);
		}

		public static Actor of(CommandSourceStack source) {
			if (source.getEntity() instanceof ServerPlayer player) {
				return of(player);
			}
			// Every non-player source shares the id "console"; its console flag is true only when
			// the source holds owner-level command permission, and that flag then answers every
			// can check.
			return new Actor("console", source.getTextName(), null,
				source.permissions().hasPermission(Permissions.COMMANDS_OWNER));
		}

		public boolean can(EditorPermission permission) {
			// Players are checked against the policy current at call time, so a policy change
			// applies without rebuilding the Actor.
			return player != null ? EditorPolicy.current().allowed(player, permission) : console;
		}
	}

	public static void start(MinecraftServer server, HistorySettings newSettings) {
		// Closes and flushes any store from an earlier start, so a repeated start does not leave
		// the old store open.
		stop();
		// Settings are replaced even when history is disabled, so later request drafts still see
		// them.
		settings = newSettings;
		if (!newSettings.enabled()) {
			LOG.info("[CAD-Editor-History] disabled in cadeditor.json");
			return;
		}
		Path directory = Platform.get().historyDir(server);
		try {
			// Timestamps come from the wall clock; if opening fails, store stays null because stop
			// already cleared it.
			store = HistoryStore.open(directory, newSettings, System::currentTimeMillis);
		} catch (IOException | RuntimeException e) {
			// A store that cannot open leaves history off; the editor keeps running.
			LOG.error("[CAD-Editor-History] cannot open {}; history is off until the next start", directory, e);
		}
	}

	public static void stop() {
		if (store != null) {
			// Pending flood summaries are flushed while the store is still installed, because the
			// guard writes them through add, which drops rows once store is null.
			FLOOD.flush();
		}
		HistoryStore current = store;
		// Cleared before close so new calls see history as off before the store shuts.
		store = null;
		if (current != null) {
			current.close();
		}
	}

	public static boolean enabled() {
		return store != null;
	}

	public static int size() {
		HistoryStore current = store;
		// Returns -1 when history is off, distinguishing that from an empty store.
		return current == null ? -1 : current.size();
	}

	/** Installs a store and settings directly. */
	public static void useStore(@Nullable HistoryStore newStore, HistorySettings newSettings) {
		// Goes around start: nothing is opened, closed or flushed here, and a null store turns
		// history off.
		store = newStore;
		settings = newSettings;
	}

	/** The scope one dispatch body runs inside; see {@link Scope}. */
	public static Scope begin(ServerPlayer player, int payloadChars) {
		Scope scope = new Scope(player, payloadChars, HistoryContext.begin());
		// Binds the new scope to this thread, replacing any scope already bound; closing it
		// records the request.
		SCOPE.set(scope);
		return scope;
	}

	/** Keeps a copy of a reply sent within the current thread's scope. */
	public static void observe(JsonObject reply) {
		Scope scope = SCOPE.get();
		if (scope != null) {
			// A deep copy, so later changes to the sent object do not alter the recorded reply;
			// with no bound scope the reply is ignored.
			scope.reply = reply.deepCopy();
		}
	}

	/**
	 * One request, from decode to reply. On close it records one row for
	 * the whole request, subject to the flood guard.
	 */
	public static final class Scope implements AutoCloseable {
		private final ServerPlayer player;
		/**
		 * Starts as the size given to begin; payload overwrites it.
		 */
		private int payloadChars;
		private final HistoryContext context;
		private @Nullable JsonObject request;
		private @Nullable JsonObject reply;
		/**
		 * Set by forged and passed to the draft; it does not stop the row from being recorded.
		 */
		private boolean forged;

		private Scope(ServerPlayer player, int payloadChars, HistoryContext context) {
			this.player = player;
			this.payloadChars = payloadChars;
			this.context = context;
		}

		public void request(JsonObject decoded) {
			this.request = decoded;
		}

		public void payload(int chars) {
			this.payloadChars = chars;
		}

		public void forged() {
			this.forged = true;
		}

		@Override
		public void close() {
			// Unbinds first, outside the try, so the thread is cleared even if building or writing
			// the row throws.
			SCOPE.remove();
			HistoryContext.end();
			try {
				Actor actor = Actor.of(player);
				// A null draft means this request produces no row.
				HistoryRecord draft = RequestRecords.draft(
					actor, request, reply, context, payloadChars, forged, settings);
				// Non-denial outcomes always pass the guard; denials beyond the actor's limit are
				// only counted.
				if (draft != null && FLOOD.admit(actor, draft, System.currentTimeMillis())) {
					add(draft);
				}
			} catch (RuntimeException e) {
				// Recording failures are logged here, so a RuntimeException from history does not
				// escape close.
				LOG.warn("[CAD-Editor-History] could not record a request of {}", player.getScoreboardName(), e);
			}
		}
	}

	// --- reads --------------------------------------------------------

	public static HistoryStore.Page list(Actor actor, HistoryQuery query, int page, int size) {
		// require runs before the permission check, so with history off every caller gets
		// HistoryUnavailable rather than a denial.
		HistoryStore history = require();
		if (actor.can(EditorPermission.HISTORY_VIEW)) {
			return history.query(query, page, size);
		}
		if (actor.can(EditorPermission.HISTORY_OWN)) {
			// An actor with only HISTORY_OWN gets the same query narrowed to their own actor id.
			return history.query(query.withActor(actor.id()), page, size);
		}
		throw denied(EditorPermission.HISTORY_VIEW);
	}

	public static Optional<HistoryRecord> get(Actor actor, long id) {
		// The record is fetched before the permission check, so a missing store again wins over a
		// denial.
		Optional<HistoryRecord> record = require().get(id);
		if (actor.can(EditorPermission.HISTORY_VIEW)) {
			return record;
		}
		if (actor.can(EditorPermission.HISTORY_OWN)) {
			// An owner-only actor asking for someone else's record gets an empty result, the same
			// as for a missing id.
			return record.filter(r -> r.actorId.equals(actor.id()));
		}
		throw denied(EditorPermission.HISTORY_VIEW);
	}

	// --- writes -------------------------------------------------------

	public static HistoryRecord addNote(Actor actor, String target, String note, List<String> tags) {
		// Permission is checked before the store here, so a denial wins over HistoryUnavailable,
		// unlike in the reads.
		requireNode(actor, EditorPermission.HISTORY_EDIT);
		// Blankness is judged on what HistoryRecord.note returns for the input, not on the raw
		// string.
		if (HistoryRecord.note(note).isBlank()) {
			throw new IllegalArgumentException("a manual record needs a note");
		}
		// Manual rows use action "history.add" and outcome "note" and go straight to the store.
		return require().add(HistoryRecord.draft(actor.id(), actor.name(), "history.add", target, "note",
			"", "", "", null, note, tags));
	}

	public static HistoryRecord edit(Actor actor, long id, @Nullable String note, @Nullable List<String> tags) {
		requireNode(actor, EditorPermission.HISTORY_EDIT);
		HistoryStore history = require();
		// An unknown id fails with IllegalArgumentException before anything changes.
		HistoryRecord before = history.get(id).orElseThrow(() -> new IllegalArgumentException("no record #" + id));
		// The previous values are captured before the store's edit replaces them.
		String oldNote = before.note();
		List<String> oldTags = before.tags();
		// The editor is stored as "name (id)".
		HistoryRecord record = history.edit(id, note, tags, actor.name() + " (" + actor.id() + ")");
		// The edit itself is journalled with the previous values.
		JsonObject detail = new JsonObject();
		detail.addProperty("record", id);
		// note_before appears only when a note was supplied and differs; sending the same note
		// again leaves only the record id in detail.
		if (note != null && !note.equals(oldNote)) {
			detail.addProperty("note_before", oldNote);
		}
		// Compared against the record after the edit, so a new tag list that ends up equal to the
		// old one leaves no tags_before.
		if (tags != null && !record.tags().equals(oldTags)) {
			detail.addProperty("tags_before", String.join(",", oldTags));
		}
		// The journal row goes straight to the store, outside the flood guard.
		history.add(HistoryRecord.draft(actor.id(), actor.name(), "history.edit",
			"#" + id, "ok", "", "", "", detail, "", List.of()));
		return record;
	}

	public static List<Long> delete(Actor actor, Collection<Long> ids) {
		requireNode(actor, EditorPermission.HISTORY_DELETE);
		// An empty list or one of 101 or more ids is refused before the store is touched.
		if (ids.isEmpty() || ids.size() > 100) {
			throw new IllegalArgumentException("delete 1-100 records at a time");
		}
		HistoryStore history = require();
		// Holds only the ids actually deleted, which can be fewer than those requested.
		List<Long> removed = history.delete(ids, actor.name() + " (" + actor.id() + ")");
		// Nothing is journalled when none of the listed ids existed.
		if (!removed.isEmpty()) {
			history.add(HistoryRecord.draft(actor.id(), actor.name(), "history.delete",
				ids(removed), "ok", "", "", "", count(removed.size(), null), "", List.of()));
		}
		return removed;
	}

	public static List<Long> purge(Actor actor, HistoryQuery query) {
		requireNode(actor, EditorPermission.HISTORY_DELETE);
		HistoryStore history = require();
		// Unlike delete, purge has no count cap here, and its trace row is written even when
		// nothing matched, with the filter's JSON kept in detail.
		List<Long> removed = history.purge(query, actor.name() + " (" + actor.id() + ")");
		// The purge leaves a trace even though the records went with it.
		history.add(HistoryRecord.draft(actor.id(), actor.name(), "history.purge",
			ids(removed), "ok", "", "", "", count(removed.size(), query.toJson()), "", List.of()));
		return removed;
	}

	/**
	 * Records an action directly, outside a dispatch scope. Best-effort:
	 * failures are logged, not thrown.
	 */
	public static void record(Actor actor, String action, String target, String outcome,
	                          String code, @Nullable JsonObject detail) {
		// With history off the call does nothing.
		if (store == null) {
			return;
		}
		try {
			// Direct rows skip the flood guard whatever their outcome.
			add(HistoryRecord.draft(actor.id(), actor.name(), action, target, outcome, code, "", "",
				detail, "", List.of()));
		} catch (RuntimeException e) {
			LOG.warn("[CAD-Editor-History] could not record {}", action, e);
		}
	}

	/** Records a permission denial outside a dispatch body, with flood protection. */
	public static void recordDenied(Actor actor, String action, String target, String node) {
		if (store == null) {
			return;
		}
		try {
			HistoryRecord draft = HistoryRecord.draft(actor.id(), actor.name(), action, target,
				"denied", "permission_denied", node, "", null, "", List.of());
			// A denial past the actor's limit is not written now; it is counted into a later
			// history.suppressed summary.
			if (FLOOD.admit(actor, draft, System.currentTimeMillis())) {
				add(draft);
			}
		} catch (RuntimeException e) {
			LOG.warn("[CAD-Editor-History] could not record {}", action, e);
		}
	}

	// --- plumbing -----------------------------------------------------

	/** Writes to the current store, if there is one. */
	private static void add(HistoryRecord draft) {
		// Reads the field once so a concurrent stop cannot null it between check and write; rows
		// are dropped while history is off.
		HistoryStore history = store;
		if (history != null) {
			history.add(draft);
		}
	}

	private static HistoryStore require() {
		HistoryStore history = store;
		if (history == null) {
			throw new HistoryUnavailable();
		}
		return history;
	}

	private static void requireNode(Actor actor, EditorPermission permission) {
		if (!actor.can(permission)) {
			throw denied(permission);
		}
	}

	private static HistoryDenied denied(EditorPermission permission) {
		return new HistoryDenied(permission.node);
	}

	private static String ids(List<Long> ids) {
		StringBuilder text = new StringBuilder();
		for (long id : ids) {
			// The length is checked before each append, so ids are never cut, and the text may
			// pass 150 by one entry: for ids 1 to 100 the text reaches 154 characters after "#33",
			// and the next turn returns "#1, #2, …, #33 …".
			if (text.length() > 150) {
				return text.append(" …").toString();
			}
			// The first id gets a bare "#", later ones ", #"; an empty list yields an empty
			// string.
			text.append(text.isEmpty() ? "#" : ", #").append(id);
		}
		return text.toString();
	}

	/**
	 * detail holds count and, when given, the filter element unchanged.
	 */
	private static JsonObject count(int count, @Nullable JsonElement filter) {
		JsonObject detail = new JsonObject();
		detail.addProperty("count", count);
		if (filter != null) {
			detail.add("filter", filter);
		}
		return detail;
	}

	/**
	 * Carries the missing permission node; HistoryChannel turns it into a permission_denied reply.
	 */
	public static final class HistoryDenied extends RuntimeException {
		public final String node;

		HistoryDenied(String node) {
			super(node);
			this.node = node;
		}
	}

	/**
	 * Thrown by require whenever no store is installed.
	 */
	public static final class HistoryUnavailable extends RuntimeException {
		HistoryUnavailable() {
			super("history is not available");
		}
	}

	static JsonArray array(java.util.List<String> values) {
		JsonArray array = new JsonArray();
		values.forEach(array::add);
		return array;
	}
}
