/*
 * Turns a player's editable state (both inventories, selected slot, health, absorption, food,
 * experience, game mode, abilities, attributes, effects, tags and custom name) into one JSON
 * document and applies such a document back to a player. save wraps the document as a string under
 * "cad_player" in an entity-like tag with id, UUID and Pos, and data and with read and replace
 * that string. prepare merges a client patch into a desired tag, then validates and canonicalizes
 * it; write applies a validated tag to a connected ServerPlayer with client sync packets, and
 * writeDetached does the same for a player without a connection. stable and rebase neutralize
 * values that change every tick (experience progress, effect durations) so snapshots can be
 * compared and edits merged onto live state. The schema methods describe modes, attributes, sizes
 * and numeric bounds for the editor.
 */
package dev.pellano.editor.world;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorSessions;
import dev.pellano.editor.ItemRules;
import dev.pellano.editor.StackCodec;
import dev.pellano.editor.StackComparison;
import dev.pellano.editor.platform.Platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
public final class PlayerWorldEdit {
    private PlayerWorldEdit() {
    }

    /**
     * serializeNulls keeps a missing custom name as an explicit JSON null, so the "CustomName" key
     * survives the round trip through the tag string that validate, canonicalize and write read
     * with n.get("CustomName").isJsonNull().
     */
    private static final Gson JSON = new GsonBuilder().serializeNulls().create();
    /**
     * These are the only top-level keys of a player document, and values emits exactly these
     * thirteen; prepare checks patch keys against this set and validate checks the whole document
     * against it.
     */
    private static final Set<String> FIELDS = Set.of("container", "ender", "SelectedItemSlot", "Health", "AbsorptionAmount", "food", "experience", "playerGameType", "abilities", "attributes", "active_effects", "Tags", "CustomName");

    public static void requirePermission(PermissionSet permissions) {
        // Only a gamemaster command permission passes; anything lower is rejected with the
        // "player_forbidden" code.
        if (!permissions.hasPermission(Permissions.COMMANDS_GAMEMASTER))
            EditorSessions.fail("player_forbidden", EditorI18n.tr("cadeditor.message.playerworldedit.5878dde699"));
    }

    public static void requireOnline(boolean online) {
        if (!online) EditorSessions.fail("player_offline", EditorI18n.tr("cadeditor.message.playerextendededitor.a7770b40c6"));
    }

    /**
     * Every collection is written in a fixed order (modifiers and effects by id, tags
     * alphabetically), so two snapshots of unchanged state are JSON-equal; write and writeDetached
     * rely on this when comparing effects and experience against the live values.
     */
    public static JsonObject values(Player p) {
        JsonObject out = new JsonObject();
        RegistryAccess access = p.registryAccess();
        out.add("container", container(p.getInventory(), p));
        out.add("ender", container(p.getEnderChestInventory(), p));
        out.addProperty("SelectedItemSlot", p.getInventory().getSelectedSlot());
        out.addProperty("Health", p.getHealth());
        out.addProperty("AbsorptionAmount", p.getAbsorptionAmount());
        JsonObject food = new JsonObject();
        food.addProperty("foodLevel", p.getFoodData().getFoodLevel());
        food.addProperty("saturation", p.getFoodData().getSaturationLevel());
        out.add("food", food);
        JsonObject xp = new JsonObject();
        xp.addProperty("XpLevel", p.experienceLevel);
        xp.addProperty("XpP", p.experienceProgress);
        xp.addProperty("XpTotal", p.totalExperience);
        out.add("experience", xp);
        out.addProperty("playerGameType", p.gameMode().getName());
        Abilities playerAbilities = p.getAbilities();
        JsonObject abilities = new JsonObject();
        abilities.addProperty("flying", playerAbilities.flying);
        abilities.addProperty("mayfly", playerAbilities.mayfly);
        abilities.addProperty("invulnerable", playerAbilities.invulnerable);
        abilities.addProperty("mayBuild", playerAbilities.mayBuild);
        abilities.addProperty("instabuild", playerAbilities.instabuild);
        abilities.addProperty("walkSpeed", playerAbilities.getWalkingSpeed());
        abilities.addProperty("flySpeed", playerAbilities.getFlyingSpeed());
        out.add("abilities", abilities);
        JsonArray attrs = new JsonArray();
        // Walks the whole attribute registry but keeps only attributes the player actually has, so
        // rows follow registry order and a row's absence means the player lacks that attribute.
        for (var h : BuiltInRegistries.ATTRIBUTE.listElements().toList()) {
            if (p.getAttributes().hasAttribute(h)) {
                JsonObject row = new JsonObject();
                row.addProperty("id", h.key().identifier().toString());
                row.addProperty("base", p.getAttributeBaseValue(h));
                // Only permanent modifiers are exported and edited here; the other modifiers an
                // instance holds are reported separately as transientModifiers by schema(Player).
                row.add("modifiers", AttributeModifier.CODEC.listOf()
                        .encodeStart(access.createSerializationContext(JsonOps.INSTANCE), p.getAttribute(h).getPermanentModifiers().stream()
                                .sorted(Comparator.comparing(m -> m.id().toString()))
                                .toList())
                        .getOrThrow());
                attrs.add(row);
            }
        }
        out.add("attributes", attrs);
        JsonArray effects = new JsonArray();
        for (var effect : p.getActiveEffects()) {
            effects.add(MobEffectInstance.CODEC.encodeStart(access.createSerializationContext(JsonOps.INSTANCE), effect).getOrThrow());
        }
        // Sorted by the encoded "id" field, because the order of getActiveEffects is not fixed.
        out.add("active_effects", sorted(effects));
        JsonArray tags = new JsonArray();
        // The TreeSet sorts the tags and drops duplicates before they go into the array.
        new TreeSet<>(p.entityTags()).forEach(tags::add);
        out.add("Tags", tags);
        // A player without a custom name gets JsonNull instead of an absent key; serializeNulls on
        // JSON keeps it in the stored string.
        out.add("CustomName", p.getCustomName() == null ? JsonNull.INSTANCE : ComponentSerialization.CODEC.encodeStart(access.createSerializationContext(JsonOps.INSTANCE), p.getCustomName()).getOrThrow());
        return out;
    }

    /**
     * One row per slot from 0 up to size minus 1, empty slots included, so the array position of a
     * row always equals its slot number; patchContainer and validate index rows by position and
     * rely on this.
     */
    private static JsonObject container(Container c, Player p) {
        JsonObject out = new JsonObject();
        out.addProperty("size", c.getContainerSize());
        JsonArray slots = new JsonArray();
        for (int i = 0; i < c.getContainerSize(); i++) {
            JsonObject row = new JsonObject();
            row.addProperty("slot", i);
            row.add("stack", stack(c.getItem(i), p));
            slots.add(row);
        }
        out.add("slots", slots);
        return out;
    }

    private static JsonObject stack(ItemStack s, Player p) {
        // Non-empty stacks go through StackCodec.snapshot with an empty prefix and a fresh object.
        if (!s.isEmpty()) return StackCodec.snapshot(s, p.registryAccess(), new JsonObject(), "");
        // Empty stacks become {"empty": true}, which decode maps back to ItemStack.EMPTY.
        JsonObject e = new JsonObject();
        e.addProperty("empty", true);
        return e;
    }

    /**
     * Builds an entity-shaped tag: the id, UUID and Pos entries stand beside the full JSON
     * document stored as a string under "cad_player"; rebase later copies Pos from a live tag.
     */
    public static CompoundTag save(Player p) {
        CompoundTag out = new CompoundTag();
        out.putString("id", "minecraft:player");
        out.putString("UUID", p.getStringUUID());
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(p.getX()));
        pos.add(DoubleTag.valueOf(p.getY()));
        pos.add(DoubleTag.valueOf(p.getZ()));
        out.put("Pos", pos);
        out.putString("cad_player", JSON.toJson(values(p)));
        return out;
    }

    public static JsonObject data(CompoundTag tag) {
        // Throws if the tag has no "cad_player" string; each call parses a new object, so callers
        // can mutate the result without touching the tag.
        return JsonParser.parseString(tag.getString("cad_player").orElseThrow()).getAsJsonObject();
    }

    public static CompoundTag with(CompoundTag tag, JsonObject data) {
        // Copies the tag first so the caller's tag stays unchanged; only "cad_player" is replaced
        // and other entries such as Pos are kept.
        CompoundTag out = tag.copy();
        out.putString("cad_player", JSON.toJson(data));
        return out;
    }

    /**
     * The request may carry only "entity" plus the envelope keys op, slot, requestId and revision;
     * "entity" may hold only "player", and the player patch may use only FIELDS. An empty request
     * skips patching but the desired document is still validated and canonicalized.
     */
    public static CompoundTag prepare(Player p, CompoundTag desired, JsonObject request) {
        JsonObject next = data(desired);
        if (!request.isEmpty()) {
            for (var key : request.keySet())
                if (!key.equals("entity") && !Set.of("op", "slot", "requestId", "revision").contains(key))
                    EditorSessions.fail("protected_field", EditorI18n.tr("cadeditor.message.playerworldedit.fd9998e6b3"));
            JsonObject entity = StackCodec.object(request, "entity");
            keys(entity, Set.of("player"));
            JsonObject patch = StackCodec.object(entity, "player");
            keys(patch, FIELDS);
            for (var entry : patch.entrySet()) {
                String key = entry.getKey();
                JsonElement value = entry.getValue();
                if (key.equals("container") || key.equals("ender")) {
                    // Containers are merged slot by slot instead of replaced, so slots the patch
                    // does not mention keep their values in next.
                    patchContainer(next.getAsJsonObject(key), value.getAsJsonObject(), key.equals("container") ? p.getInventory() : p.getEnderChestInventory(), p);
                } else if (key.equals("attributes")) {
                    // Attribute rows are matched by id against rows already in the document; each
                    // patch row may set base, modifiers or both. An id repeated within one patch
                    // is rejected, and so is an id with no existing row, so attributes can be
                    // edited but not added.
                    JsonArray rows = next.getAsJsonArray(key);
                    var seen = new HashSet<String>();
                    for (var raw : value.getAsJsonArray()) {
                        JsonObject row = raw.getAsJsonObject();
                        keys(row, Set.of("id", "base", "modifiers"));
                        String id = StackCodec.string(row, "id");
                        if (!seen.add(id)) fail(EditorI18n.tr("cadeditor.message.playerworldedit.f2ee835745"));
                        JsonObject target = find(rows, id);
                        if (target == null) fail(EditorI18n.tr("cadeditor.message.playerworldedit.a6d7675eb7", id));
                        if (row.has("base")) target.add("base", row.get("base"));
                        if (row.has("modifiers")) target.add("modifiers", row.get("modifiers"));
                    }
                } else if (Set.of("food", "experience", "abilities").contains(key)) {
                    // Only keys already present in the current sub-object are accepted, and each
                    // is copied over individually, so a patch such as {"food": {"foodLevel": 10}}
                    // keeps the stored saturation.
                    JsonObject obj = value.getAsJsonObject();
                    keys(obj, next.getAsJsonObject(key).keySet());
                    for (var e : obj.entrySet()) next.getAsJsonObject(key).add(e.getKey(), e.getValue().deepCopy());
                } else next.add(key, value.deepCopy());
            }
        }
        // When the patch changes the game mode, the five boolean abilities are reset to that
        // mode's defaults, except those the same patch sets explicitly. The comparison uses a
        // fresh data(desired) because next has already been mutated. For example, changing to
        // creative with abilities {"flying": false} takes mayfly, invulnerable, mayBuild and
        // instabuild from creative's defaults but keeps flying false; walkSpeed and flySpeed are
        // never reset here.
        if (!request.isEmpty() && request.getAsJsonObject("entity").getAsJsonObject("player").has("playerGameType")
                && !next.get("playerGameType").equals(data(desired).get("playerGameType"))) {
            GameType mode = Arrays.stream(GameType.values()).filter(g -> g.getName().equals(next.get("playerGameType").getAsString())).findFirst().orElseThrow();
            // A fresh Abilities object is filled by updatePlayerAbilities, giving the mode's
            // defaults without touching the live player.
            Abilities defaultAbilities = new Abilities();
            mode.updatePlayerAbilities(defaultAbilities);
            JsonObject abilityData = next.getAsJsonObject("abilities");
            JsonObject explicit = request.getAsJsonObject("entity").getAsJsonObject("player").has("abilities") ? request.getAsJsonObject("entity").getAsJsonObject("player").getAsJsonObject("abilities") : new JsonObject();
            if (!explicit.has("flying")) abilityData.addProperty("flying", defaultAbilities.flying);
            if (!explicit.has("mayfly")) abilityData.addProperty("mayfly", defaultAbilities.mayfly);
            if (!explicit.has("invulnerable")) abilityData.addProperty("invulnerable", defaultAbilities.invulnerable);
            if (!explicit.has("mayBuild")) abilityData.addProperty("mayBuild", defaultAbilities.mayBuild);
            if (!explicit.has("instabuild")) abilityData.addProperty("instabuild", defaultAbilities.instabuild);
        }
        // Validation must come first, because canonicalize reads values with getAsFloat and the
        // codecs and assumes the shape validate has checked.
        validate(next, p);
        canonicalize(next, p);
        return with(desired, next);
    }

    /**
     * Brings the document to the form values would produce after a write. Float-backed numbers are
     * rounded to float precision (19.99999999 becomes 20.0), effects and modifiers are
     * round-tripped through their codecs and sorted by id, tags are sorted and deduplicated, and
     * the custom name is re-encoded.
     */
    private static void canonicalize(JsonObject n, Player p) {
        for (String key : List.of("Health", "AbsorptionAmount"))
            n.addProperty(key, n.get(key).getAsFloat());
        n.getAsJsonObject("food").addProperty("saturation", n.getAsJsonObject("food").get("saturation").getAsFloat());
        n.getAsJsonObject("experience").addProperty("XpP", n.getAsJsonObject("experience").get("XpP").getAsFloat());
        for (String key : List.of("walkSpeed", "flySpeed"))
            n.getAsJsonObject("abilities").addProperty(key, n.getAsJsonObject("abilities").get(key).getAsFloat());
        var ops = p.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        JsonArray effects = new JsonArray();
        for (var raw : n.getAsJsonArray("active_effects"))
            effects.add(MobEffectInstance.CODEC.encodeStart(ops, MobEffectInstance.CODEC.parse(ops, raw).getOrThrow()).getOrThrow());
        n.add("active_effects", sorted(effects));
        for (var raw : n.getAsJsonArray("attributes")) {
            JsonObject row = raw.getAsJsonObject();
            // Only rows that carry modifiers are normalized; rows without them keep whatever the
            // live instance has.
            if (row.has("modifiers")) row.add("modifiers", AttributeModifier.CODEC.listOf()
                    .encodeStart(ops, AttributeModifier.CODEC.listOf().parse(ops, row.get("modifiers")).getOrThrow().stream()
                            .sorted(Comparator.comparing(m -> m.id().toString()))
                            .toList()).getOrThrow());
        }
        TreeSet<String> tags = new TreeSet<>();
        // The TreeSet also removes duplicate tags, although validate has already rejected them.
        n.getAsJsonArray("Tags").forEach(v -> tags.add(v.getAsString()));
        JsonArray array = new JsonArray();
        tags.forEach(array::add);
        n.add("Tags", array);
        if (!n.get("CustomName").isJsonNull())
            n.add("CustomName", ComponentSerialization.CODEC.encodeStart(ops, ComponentSerialization.CODEC.parse(ops, n.get("CustomName")).getOrThrow()).getOrThrow());
    }

    /**
     * Returns a new array ordered by each element's "id" string; each element must be an object
     * with a string id. List.sort is stable, so elements with equal ids keep their relative order.
     */
    private static JsonArray sorted(JsonArray rows) {
        ArrayList<JsonElement> list = new ArrayList<>();
        rows.forEach(list::add);
        list.sort(Comparator.comparing(r -> r.getAsJsonObject().get("id").getAsString()));
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return out;
    }

    /**
     * The slot index is checked against the live container size. The baseline is the stack
     * currently in the document, not the live container's item, and the patched stack is decoded
     * against that baseline. ItemRules.checkCurrent then compares the two before the slot row is
     * replaced with the re-encoded result. A slot listed twice in one patch is rejected.
     */
    private static void patchContainer(JsonObject next, JsonObject patch, Container original, Player p) {
        keys(patch, Set.of("slots"));
        HashSet<Integer> seen = new HashSet<>();
        for (var raw : patch.getAsJsonArray("slots")) {
            JsonObject row = raw.getAsJsonObject();
            keys(row, Set.of("slot", "stack"));
            int i = StackCodec.integer(row, "slot", 0, original.getContainerSize() - 1);
            if (!seen.add(i)) fail(EditorI18n.tr("cadeditor.message.playerworldedit.e322a3805d"));
            // Rows in next are looked up by position, which works because container() writes one
            // row per slot in order.
            ItemStack baseline = decode(next.getAsJsonArray("slots").get(i).getAsJsonObject().getAsJsonObject("stack"), ItemStack.EMPTY, p);
            ItemStack item = decode(StackCodec.object(row, "stack"), baseline, p);
            ItemRules.checkCurrent(baseline, item);
            next.getAsJsonArray("slots").get(i).getAsJsonObject().add("stack", stack(item, p));
        }
    }

    private static ItemStack decode(JsonObject row, ItemStack original, Player p) {
        // This call only enforces that a present "empty" is a boolean; its result is read on the
        // next line.
        if (row.has("empty")) bool(row, "empty");
        // "empty": true yields ItemStack.EMPTY; "empty": false or no "empty" key sends the row to
        // StackCodec.decode with original as the starting stack.
        ItemStack item = row.has("empty") && row.get("empty").getAsBoolean() ? ItemStack.EMPTY : StackCodec.decode(row, p.registryAccess(), original);
        if (!item.isEmpty()) {
            ItemStack.validateStrict(item).getOrThrow();
            // A non-empty stack must pass strict validation and fit its item's stack size; for
            // example, a count of 65 for an item whose maximum is 64 is rejected with
            // "slot_invalid".
            if (item.getCount() > item.getMaxStackSize()) EditorSessions.fail("slot_invalid", EditorI18n.tr("cadeditor.message.playerworldedit.afc57ae8fd"));
        }
        return item;
    }

    /**
     * A missing or non-numeric value throws a Failure with "invalid_request". A NaN, an infinite
     * value or one outside the inclusive range min to max is reported through fail. Otherwise the
     * value is returned as a double.
     */
    public static double number(JsonObject o, String key, double min, double max) {
        JsonElement v = o.get(key);
        if (v == null || !v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber())
            throw new EditorSessions.Failure("invalid_request", EditorI18n.tr("cadeditor.message.playerworldedit.9afca5d8a3", key));
        double n = v.getAsDouble();
        if (!Double.isFinite(n) || n < min || n > max) fail(EditorI18n.tr("cadeditor.message.playerworldedit.404b74cf0c", key, min, max));
        return n;
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement v = o.get(key);
        // A missing value or one that is not a JSON boolean is reported as "invalid_request";
        // "true" as a string does not pass.
        if (v == null || !v.isJsonPrimitive() || !v.getAsJsonPrimitive().isBoolean()) fail(EditorI18n.tr("cadeditor.message.vaultstore.3551d97e21", key));
        return v.getAsBoolean();
    }

    /**
     * Every key of o must be in allowed, otherwise "protected_field" is reported with the key; an
     * empty object always passes.
     */
    private static void keys(JsonObject o, Set<String> allowed) {
        for (var key : o.keySet())
            if (!allowed.contains(key))
                EditorSessions.fail("protected_field", EditorI18n.tr("cadeditor.message.playerextendededitor.b2a47ee655", key));
    }

    private static void fail(String message) {
        EditorSessions.fail("invalid_request", message);
    }

    /**
     * Linear scan that returns the first row whose "id" equals id, or null when none does; every
     * row must be an object with a string "id".
     */
    private static JsonObject find(JsonArray rows, String id) {
        for (var raw : rows)
            if (raw.getAsJsonObject().get("id").getAsString().equals(id)){
                return raw.getAsJsonObject();
            }
        return null;
    }

    /**
     * Checks a complete document against the given player's live state. Attributes are checked
     * before Health because the requested attributes can change the Health limit. The container
     * checks decode every slot, so a malformed stack anywhere in either container is rejected.
     */
    private static void validate(JsonObject n, Player p) {
        keys(n, FIELDS);
        StackCodec.integer(n, "SelectedItemSlot", 0, Inventory.getSelectionSize() - 1);
        JsonArray attributes = n.getAsJsonArray("attributes");
        // The live maximum health is the Health limit unless the document has a max_health row.
        double max = p.getMaxHealth();
        for (var raw : attributes) {
            JsonObject row = raw.getAsJsonObject();
            Holder.Reference<Attribute> h = BuiltInRegistries.ATTRIBUTE.get(Identifier.parse(StackCodec.string(row, "id"))).orElseThrow();
            if (!p.getAttributes().hasAttribute(h))
                fail(EditorI18n.tr("cadeditor.message.playerworldedit.edf933bbd9"));
            // Ranged attributes bound base by their own minimum and maximum; any other attribute
            // accepts any finite double.
            double base = number(row, "base", h.value() instanceof RangedAttribute ra ? ra.getMinValue() : -Double.MAX_VALUE, h.value() instanceof RangedAttribute ra ? ra.getMaxValue() : Double.MAX_VALUE);
            // The preview is a separate instance with a no-op change callback, so trying the
            // requested base and modifiers never alters the live player's attribute.
            AttributeInstance preview = new AttributeInstance(h, ignored -> {
            });
            // The preview starts from the live instance's state; when the row has modifiers, its
            // permanent modifiers are swapped for the requested list before the effective value is
            // read.
            preview.replaceFrom(p.getAttribute(h));
            preview.setBaseValue(base);
            if (row.has("modifiers")) {
                for (var m : new ArrayList<>(preview.getPermanentModifiers())) preview.removeModifier(m);
                List<AttributeModifier> mods = AttributeModifier.CODEC.listOf().parse(p.registryAccess().createSerializationContext(JsonOps.INSTANCE), row.get("modifiers")).getOrThrow();
                HashSet<Identifier> ids = new HashSet<>();
                for (var m : mods) {
                    // Each requested modifier needs a finite amount and an id not already used in
                    // the same row.
                    if (!Double.isFinite(m.amount()) || !ids.add(m.id()))
                        fail(EditorI18n.tr("cadeditor.message.playerpresetvalidation.86de124f5f"));
                    preview.addPermanentModifier(m);
                }
            }
            // The effective max health becomes the Health limit; for example, a base of 40 with no
            // modifiers lets Health go up to 40 even if the live maximum is 20.
            if (h.is(Attributes.MAX_HEALTH)) max = preview.getValue();
            if (h.is(Attributes.MAX_ABSORPTION))
                number(n, "AbsorptionAmount", 0, preview.getValue());
        }
        number(n, "Health", 0, max);
        number(n, "AbsorptionAmount", 0, Float.MAX_VALUE);
        JsonObject food = n.getAsJsonObject("food");
        // Food level must be an integer from 0 to 20, and saturation may not exceed it; foodLevel
        // 6 allows saturation from 0 to 6.
        int level = StackCodec.integer(food, "foodLevel", 0, 20);
        number(food, "saturation", 0, level);
        JsonObject xp = n.getAsJsonObject("experience");
        StackCodec.integer(xp, "XpLevel", 0, Integer.MAX_VALUE);
        StackCodec.integer(xp, "XpTotal", 0, Integer.MAX_VALUE);
        // Progress lies in [0, 1): the upper bound is the largest float below 1.
        number(xp, "XpP", 0, Math.nextDown(1F));
        // The mode must match a GameType's serialized name exactly.
        if (Arrays.stream(GameType.values()).noneMatch(g -> g.getName().equals(n.get("playerGameType").getAsString())))
            fail(EditorI18n.tr("cadeditor.message.selfplayercommandplan.7f96d48cc0"));
        JsonObject abilities = n.getAsJsonObject("abilities");
        for (String k : List.of("flying", "mayfly", "invulnerable", "mayBuild", "instabuild")) bool(abilities, k);
        number(abilities, "walkSpeed", 0, 1);
        number(abilities, "flySpeed", 0, 1);
        // A player cannot be flying without being allowed to fly.
        if (bool(abilities, "flying") && !bool(abilities, "mayfly"))
            fail(EditorI18n.tr("cadeditor.message.playerworldedit.84ed8760da"));
        HashSet<Object> seen = new HashSet<>();
        // Every effect entry must parse with the codec, and each effect type may appear only once.
        for (var raw : n.getAsJsonArray("active_effects")) {
            var e = MobEffectInstance.CODEC.parse(p.registryAccess().createSerializationContext(JsonOps.INSTANCE), raw).getOrThrow();
            if (!seen.add(e.getEffect())) fail(EditorI18n.tr("cadeditor.message.playerpresetvalidation.f8c7461684"));
        }
        seen.clear();
        // Tags must be JSON strings without duplicates, and at most 1024 are allowed.
        for (var raw : n.getAsJsonArray("Tags"))
            if (!raw.isJsonPrimitive() || !raw.getAsJsonPrimitive().isString() || !seen.add(raw.getAsString()))
                fail(EditorI18n.tr("cadeditor.message.playerworldedit.46f6430137"));
        if (seen.size() > 1024) fail(EditorI18n.tr("cadeditor.message.playerworldedit.585e46b7e9"));
        if (!n.get("CustomName").isJsonNull())
            ComponentSerialization.CODEC.parse(p.registryAccess().createSerializationContext(JsonOps.INSTANCE), n.get("CustomName")).getOrThrow();
        for (String key : List.of("container", "ender")) {
            Container c = key.equals("container") ? p.getInventory() : p.getEnderChestInventory();
            JsonArray rows = n.getAsJsonObject(key).getAsJsonArray("slots");
            // Each slot array must have exactly as many rows as the live container; rows are
            // checked by position, and their "slot" fields are not read here.
            if (rows.size() != c.getContainerSize())
                fail(EditorI18n.tr("cadeditor.message.playerworldedit.006bf9a58e"));
            for (int i = 0; i < rows.size(); i++)
                decode(rows.get(i).getAsJsonObject().getAsJsonObject("stack"), c.getItem(i), p);
        }
    }

    /**
     * Validates again because the tag may not come from prepare. old holds the player's values
     * before any change, so game mode, effects and experience are applied only when they differ
     * from it. Attributes are applied before health so that the new maximum is already in effect
     * when health is set. Abilities come after the game mode, because setGameMode also changes
     * abilities. The method ends by syncing the inventory menus, selected slot, experience, health
     * and client-syncable attributes to the client.
     */
    public static void write(ServerPlayer p, CompoundTag tag) {
        JsonObject n = data(tag);
        validate(n, p);
        JsonObject old = values(p);
        if (!n.get("playerGameType").equals(old.get("playerGameType")))
            p.setGameMode(Arrays.stream(GameType.values()).filter(g -> g.getName().equals(n.get("playerGameType").getAsString())).findFirst().orElseThrow());
        for (var raw : n.getAsJsonArray("attributes")) {
            JsonObject row = raw.getAsJsonObject();
            var instance = p.getAttribute(BuiltInRegistries.ATTRIBUTE.get(Identifier.parse(row.get("id").getAsString())).orElseThrow());
            // The base always comes from the document; permanent modifiers are swapped only when
            // the row carries a "modifiers" list.
            instance.setBaseValue(row.get("base").getAsDouble());
            if (row.has("modifiers")) {
                // The modifiers are copied into a new list before removal so the instance's
                // collection is not changed while it is iterated.
                for (var m : new ArrayList<>(instance.getPermanentModifiers()))
                    instance.removeModifier(m);
                for (var m : AttributeModifier.CODEC.listOf().parse(p.registryAccess().createSerializationContext(JsonOps.INSTANCE), row.get("modifiers")).getOrThrow())
                    instance.addPermanentModifier(m);
            }
        }
        for (String key : List.of("container", "ender")) {
            Container c = key.equals("container") ? p.getInventory() : p.getEnderChestInventory();
            JsonArray rows = n.getAsJsonObject(key).getAsJsonArray("slots");
            for (int i = 0; i < rows.size(); i++) {
                ItemStack next = decode(rows.get(i).getAsJsonObject().getAsJsonObject("stack"), c.getItem(i), p);
                // Slots whose stack already matches are left alone; each changed main-inventory
                // slot sends its own update packet, while ender chest changes go only through
                // setChanged.
                if (StackComparison.matches(next, c.getItem(i), p.registryAccess())) continue;
                c.setItem(i, next);
                if (key.equals("container")) p.connection.send(p.getInventory().createInventoryUpdatePacket(i));
            }
            c.setChanged();
        }
        p.getInventory().setSelectedSlot(n.get("SelectedItemSlot").getAsInt());
        if (!n.get("active_effects").equals(old.get("active_effects"))) {
            // Effects are replaced as a whole set, and only when the sorted encoded list differs
            // from the live one.
            p.removeAllEffects();
            for (var raw : n.getAsJsonArray("active_effects"))
                p.addEffect(MobEffectInstance.CODEC.parse(p.registryAccess().createSerializationContext(JsonOps.INSTANCE), raw).getOrThrow());
        }
        p.setHealth(n.get("Health").getAsFloat());
        p.setAbsorptionAmount(n.get("AbsorptionAmount").getAsFloat());
        JsonObject food = n.getAsJsonObject("food");
        p.getFoodData().setFoodLevel(food.get("foodLevel").getAsInt());
        p.getFoodData().setSaturation(food.get("saturation").getAsFloat());
        JsonObject xp = n.getAsJsonObject("experience");
        if (!xp.equals(old.get("experience"))) {
            // The level goes through setExperienceLevels; progress and total are assigned to the
            // fields directly.
            p.setExperienceLevels(xp.get("XpLevel").getAsInt());
            p.experienceProgress = xp.get("XpP").getAsFloat();
            p.totalExperience = xp.get("XpTotal").getAsInt();
        }
        Abilities playerAbilities = p.getAbilities();
        JsonObject abilityData = n.getAsJsonObject("abilities");
        playerAbilities.flying = bool(abilityData, "flying");
        playerAbilities.mayfly = bool(abilityData, "mayfly");
        playerAbilities.invulnerable = bool(abilityData, "invulnerable");
        playerAbilities.mayBuild = bool(abilityData, "mayBuild");
        playerAbilities.instabuild = bool(abilityData, "instabuild");
        playerAbilities.setWalkingSpeed(abilityData.get("walkSpeed").getAsFloat());
        playerAbilities.setFlyingSpeed(abilityData.get("flySpeed").getAsFloat());
        // Sends the updated abilities to the client.
        p.onUpdateAbilities();
        // A copy of the tag set is iterated because removeTag changes the live set.
        for (String s : new HashSet<>(p.entityTags())) p.removeTag(s);
        for (var s : n.getAsJsonArray("Tags")) p.addTag(s.getAsString());
        p.setCustomName(n.get("CustomName").isJsonNull() ? null : ComponentSerialization.CODEC.parse(p.registryAccess().createSerializationContext(JsonOps.INSTANCE), n.get("CustomName")).getOrThrow());
        p.inventoryMenu.broadcastChanges();
        p.containerMenu.broadcastChanges();
        p.connection.send(new ClientboundSetHeldSlotPacket(p.getInventory().getSelectedSlot()));
        p.connection.send(new ClientboundSetExperiencePacket(p.experienceProgress, p.totalExperience, p.experienceLevel));
        p.connection.send(new ClientboundSetHealthPacket(p.getHealth(), p.getFoodData().getFoodLevel(), p.getFoodData().getSaturationLevel()));
        ArrayList<net.minecraft.world.entity.ai.attributes.AttributeInstance> sync = new ArrayList<>();
        for (var h : BuiltInRegistries.ATTRIBUTE.listElements().toList())
            if (h.value().isClientSyncable() && p.getAttributes().hasAttribute(h)) sync.add(p.getAttribute(h));
        p.connection.send(new ClientboundUpdateAttributesPacket(p.getId(), sync));
    }



    /**
     * Only for players without a network connection: a ServerPlayer with a null connection or a
     * ProjectionPlayer. A connected ServerPlayer, or any other Player subclass, is rejected with
     * IllegalArgumentException. The order of steps matches write, but no packets are sent, the
     * game mode is set through Platform.setGameModeQuietly or the projection's field, and effects
     * are changed directly in the effects map.
     */
    public static void writeDetached(Player p, CompoundTag tag) {
        if (p instanceof ServerPlayer sp && sp.connection != null)
            throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.playerworldedit.29958da45f"));
        JsonObject n = data(tag);
        validate(n, p);
        JsonObject old = values(p);
        GameType mode = Arrays.stream(GameType.values()).filter(g -> g.getName().equals(n.get("playerGameType").getAsString())).findFirst().orElseThrow();
        if (p instanceof ServerPlayer serverPlayer) {
            if (serverPlayer.gameMode() != mode)
                Platform.get().setGameModeQuietly(serverPlayer, mode);
        } else if (p instanceof ProjectionPlayer projection) {
            projection.mode = mode;
        } else {
            throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.playerworldedit.6a04ec8e1b"));
        }
        for (var raw : n.getAsJsonArray("attributes")) {
            JsonObject row = raw.getAsJsonObject();
            var instance = p.getAttribute(BuiltInRegistries.ATTRIBUTE.get(Identifier.parse(row.get("id").getAsString())).orElseThrow());
            instance.setBaseValue(row.get("base").getAsDouble());
            if (row.has("modifiers")) {
                for (var m : new ArrayList<>(instance.getPermanentModifiers())) instance.removeModifier(m);
                for (var m : AttributeModifier.CODEC.listOf().parse(p.registryAccess().createSerializationContext(JsonOps.INSTANCE), row.get("modifiers")).getOrThrow())
                    instance.addPermanentModifier(m);
            }
        }
        for (String key : List.of("container", "ender")) {
            Container c = key.equals("container") ? p.getInventory() : p.getEnderChestInventory();
            JsonArray rows = n.getAsJsonObject(key).getAsJsonArray("slots");
            for (int i = 0; i < rows.size(); i++) {
                ItemStack next = decode(rows.get(i).getAsJsonObject().getAsJsonObject("stack"), c.getItem(i), p);
                if (!StackComparison.matches(next, c.getItem(i), p.registryAccess())) c.setItem(i, next);
            }
            c.setChanged();
        }
        p.getInventory().setSelectedSlot(n.get("SelectedItemSlot").getAsInt());
        if (!n.get("active_effects").equals(old.get("active_effects"))) {
            // Before the map is cleared, each old effect's attribute modifiers are removed from
            // the player's attributes; clearing the map alone would leave them in place.
            for (var effect : p.getActiveEffects())
                effect.getEffect().value().removeAttributeModifiers(p.getAttributes());
            p.getActiveEffectsMap().clear();
            for (var raw : n.getAsJsonArray("active_effects")) {
                var effect = MobEffectInstance.CODEC.parse(p.registryAccess().createSerializationContext(JsonOps.INSTANCE), raw).getOrThrow();
                // Each effect is put straight into the map, and its attribute modifiers at its
                // amplifier are added by hand in the next step.
                p.getActiveEffectsMap().put(effect.getEffect(), effect);
                effect.getEffect().value().addAttributeModifiers(p.getAttributes(), effect.getAmplifier());
            }
        }
        p.setHealth(n.get("Health").getAsFloat());
        p.setAbsorptionAmount(n.get("AbsorptionAmount").getAsFloat());
        JsonObject food = n.getAsJsonObject("food");
        p.getFoodData().setFoodLevel(food.get("foodLevel").getAsInt());
        p.getFoodData().setSaturation(food.get("saturation").getAsFloat());
        JsonObject xp = n.getAsJsonObject("experience");
        if (!xp.equals(old.get("experience"))) {
            // The level is assigned directly here instead of through setExperienceLevels.
            p.experienceLevel = xp.get("XpLevel").getAsInt();
            p.experienceProgress = xp.get("XpP").getAsFloat();
            p.totalExperience = xp.get("XpTotal").getAsInt();
        }
        Abilities playerAbilities = p.getAbilities();
        JsonObject abilityData = n.getAsJsonObject("abilities");
        playerAbilities.flying = bool(abilityData, "flying");
        playerAbilities.mayfly = bool(abilityData, "mayfly");
        playerAbilities.invulnerable = bool(abilityData, "invulnerable");
        playerAbilities.mayBuild = bool(abilityData, "mayBuild");
        playerAbilities.instabuild = bool(abilityData, "instabuild");
        playerAbilities.setWalkingSpeed(abilityData.get("walkSpeed").getAsFloat());
        playerAbilities.setFlyingSpeed(abilityData.get("flySpeed").getAsFloat());
        for (String s : new HashSet<>(p.entityTags())) p.removeTag(s);
        for (var s : n.getAsJsonArray("Tags")) p.addTag(s.getAsString());
        p.setCustomName(n.get("CustomName").isJsonNull() ? null : ComponentSerialization.CODEC.parse(p.registryAccess().createSerializationContext(JsonOps.INSTANCE), n.get("CustomName")).getOrThrow());
    }

    /**
     * A player that is not tied to a connection, built with the given level and UUID under a fixed
     * profile name. Its gameMode() answers from the mode field, which starts as SURVIVAL and is
     * set by writeDetached.
     */
    public static final class ProjectionPlayer extends Player {
        private GameType mode = GameType.SURVIVAL;
        public ProjectionPlayer(Level level, UUID uuid) {
            super(level, new GameProfile(uuid, "PresetEditor"));
        }

        @Override
        public GameType gameMode() {
            return this.mode;
        }
    }

    /**
     * Builds the editor response for one player slot: the raw tag as SNBT and as JSON, the
     * caller's metadata, and a "player" view made of the stored document plus schema(p). It also
     * lists the stack in every EquipmentSlot using the same stack encoding as the containers;
     * canUndo is always false.
     */
    public static JsonObject snapshot(Player p, CompoundTag nbt, JsonObject slot, JsonObject metadata, String revision) {
        JsonObject out = new JsonObject();
        out.add("slot", slot.deepCopy());
        out.addProperty("kind", "entity");
        out.addProperty("type", "minecraft:player");
        out.addProperty("canUndo", false);
        out.addProperty("revision", revision);
        out.addProperty("snbt", nbt.toString());
        out.add("nbt", NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, nbt));
        out.add("player", metadata.deepCopy());
        JsonObject values = data(nbt);
        values.add("schema", schema(p));
        JsonObject views = new JsonObject();
        views.add("player", values);
        out.add("views", views);
        JsonArray equipment = new JsonArray();
        for (var e : EquipmentSlot.values()) {
            JsonObject row = new JsonObject();
            row.addProperty("slot", e.getSerializedName());
            row.add("stack", stack(p.getItemBySlot(e), p));
            equipment.add(row);
        }
        out.add("equipment", equipment);
        return out;
    }

    /**
     * Produces a comparison form of a tag: experience progress is dropped and each effect
     * duration, including durations in nested hidden effects, is reduced to its sign. Two
     * snapshots taken a few ticks apart then compare equal.
     */
    public static CompoundTag stable(CompoundTag tag) {
        JsonObject data = data(tag);
        data.getAsJsonObject("experience").remove("XpP");
        for (var raw : data.getAsJsonArray("active_effects")) stableEffect(raw.getAsJsonObject());
        return with(tag, data);
    }

    // Reduces durations to their sign so that ticking effects compare equal.
    private static void stableEffect(JsonObject e) {
        if (e.has("duration"))
            e.addProperty("duration", Integer.signum(e.get("duration").getAsInt()));
        if (e.has("hidden_effect")) stableEffect(e.getAsJsonObject("hidden_effect"));
    }

    /**
     * Applies a requested document on top of the current live state. An XpP equal to the
     * baseline's is treated as not edited and takes the live value. An effect present in the
     * request, the baseline and the live state takes the live duration when its requested duration
     * equals the baseline's. For example, baseline 600, live 580 and request 600 give 580, while a
     * request of 1200 stays 1200. Pos is always taken from current.
     */
    public static CompoundTag rebase(CompoundTag baseline, CompoundTag requested, CompoundTag current, boolean undo) {
        JsonObject n = data(requested);
        JsonObject old = data(baseline);
        JsonObject live = data(current);
        JsonObject xp = n.getAsJsonObject("experience");
        if (Objects.equals(xp.get("XpP"), old.getAsJsonObject("experience").get("XpP")))
            xp.add("XpP", live.getAsJsonObject("experience").get("XpP"));
        for (var raw : n.getAsJsonArray("active_effects")) {
            JsonObject e = raw.getAsJsonObject();
            JsonObject baselineEffect = find(old.getAsJsonArray("active_effects"), e.get("id").getAsString());
            JsonObject liveEffect = find(live.getAsJsonArray("active_effects"), e.get("id").getAsString());
            // An effect missing from the baseline or from the live state keeps the requested
            // duration as it stands.
            if (baselineEffect != null && liveEffect != null) mergeDuration(e, baselineEffect, liveEffect);
        }
        CompoundTag result = with(requested, n);
        // current must carry a Pos entry, as tags from save do.
        result.put("Pos", current.get("Pos").copy());
        return result;
    }

    private static void mergeDuration(JsonObject edit, JsonObject baseline, JsonObject current) {
        // An unchanged duration takes the current live value; an edited one stands.
        // hidden_effect is merged the same way, recursively.
        if (current.has("duration")
                && Objects.equals(edit.get("duration"), baseline.get("duration")))
            edit.add("duration", current.get("duration"));
        // Nested hidden effects are merged only when all three levels have one.
        if (edit.has("hidden_effect") && baseline.has("hidden_effect") && current.has("hidden_effect"))
            mergeDuration(edit.getAsJsonObject("hidden_effect"), baseline.getAsJsonObject("hidden_effect"), current.getAsJsonObject("hidden_effect"));
    }

    /**
     * Describes the editor's limits for a generic player: attribute defaults and ranges come from
     * Player.createAttributes, the inventory size is 36 plus the equipment slot mapping, and the
     * ender chest size comes from Platform. schema(Player) refines these values for a real player.
     */
    public static JsonObject schema() {
        JsonObject out = new JsonObject();
        out.addProperty("source", "Player.createAttributes / live registries / native containers");
        JsonArray modes = new JsonArray();
        for (var g : GameType.values()) modes.add(g.getName());
        out.add("gameModes", modes);
        out.addProperty("selectedSlotMax", Inventory.getSelectionSize() - 1);
        JsonArray attrs = new JsonArray();
        var defaults = Player.createAttributes().build();
        for (var h : BuiltInRegistries.ATTRIBUTE.listElements().toList()) {
            if (defaults.hasAttribute(h)) {
                JsonObject row = new JsonObject();
                row.addProperty("id", h.key().identifier().toString());
                row.addProperty("base", defaults.getBaseValue(h));
                if (h.value() instanceof RangedAttribute r) {
                    row.addProperty("min", r.getMinValue());
                    row.addProperty("max", r.getMaxValue());
                }
                attrs.add(row);
            }
        }
        out.add("attributes", attrs);
        out.addProperty("effectsRegistry", "minecraft:mob_effect");
        out.addProperty("effectsCodec", "MobEffectInstance.CODEC");
        out.addProperty("speedMax", 1);
        out.addProperty("inventorySize", 36 + Inventory.EQUIPMENT_SLOT_MAPPING.size());
        out.addProperty("enderSize", Platform.get().enderChestSize());
        JsonArray mapping = new JsonArray();
        for (var entry : Inventory.EQUIPMENT_SLOT_MAPPING.int2ObjectEntrySet()) {
            JsonObject row = new JsonObject();
            row.addProperty("slot", entry.getIntKey());
            row.addProperty("equipment", entry.getValue().getSerializedName());
            mapping.add(row);
        }
        out.add("equipmentSlots", mapping);
        JsonObject bounds = new JsonObject();
        // Health and absorption get open bounds up to Float.MAX_VALUE here; schema(Player)
        // replaces them with the player's current maximum health and absorption.
        bounds.add("Health", range(0, Float.MAX_VALUE, "effective minecraft:max_health"));
        bounds.add("AbsorptionAmount", range(0, Float.MAX_VALUE, "effective minecraft:max_absorption"));
        bounds.add("food.foodLevel", range(0, 20, "FoodData vanilla scale"));
        // The schema lists 20 as saturation's upper limit, while validate caps saturation at the
        // requested food level.
        bounds.add("food.saturation", range(0, 20, "<= requested foodLevel"));
        bounds.add("experience.XpLevel", range(0, Integer.MAX_VALUE, "native nonnegative int / experience set levels"));
        bounds.add("experience.XpTotal", range(0, Integer.MAX_VALUE, "native integer range"));
        bounds.add("experience.XpP", range(0, Math.nextDown(1F), "native float progress in [0,1); command-only backend uses whole points"));
        bounds.add("abilities.walkSpeed", range(0, 1, "editor safety limit"));
        bounds.add("abilities.flySpeed", range(0, 1, "editor safety limit"));
        out.add("bounds", bounds);
        out.addProperty("xpLevelCostOverflowAbove", 238_609_311);
        JsonObject effects = new JsonObject();
        effects.addProperty("registry", "minecraft:mob_effect");
        effects.addProperty("codec", "MobEffectInstance.CODEC");
        effects.addProperty("shape", "{id,amplifier?,duration?,ambient?,show_particles?,show_icon?,hidden_effect?}");
        effects.add("amplifier", range(0, 255, "native codec"));
        // -1 is the duration value that stableEffect keeps unchanged, because its sign is -1.
        effects.addProperty("infiniteDuration", -1);
        out.add("effects", effects);
        return out;
    }

    /**
     * Small helper that builds a {min, max, source} object for the bounds entries.
     */
    private static JsonObject range(double min, double max, String source) {
        JsonObject row = new JsonObject();
        row.addProperty("min", min);
        row.addProperty("max", max);
        row.addProperty("source", source);
        return row;
    }

    /**
     * Starts from schema() and replaces the container sizes and the Health and AbsorptionAmount
     * bounds with this player's live values. Each attribute row the player has gains its effective
     * value and its non-permanent modifiers as transientModifiers; attributes the player lacks are
     * skipped.
     */
    public static JsonObject schema(Player p) {
        JsonObject out = schema();
        out.addProperty("inventorySize", p.getInventory().getContainerSize());
        out.addProperty("enderSize", p.getEnderChestInventory().getContainerSize());
        out.getAsJsonObject("bounds").add("Health", range(0, p.getMaxHealth(), "effective minecraft:max_health; recalculated during apply"));
        out.getAsJsonObject("bounds").add("AbsorptionAmount", range(0, p.getMaxAbsorption(), "effective minecraft:max_absorption; recalculated during apply"));
        var ops = p.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        for (var raw : out.getAsJsonArray("attributes")) {
            JsonObject row = raw.getAsJsonObject();
            var holder = BuiltInRegistries.ATTRIBUTE.get(Identifier.parse(row.get("id").getAsString())).orElseThrow();
            var instance = p.getAttribute(holder);
            if (instance == null) continue;
            // The transient list is every modifier of the instance that is not also in its
            // permanent set.
            row.add("transientModifiers", AttributeModifier.CODEC.listOf().encodeStart(ops, instance.getModifiers().stream().filter(m -> !instance.getPermanentModifiers().contains(m)).toList()).getOrThrow());
            row.addProperty("effective", instance.getValue());
        }
        out.addProperty("linkedAttributeLimits", true);
        return out;
    }

    /**
     * Wraps schema() in a generic entity descriptor with empty variant, equipment, flag, extra and
     * warning lists. attributes and effects are deep-copied so the top-level entries do not share
     * elements with the nested player view, which holds the schema object itself.
     */
    public static JsonObject entitySchema() {
        JsonObject out = new JsonObject();
        out.addProperty("id", "minecraft:player");
        out.addProperty("available", true);
        out.addProperty("canBePreviewed", false);
        out.addProperty("defaults_source", "Player.createAttributes");
        for (String key : List.of("variants", "equipment", "flags", "extras", "warnings")) out.add(key, new JsonArray());
        JsonObject schema = schema();
        out.add("attributes", schema.get("attributes").deepCopy());
        out.add("effects", schema.get("effects").deepCopy());
        JsonObject views = new JsonObject();
        views.add("player", schema);
        out.add("views", views);
        return out;
    }

}
