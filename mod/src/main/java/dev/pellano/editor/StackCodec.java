/*
 * Converts item stacks to and from a JSON edit shape and validates the decoded stacks. snapshot
 * writes the component patch as page JSON, with non-finite numbers turned into null. It also
 * writes an SNBT sidecar for each present component so that exact values survive. decode reads
 * that shape back, either straight through ItemStack.CODEC with JSON ops or, when SNBT formats or
 * sidecars are present, by assembling an NBT tag. The three-argument decode then restores previous
 * component values whose page JSON the edit left unchanged.
 */
package dev.pellano.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.pellano.editor.registry.SpawnerData;

import java.math.BigDecimal;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class StackCodec {
    /**
     * Character limit passed to ComponentValidation.parseSnbt for every SNBT component and
     * sidecar: 1024 × 1024 = 1,048,576.
     */
    private static final int MAX_COMPONENT_SNBT_CHARS = 1024 * 1024;

    private StackCodec() {
    }

    /**
     * Builds the edit object with the fields id, count, comps, an optional component_snbt,
     * removed, a deep copy of slot, and label. Patch keys starting with ! are removals and go into
     * removed with the value 1. Ids in the minecraft namespace are shortened, so minecraft:damage
     * becomes damage.
     */
    public static JsonObject snapshot(ItemStack stack, RegistryAccess access, JsonObject slot, String label) {
        var ops = access.createSerializationContext(JsonOps.INSTANCE);
        JsonObject patch = DataComponentPatch.CODEC.encodeStart(ops, stack.getComponentsPatch()).getOrThrow().getAsJsonObject();
        JsonObject comps = new JsonObject();
        JsonObject removed = new JsonObject();
        for (var entry : patch.entrySet()) {
            String id = entry.getKey();
            if (id.startsWith("!")) removed.addProperty(shortId(id.substring(1)), 1);
            else comps.add(shortId(id), pageJson(entry.getValue()));
        }
        JsonObject object = new JsonObject();
        object.addProperty("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        object.addProperty("count", stack.getCount());
        object.add("comps", comps);
        JsonObject snbt = new JsonObject();
        // The sidecar holds each present component's exact SNBT, keeping values such as NaN that
        // pageJson turned into null; removals and types without a codec get no sidecar.
        for (var entry : ComponentPatches.entries(stack.getComponentsPatch())) {
            if (entry.getValue().isPresent() && entry.getKey().codec() != null) {
                String id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey()).toString();
                snbt.addProperty(shortId(id), encodeSnbt(entry.getKey(), entry.getValue().get(), access));
            }
        }
        if (!snbt.isEmpty()) object.add("component_snbt", snbt);
        object.add("removed", removed);
        object.add("slot", slot.deepCopy());
        object.addProperty("label", label);
        return object;
    }

    /** Decodes a stack edit and validates the resulting stack. */
    public static ItemStack decode(JsonObject edit, RegistryAccess access) {
        // Unknown item ids fail before anything else is read; count must be a whole number from 1
        // to 99, and comps and removed must both be objects.
        String id = string(edit, "id");
        var identifier = Identifier.tryParse(id);
        if (identifier == null || !BuiltInRegistries.ITEM.containsKey(identifier)) fail(EditorI18n.tr("cadeditor.message.stackcodec.b792ab06a7", id));
        int count = integer(edit, "count", 1, 99);
        JsonObject comps = object(edit, "comps");
        JsonObject removed = object(edit, "removed");
        // Caps the combined number of set and removed components at 256.
        if (comps.size() + removed.size() > 256) fail(EditorI18n.tr("cadeditor.message.stackcodec.5d54767f85"));
        JsonObject patch = new JsonObject();
        for (var entry : comps.entrySet()) {
            // componentId restores the namespace, so a comps object holding both damage and
            // minecraft:damage collides on one key and fails here.
            String key = componentId(entry.getKey());
            if (patch.has(key)) fail(EditorI18n.tr("cadeditor.message.stackcodec.d5d0bbb3c8", key));
            patch.add(key, entry.getValue());
        }
        for (var entry : removed.entrySet()) {
            String key = componentId(entry.getKey());
            // Each removal value must equal the number 1 under JsonPrimitive equality, and a
            // component that is both set and removed is rejected. Removals are written under a !
            // key with an empty object.
            if (!entry.getValue().equals(new JsonPrimitive(1))) fail(EditorI18n.tr("cadeditor.message.stackcodec.26f8819f77"));
            if (patch.has(key)) fail(EditorI18n.tr("cadeditor.message.stackcodec.fad66eee18", key));
            patch.add("!" + key, new JsonObject());
        }
        JsonObject object = new JsonObject();
        object.addProperty("id", id);
        object.addProperty("count", count);
        object.add("components", patch);
        final ItemStack decoded;
        // The NBT path is taken whenever SNBT is involved, so parsed tags can go into the
        // components compound directly instead of through JSON.
        if (edit.has("component_formats") || edit.has("component_snbt")) {
            JsonObject formats = edit.has("component_formats") ? object(edit, "component_formats") : new JsonObject();
            var tag = new CompoundTag();
            tag.putString("id", id);
            tag.putInt("count", count);
            var components = new CompoundTag();
            tag.put("components", components);
            if (edit.has("component_snbt")) {
                var sidecars = object(edit, "component_snbt");
                for (var entry : sidecars.entrySet()) {
                    // A sidecar applies only to a component still in comps and not edited as raw
                    // SNBT. sidecar returns null when its value no longer matches the page JSON;
                    // the page edit then wins and is converted further down.
                    if (comps.has(entry.getKey()) && !formats.has(entry.getKey())) {
                        var type = ComponentValidation.type(componentId(entry.getKey()));
                        Tag restored = sidecar(type, string(object(edit, "component_snbt"), entry.getKey()), comps.get(entry.getKey()), access);
                        if (restored != null) components.put(componentId(entry.getKey()), restored);
                    }
                }
            }
            for (var entry : formats.entrySet()) {
                String key = componentId(entry.getKey());
                // Each format value must be the string snbt, and its component must be in comps,
                // whose value is then read as SNBT text rather than page JSON.
                if (!entry.getValue().isJsonPrimitive() || !entry.getValue().getAsString().equals("snbt")) fail(EditorI18n.tr("cadeditor.message.stackcodec.e04104f0da", entry.getKey()));
                if (!comps.has(entry.getKey())) fail(EditorI18n.tr("cadeditor.message.stackcodec.1b2c50a05f", entry.getKey()));
                ComponentValidation.type(key);
                components.put(key, ComponentValidation.parseSnbt(string(comps, entry.getKey()), MAX_COMPONENT_SNBT_CHARS));
            }
            for (var entry : patch.entrySet()) {
                // Keeps components already filled from a sidecar or an SNBT format. Remaining
                // removals become empty compounds under their ! key, and remaining values are
                // converted from JSON to NBT through their codec.
                if (components.contains(entry.getKey())) continue;
                if (entry.getKey().startsWith("!")) {
                    components.put(entry.getKey(), new CompoundTag());
                } else {
                    var type = ComponentValidation.type(entry.getKey());
                    components.put(entry.getKey(), encodeJsonComponent(type, entry.getValue(), access));
                }
            }
            var ops = access.createSerializationContext(NbtOps.INSTANCE);
            decoded = ItemStack.CODEC.parse(ops, tag).getOrThrow();
        } else {
            var ops = access.createSerializationContext(JsonOps.INSTANCE);
            decoded = ItemStack.CODEC.parse(ops, object).getOrThrow();
        }
        ItemStack.validateStrict(decoded).getOrThrow();
        TypedEntityData<BlockEntityType<?>> block = decoded.get(DataComponents.BLOCK_ENTITY_DATA);
        // Spawner data is validated unless the stack carries trial spawner block entity data and
        // the registry access has no trial spawner config registry.
        if (block == null || block.type() != BlockEntityType.TRIAL_SPAWNER || access.lookup(Registries.TRIAL_SPAWNER_CONFIG).isPresent()) {
            SpawnerData.validate(decoded, access);
        }
        // Rejects an empty result and any count above the item's own maximum, for example 99 on an
        // item that stacks to 16.
        if (decoded.isEmpty() || count > decoded.getMaxStackSize()) fail(EditorI18n.tr("cadeditor.message.stackcodec.62b8b41f9a"));
        return decoded;
    }

    /**
     * Decodes the edit, then for each component in previous's patch restores the exact previous
     * value or removal when the edit's page JSON and removal mark equal those in previous's
     * snapshot. This keeps values that page JSON shows only as null, such as NaN, from being
     * replaced. Components edited as raw SNBT, or through a sidecar that differs from the
     * original, stay as decoded.
     */
    public static ItemStack decode(JsonObject edit, RegistryAccess access, ItemStack previous) {
        ItemStack decoded = decode(edit, access);
        JsonObject previousObject = snapshot(previous, access, new JsonObject(), "");
        for (var old : ComponentPatches.entries(previous.getComponentsPatch())) {
            String id = shortId(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(old.getKey()).toString());
            if (edit.has("component_formats") && object(edit, "component_formats").has(id)) continue;
            if (sidecarChangesOriginal(edit, id, old.getKey(), old.getValue(), access)) continue;
            // Both lookups are null when the component is absent on both sides, which compareJson
            // treats as equal.
            boolean sameComp = samePageJson(previousObject.getAsJsonObject("comps").get(id), edit.getAsJsonObject("comps").get(id));
            boolean sameRemoval = java.util.Objects.equals(previousObject.getAsJsonObject("removed").get(id), edit.getAsJsonObject("removed").get(id));
            if (sameComp && sameRemoval) restore(decoded, old.getKey(), old.getValue());
        }
        ItemStack.validateStrict(decoded).getOrThrow();
        return decoded;
    }

    @SuppressWarnings("unchecked")
    private static <T> void restore(ItemStack stack, DataComponentType<T> type, java.util.Optional<?> value) {
        if (value.isPresent()) stack.set(type, (T) value.get());
        else stack.remove(type);
    }

    @SuppressWarnings("unchecked")
    private static <T> String encodeSnbt(DataComponentType<T> type, Object value, RegistryAccess access) {
        var ops = access.createSerializationContext(NbtOps.INSTANCE);
        return ((DataResult<Tag>) type.codec().encodeStart(ops, (T) value)).getOrThrow().toString();
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag encodeJsonComponent(DataComponentType<T> type, JsonElement json, RegistryAccess access) {
        T value = type.codec().parse(access.createSerializationContext(JsonOps.INSTANCE), json).getOrThrow();
        return ((DataResult<Tag>) type.codec().encodeStart(access.createSerializationContext(NbtOps.INSTANCE), value)).getOrThrow();
    }

    /**
     * Returns true only when a sidecar exists for id, the component is still in comps, the sidecar
     * agrees with the page JSON, and either the previous entry was a removal or its SNBT differs
     * from the sidecar's. In that case the sidecar's value wins over the previous one.
     */
    private static boolean sidecarChangesOriginal(JsonObject edit, String id, DataComponentType<?> type, java.util.Optional<?> value, RegistryAccess access) {
        if (!edit.has("component_snbt") || !object(edit, "component_snbt").has(id) || !edit.getAsJsonObject("comps").has(id)) return false;
        Tag restored = sidecar(type, string(object(edit, "component_snbt"), id), edit.getAsJsonObject("comps").get(id), access);
        return restored != null && (value.isEmpty() || !restored.toString().equals(encodeSnbt(type, value.get(), access)));
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag sidecar(DataComponentType<T> type, String snbt, JsonElement page, RegistryAccess access) {
        try {
            RegistryOps<Tag> ops = access.createSerializationContext(NbtOps.INSTANCE);
            Tag tag = ComponentValidation.parseSnbt(snbt, MAX_COMPONENT_SNBT_CHARS);
            T value = type.codec().parse(ops, tag).getOrThrow();
            if (!samePageJson(type.codec().encodeStart(access.createSerializationContext(JsonOps.INSTANCE), value).getOrThrow(), page)) return null;
            return ((DataResult<Tag>) type.codec().encodeStart(ops, value)).getOrThrow();
        } catch (RuntimeException error) {
            throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.stackcodec.7e15a34875"), error);
        }
    }

    /**
     * Deep-copies element, replacing each non-finite number with JSON null so that the page never
     * shows NaN or Infinity; a null reference also yields JsonNull.
     */
    static JsonElement pageJson(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return JsonNull.INSTANCE;
        } else if (element.isJsonPrimitive()) {
            var primitive = element.getAsJsonPrimitive();
            if (primitive.isNumber() && !Double.isFinite(primitive.getAsDouble())) return JsonNull.INSTANCE;
            return primitive.deepCopy();
        } else if (element.isJsonArray()) {
            var transformed = new JsonArray();
            element.getAsJsonArray().forEach(value -> transformed.add(pageJson(value)));
            return transformed;
        } else {
            var transformed = new JsonObject();
            element.getAsJsonObject().entrySet().forEach(entry -> transformed.add(entry.getKey(), pageJson(entry.getValue())));
            return transformed;
        }
    }

    public static boolean sameJson(JsonElement first, JsonElement second) {
        return compareJson(first, second, false);
    }

    public static boolean samePageJson(JsonElement first, JsonElement second) {
        return compareJson(first, second, true);
    }

    /**
     * Two null references are equal, while a single null reference never matches. In page mode a
     * JsonNull also matches a non-finite number, mirroring pageJson, and numbers compare as
     * doubles with Double.compare. So 1 equals 1.0 and NaN equals NaN, but 0.0 differs from -0.0.
     * Otherwise numbers compare by BigDecimal value, so 1 equals 1.00. Objects need equal key sets
     * and arrays equal lengths, and their members are compared recursively.
     */
    private static boolean compareJson(JsonElement first, JsonElement second, boolean pageExactness) {
        if (first == null || second == null) return first == second;
        if (first.isJsonNull() && second.isJsonNull()) return true;
        if (pageExactness && (first.isJsonNull() || second.isJsonNull())) {
            JsonElement element = first.isJsonNull() ? second : first;
            return element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber() && !Double.isFinite(element.getAsDouble());
        }
        if (first.isJsonObject() && second.isJsonObject()) {
            var a = first.getAsJsonObject();
            var b = second.getAsJsonObject();
            if (!a.keySet().equals(b.keySet())) return false;
            for (String key : a.keySet()) if (!compareJson(a.get(key), b.get(key), pageExactness)) return false;
            return true;
        }
        if (first.isJsonArray() && second.isJsonArray()) {
            var a = first.getAsJsonArray();
            var b = second.getAsJsonArray();
            if (a.size() != b.size()) return false;
            for (int i = 0; i < a.size(); i++) if (!compareJson(a.get(i), b.get(i), pageExactness)) return false;
            return true;
        }
        if (first.isJsonPrimitive() && second.isJsonPrimitive() && first.getAsJsonPrimitive().isNumber() && second.getAsJsonPrimitive().isNumber()) {
            if (pageExactness) return Double.compare(Double.parseDouble(first.getAsString()), Double.parseDouble(second.getAsString())) == 0;
            return new BigDecimal(first.getAsString()).compareTo(new BigDecimal(second.getAsString())) == 0;
        }
        return first.equals(second);
    }

    private static String componentId(String input) {
        // Unqualified ids get the minecraft namespace, so damage becomes minecraft:damage; the
        // result must name a registered component type or the call fails.
        String id = input.indexOf(':') < 0 ? "minecraft:" + input : input;
        var parsed = Identifier.tryParse(id);
        if (parsed == null || !BuiltInRegistries.DATA_COMPONENT_TYPE.containsKey(parsed)) fail(EditorI18n.tr("cadeditor.message.componentvalidation.9026297c8a", input));
        return id;
    }

    /**
     * Reverses the namespace step of componentId for the minecraft namespace only; other
     * namespaces are kept as written.
     */
    private static String shortId(String id) {
        return id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
    }

    /**
     * The key must be present and hold a JSON object; the same instance is returned, not a copy.
     */
    public static JsonObject object(JsonObject object, String key) {
        if (!object.has(key) || !object.get(key).isJsonObject()) fail(EditorI18n.tr("cadeditor.message.stackcodec.1b6dd48506", key));
        return object.getAsJsonObject(key);
    }

    /**
     * Requires a JSON string primitive; numbers and booleans are rejected rather than converted.
     */
    public static String string(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) fail(EditorI18n.tr("cadeditor.message.stackcodec.372b828248", key));
        return element.getAsString();
    }

    /**
     * Accepts only a finite whole number between minimum and maximum inclusive. 64.0 returns 64,
     * while 2.5, a string, or 100 against a maximum of 99 fail.
     */
    public static int integer(JsonObject object, String key, int minimum, int maximum) {
        JsonElement element = object.get(key);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) fail(EditorI18n.tr("cadeditor.message.stackcodec.316b3d97f4", key));
        double value = element.getAsDouble();
        if (!Double.isFinite(value) || value != Math.rint(value) || value < minimum || value > maximum) {
            fail(EditorI18n.tr("cadeditor.message.stackcodec.17bddb25f9", key, minimum, maximum));
        }
        return (int) value;
    }

    /**
     * Validation failures in decode and the field readers are raised here as
     * IllegalArgumentException carrying the given message.
     */
    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
