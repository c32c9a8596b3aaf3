package dev.pellano.editor.history;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Contesto di un'azione verso il registro: il core lo apre attorno a una
 * richiesta e chi la gestisce ci scrive nodo, target e dettaglio. Senza
 * contesto aperto le chiamate non fanno nulla.
 *
 * <p>ThreadLocal: ogni thread ha il proprio contesto.
 */
public final class HistoryContext {

    private static final ThreadLocal<HistoryContext> CURRENT = new ThreadLocal<>();

    String node = "";
    String target = "";
    final JsonObject detail = new JsonObject();

    private HistoryContext() {}

    /**
     * Replaces any context already set on this thread without keeping it, so begin calls do not
     * nest.
     */
    static HistoryContext begin() {
        HistoryContext context = new HistoryContext();
        CURRENT.set(context);
        return context;
    }

    /**
     * Must run on the thread that called begin. Otherwise the context stays set there, and later
     * calls on that thread write into it.
     */
    static void end() {
        CURRENT.remove();
    }

    /** Nodo toccato dall'azione. Il primo vince. */
    public static void node(String node) {
        HistoryContext context = CURRENT.get();
        // An empty node means unset, so only the first non-empty call is kept.
        if (context != null && context.node.isEmpty()) context.node = node;
    }

    /** Oggetto dell'azione. Ultimo vince. */
    public static void target(String target) {
        HistoryContext context = CURRENT.get();
        if (context != null) context.target = target;
    }

    /** Campo testuale del dettaglio; null è ignorato. */
    public static void detail(String key, String value) {
        HistoryContext context = CURRENT.get();
        // Gson's addProperty replaces an existing key, so the last value for a key wins.
        if (context != null && value != null) context.detail.addProperty(key, value);
    }

    /** Campo numerico del dettaglio; null è ignorato. */
    public static void detail(String key, Number value) {
        HistoryContext context = CURRENT.get();
        if (context != null && value != null) context.detail.addProperty(key, value);
    }

    /** Campo JSON del dettaglio, copiato in profondità; null è ignorato. */
    public static void detail(String key, JsonElement value) {
        HistoryContext context = CURRENT.get();
        if (context != null && value != null) context.detail.add(key, value.deepCopy());
    }
}
