/*
 * Checks a player preset against game rules and returns the template-validated object with its
 * item stacks normalised. The generic player_preset template check runs first, then each section
 * is walked. Item sections have their stacks replaced by the item validator's output. Game mode,
 * effects and attributes are checked against built-in registries and player defaults. Any other
 * section passes with only the template check.
 */
package dev.pellano.editor.vault;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.platform.Platform;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

final class PlayerPresetValidation {
    private PlayerPresetValidation() {}

    static JsonObject validate(JsonObject canonical, VaultStore.Validator itemValidator) {
        // Failures keep their own code. Any other runtime error, such as a codec parse error from
        // getOrThrow or a missing registry entry, becomes BAD_REQUEST carrying the error's
        // message.
        try { return validateNative(canonical, itemValidator); }
        catch (VaultStore.Failure failure) { throw failure; }
        catch (RuntimeException failure) { throw new VaultStore.Failure("BAD_REQUEST", EditorI18n.tr("cadeditor.message.playerpresetvalidation.e4b3f92808", failure.getMessage())); }
    }

    private static JsonObject validateNative(JsonObject canonical, VaultStore.Validator itemValidator) {
        JsonObject result = VaultTemplates.validate("player_preset", canonical);
        JsonObject sections = result.getAsJsonObject("sections");
        // Built only from the built-in registries, this context is what the effect and attribute
        // modifier codecs decode against.
        RegistryOps<JsonElement> ops = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY).createSerializationContext(JsonOps.INSTANCE);
        for (Map.Entry<String, JsonElement> entry : sections.entrySet()) {
            String id = entry.getKey();
            if (Set.of("inventory", "equipment", "ender").contains(id)) {
                for (JsonElement slotValue : entry.getValue().getAsJsonObject().getAsJsonArray("slots")) {
                    JsonObject slot = slotValue.getAsJsonObject();
                    // Ender rows must index below the platform's ender chest size; inventory and
                    // equipment slot numbers get no extra bound here.
                    if (id.equals("ender") && slot.get("slot").getAsInt() >= Platform.get().enderChestSize())
                        fail(EditorI18n.tr("cadeditor.message.playerpresetvalidation.f5dcadc57c"));
                    if (!slot.getAsJsonObject("stack").has("empty")) {
                        // Keep the client-side slot and label annotations on the normalized stack.
                        JsonObject supplied = slot.getAsJsonObject("stack");
                        JsonObject normalized = itemValidator.validate(supplied).stack().deepCopy();
                        for (String clientOnly : List.of("slot", "label"))
                            if (supplied.has(clientOnly)) normalized.add(clientOnly, supplied.get(clientOnly).deepCopy());
                        // Writes into the rows of result itself, so the returned object carries
                        // the normalised stacks with their slot and label annotations restored.
                        slot.add("stack", normalized);
                    }
                }
            } else if (id.equals("game_mode")) {
                // The value must equal a GameType name exactly, so a differently cased name fails.
                if (Arrays.stream(GameType.values()).noneMatch(mode -> mode.getName().equals(entry.getValue().getAsString())))
                    fail(EditorI18n.tr("cadeditor.message.selfplayercommandplan.7f96d48cc0"));
            } else if (id.equals("effects")) {
                HashSet<Object> ids = new HashSet<>();
                for (JsonElement effectValue : entry.getValue().getAsJsonArray()) {
                    MobEffectInstance effect = MobEffectInstance.CODEC.parse(ops, effectValue).getOrThrow();
                    // Duplicates are compared by effect, so two entries for the same effect with
                    // different amplifiers or durations are rejected.
                    if (!ids.add(effect.getEffect())) fail(EditorI18n.tr("cadeditor.message.playerpresetvalidation.f8c7461684"));
                }
            } else if (id.equals("attributes")) {
                // The player's default attribute set decides which attributes a preset may set.
                AttributeSupplier defaults = Player.createAttributes().build();
                HashSet<Identifier> ids = new HashSet<>();
                for (JsonElement value : entry.getValue().getAsJsonArray()) {
                    JsonObject attribute = value.getAsJsonObject();
                    // Any key besides id, base and modifiers is rejected. A missing id surfaces
                    // later as a runtime error, which validate wraps.
                    if (!Set.of("id", "base", "modifiers").containsAll(attribute.keySet()))
                        fail(EditorI18n.tr("cadeditor.message.playerpresetvalidation.fd213c0278"));
                    Identifier attributeId = Identifier.parse(attribute.get("id").getAsString());
                    // An id absent from the registry throws from orElseThrow and is reported
                    // through validate's BAD_REQUEST wrapping.
                    Holder.Reference<Attribute> holder = BuiltInRegistries.ATTRIBUTE.get(attributeId).orElseThrow();
                    if (!defaults.hasAttribute(holder) || !ids.add(attributeId))
                        fail(EditorI18n.tr("cadeditor.message.playerpresetvalidation.b1a295bed4"));
                    if (!attribute.has("base") || !attribute.get("base").isJsonPrimitive() || !attribute.getAsJsonPrimitive("base").isNumber())
                        fail(EditorI18n.tr("cadeditor.message.playerpresetvalidation.30e3c0341e"));
                    double base = attribute.get("base").getAsDouble();
                    // The base must be finite. For ranged attributes it must also lie within the
                    // attribute's own minimum and maximum; other attributes need only a finite
                    // value.
                    if (!Double.isFinite(base) || holder.value() instanceof RangedAttribute ranged &&
                            (base < ranged.getMinValue() || base > ranged.getMaxValue()))
                        fail(EditorI18n.tr("cadeditor.message.playerpresetvalidation.be7958ffa8"));
                    HashSet<Identifier> modifiers = new HashSet<>();
                    if (attribute.has("modifiers"))
                        for (AttributeModifier modifier : AttributeModifier.CODEC.listOf().parse(ops, attribute.get("modifiers")).getOrThrow())
                            if (!Double.isFinite(modifier.amount()) || !modifiers.add(modifier.id()))
                                fail(EditorI18n.tr("cadeditor.message.playerpresetvalidation.86de124f5f"));
                }
            }
        }
        return result;
    }

    private static void fail(String message) { throw new VaultStore.Failure("BAD_REQUEST", message); }
}
