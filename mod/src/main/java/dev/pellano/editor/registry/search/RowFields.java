/*
 * Stores a row's extra fields as parallel key and value arrays, so rows built from maps with the
 * same key order reuse one keys array from a shared cache. The map is read-only through
 * AbstractMap, iterates in the source's key order, and finds values by a linear scan.
 */
package dev.pellano.editor.registry.search;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/** Immutable field map that shares key arrays between rows with the same schema. */
public final class RowFields extends AbstractMap<String, Object> {
    /**
     * Cache keyed by the key list in iteration order, so the same keys in another order form a
     * separate schema. It stops growing at 64 entries, and later schemas get a fresh array per
     * row. It is used under its own lock because LinkedHashMap is not thread-safe.
     */
    private static final Map<List<String>, String[]> SCHEMAS = new LinkedHashMap<>();
    final String[] keys; final Object[] values;
    public RowFields(Map<String, Object> source) {
        List<String> schema = List.copyOf(source.keySet());
        synchronized (SCHEMAS) {
            String[] known = SCHEMAS.get(schema);
            if (known == null) { known = schema.toArray(String[]::new); if (SCHEMAS.size() < 64) SCHEMAS.put(schema, known); }
            keys = known;
        }
        values = new Object[keys.length];
        // Null values throw NullPointerException, so get returning null always means the key is
        // absent.
        for (int i = 0; i < keys.length; i++) values[i] = Objects.requireNonNull(source.get(keys[i]));
    }
    @Override public int size() { return keys.length; }
    @Override public Object get(Object key) { for (int i = 0; i < keys.length; i++) if (keys[i].equals(key)) return values[i]; return null; }
    @Override public Set<Entry<String, Object>> entrySet() {
        return new AbstractSet<>() {
            public int size() { return keys.length; }
            public Iterator<Entry<String, Object>> iterator() {
                return new Iterator<>() {
                    int position;
                    public boolean hasNext() { return position < keys.length; }
                    public Entry<String, Object> next() { if (!hasNext()) throw new NoSuchElementException(); int i = position++; return new SimpleImmutableEntry<>(keys[i], values[i]); }
                };
            }
        };
    }
}
