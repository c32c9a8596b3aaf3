// Stand-in for Mojang's codec class com.mojang.serialization.JsonOps, written for this project.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** DynamicOps over gson trees. JSON null (and a null value in an object) reads as absent. */
public class JsonOps implements DynamicOps<JsonElement> {
    /**
     * Only this plain instance exists; the library's JsonOps also offers JsonOps.COMPRESSED, a
     * second mode that this class has no equivalent of.
     */
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement emptyMap() {
        return new JsonObject();
    }

    @Override
    public JsonElement emptyList() {
        return new JsonArray();
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, JsonElement input) {
        if (outOps instanceof JsonOps) {
            @SuppressWarnings("unchecked") U same = (U) input;
            return same;
        }
        if (input == null || input.isJsonNull()) return outOps.empty();
        if (input.isJsonObject()) return convertMap(outOps, input);
        if (input.isJsonArray()) return convertList(outOps, input);
        JsonPrimitive primitive = input.getAsJsonPrimitive();
        if (primitive.isString()) return outOps.createString(primitive.getAsString());
        if (primitive.isBoolean()) return outOps.createBoolean(primitive.getAsBoolean());
        Number number = primitive.getAsNumber();
        if (number instanceof Byte b) return outOps.createByte(b);
        if (number instanceof Short s) return outOps.createShort(s);
        if (number instanceof Integer i) return outOps.createInt(i);
        if (number instanceof Long l) return outOps.createLong(l);
        if (number instanceof Float f) return outOps.createFloat(f);
        if (number instanceof Double d) return outOps.createDouble(d);
        // A parsed number: the smallest integer type that holds it, or else a double.
        try {
            BigDecimal decimal = new BigDecimal(number.toString());
            BigInteger integer = decimal.toBigIntegerExact();
            // Only int or long come out of this branch, so a parsed 5 becomes an int. The
            // library's JsonOps picks the smallest of byte, short, int and long, which makes that
            // 5 a byte. For a non-integer it picks float when the value fits a float exactly,
            // where this code always gives a double.
            if (integer.bitLength() < 32) return outOps.createInt(integer.intValue());
            if (integer.bitLength() < 64) return outOps.createLong(integer.longValue());
        } catch (ArithmeticException | NumberFormatException ignored) {
            // not an integer
        }
        return outOps.createDouble(number.doubleValue());
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        // A JSON boolean is an error here. The library's JsonOps instead reads true as the number
        // 1 and false as 0.
        if (input != null && input.isJsonPrimitive() && input.getAsJsonPrimitive().isNumber()) {
            return DataResult.success(input.getAsNumber());
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public JsonElement createNumeric(Number i) {
        return new JsonPrimitive(i);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input != null && input.isJsonPrimitive()) {
            JsonPrimitive primitive = input.getAsJsonPrimitive();
            if (primitive.isBoolean()) return DataResult.success(primitive.getAsBoolean());
            if (primitive.isNumber()) return DataResult.success(primitive.getAsNumber().byteValue() != 0);
        }
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        if (input != null && input.isJsonPrimitive() && input.getAsJsonPrimitive().isString()) {
            return DataResult.success(input.getAsString());
        }
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<JsonElement> mergeToList(JsonElement list, JsonElement value) {
        return mergeToList(list, List.of(value));
    }

    @Override
    public DataResult<JsonElement> mergeToList(JsonElement list, List<JsonElement> values) {
        if (!list.isJsonArray() && !list.isJsonNull()) return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
        JsonArray result = new JsonArray();
        if (list.isJsonArray()) result.addAll(list.getAsJsonArray());
        values.forEach(result::add);
        return DataResult.success(result);
    }

    @Override
    public DataResult<JsonElement> mergeToMap(JsonElement map, JsonElement key, JsonElement value) {
        return mergeToMap(map, MapLike.forEntries(List.of(Pair.of(key, value)), this));
    }

    @Override
    public DataResult<JsonElement> mergeToMap(JsonElement map, MapLike<JsonElement> values) {
        if (!map.isJsonObject() && !map.isJsonNull()) return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        JsonObject result = new JsonObject();
        if (map.isJsonObject()) map.getAsJsonObject().entrySet().forEach(e -> result.add(e.getKey(), e.getValue()));
        List<JsonElement> badKeys = new ArrayList<>();
        values.entries().forEach(entry -> {
            JsonElement key = entry.getFirst();
            if (key.isJsonPrimitive() && key.getAsJsonPrimitive().isString()) result.add(key.getAsString(), entry.getSecond());
            else badKeys.add(key);
        });
        if (!badKeys.isEmpty()) return DataResult.error(() -> "Map keys must be strings: " + badKeys, result);
        return DataResult.success(result);
    }

    @Override
    public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement input) {
        if (input == null || !input.isJsonObject()) return DataResult.error(() -> "Not a JSON object: " + input);
        List<Pair<JsonElement, JsonElement>> entries = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : input.getAsJsonObject().entrySet()) {
            // Entries whose value is JSON null are dropped from the stream here; the library's
            // JsonOps keeps them, with a null second value.
            if (entry.getValue() == null || entry.getValue().isJsonNull()) continue;
            entries.add(Pair.of(new JsonPrimitive(entry.getKey()), entry.getValue()));
        }
        return DataResult.success(entries.stream());
    }

    @Override
    public DataResult<MapLike<JsonElement>> getMap(JsonElement input) {
        if (input == null || !input.isJsonObject()) return DataResult.error(() -> "Not a JSON object: " + input);
        JsonObject object = input.getAsJsonObject();
        return DataResult.success(new MapLike<>() {
            @Override
            public JsonElement get(JsonElement key) {
                return key.isJsonPrimitive() && key.getAsJsonPrimitive().isString() ? get(key.getAsString()) : null;
            }

            @Override
            public JsonElement get(String key) {
                JsonElement value = object.get(key);
                return value == null || value.isJsonNull() ? null : value;
            }

            @Override
            public Stream<Pair<JsonElement, JsonElement>> entries() {
                return getMapValues(object).getOrThrow();
            }

            @Override
            public String toString() {
                return "MapLike[" + object + "]";
            }
        });
    }

    @Override
    public JsonElement createMap(Stream<Pair<JsonElement, JsonElement>> map) {
        JsonObject result = new JsonObject();
        map.forEach(entry -> result.add(entry.getFirst().getAsString(), entry.getSecond()));
        return result;
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (input == null || !input.isJsonArray()) return DataResult.error(() -> "Not a JSON array: " + input);
        List<JsonElement> elements = new ArrayList<>();
        input.getAsJsonArray().forEach(elements::add);
        return DataResult.success(elements.stream());
    }

    @Override
    public JsonElement createList(Stream<JsonElement> input) {
        JsonArray result = new JsonArray();
        input.forEach(result::add);
        return result;
    }

    @Override
    public JsonElement remove(JsonElement input, String key) {
        if (!input.isJsonObject()) return input;
        JsonObject result = new JsonObject();
        input.getAsJsonObject().entrySet().stream().filter(e -> !e.getKey().equals(key)).forEach(e -> result.add(e.getKey(), e.getValue()));
        return result;
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
