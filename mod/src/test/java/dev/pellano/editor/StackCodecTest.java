/*
 * Tests StackCodec against the built-in registries: a snapshot of an edited sword decodes back to
 * an equal stack with the same fingerprint, and stripping data from the snapshot makes
 * StackComparison report differences. Decoding refuses a count the item cannot hold, a zero count,
 * an unknown component id and 257 removals. ComponentValidation is checked to keep special floats
 * in its returned SNBT and to omit SNBT on a parse error.
 */
package dev.pellano.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import org.junit.jupiter.api.Test;

class StackCodecTest {
    /**
     * Frozen access over the built-in registry of registries; ItemRulesTest reuses it to build its
     * server.
     */
    static final RegistryAccess.Frozen ACCESS = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);

    /**
     * The sword carries a custom name and lore and has its rarity component removed, so its
     * snapshot holds both added and removed components.
     */
    static ItemStack sword() {
        ItemStack stack = new ItemStack(Items.DIAMOND_SWORD);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Edge"));
        stack.set(DataComponents.LORE, new ItemLore(List.of(Component.literal("line"))));
        stack.remove(DataComponents.RARITY);
        return stack;
    }

    @Test
    void snapshotDecodesBackToTheSameStackAndFingerprint() {
        ItemStack stack = sword();
        JsonObject snapshot = StackCodec.snapshot(stack, ACCESS, new JsonObject(), "slot");
        // The removed rarity appears under removed with the value 1.
        assertEquals(1, snapshot.getAsJsonObject("removed").get("rarity").getAsInt());
        ItemStack decoded = StackCodec.decode(snapshot, ACCESS);
        assertTrue(ItemStack.matches(stack, decoded));
        assertEquals(EditorSessions.fingerprint(stack, ACCESS), EditorSessions.fingerprint(decoded, ACCESS));
        assertTrue(StackComparison.matches(decoded, stack, ACCESS));
        // Both the lore entry in comps and the component_snbt field are stripped before decoding,
        // and the result then differs from the original.
        snapshot.getAsJsonObject("comps").remove("lore");
        snapshot.remove("component_snbt");
        assertFalse(StackComparison.differences(StackCodec.decode(snapshot, ACCESS), stack, ACCESS).isEmpty());
    }

    @Test
    void decodeRefusesBadCountUnknownComponentAndTooManyRemovals() {
        JsonObject edit = StackCodec.snapshot(sword(), ACCESS, new JsonObject(), "slot");
        // A diamond sword stacks to one, so count 2 fails as an illegal state, while count 0 fails
        // as an illegal argument.
        edit.addProperty("count", 2);
        assertThrows(IllegalStateException.class, () -> StackCodec.decode(edit, ACCESS));
        edit.addProperty("count", 0);
        assertThrows(IllegalArgumentException.class, () -> StackCodec.decode(edit, ACCESS));
        // Gson's parseString is lenient, so the single-quoted values and unquoted keys in these
        // literals are accepted.
        JsonObject unknown = JsonParser.parseString("{id:'minecraft:stone',count:1,comps:{no_such:1},removed:{}}").getAsJsonObject();
        assertThrows(IllegalArgumentException.class, () -> StackCodec.decode(unknown, ACCESS));
        JsonObject removals = JsonParser.parseString("{id:'minecraft:stone',count:1,comps:{},removed:{}}").getAsJsonObject();
        // 257 removal entries are over the decoder's limit.
        for (int i = 0; i < 257; i++) removals.getAsJsonObject("removed").addProperty("x" + i, 1);
        assertThrows(IllegalArgumentException.class, () -> StackCodec.decode(removals, ACCESS));
    }

    @Test
    void componentValidationKeepsSpecialFloatsInSnbt() {
        // The component id comes back namespaced, and the NaNf literal survives in the returned
        // SNBT.
        JsonObject ok = ComponentValidation.validate(JsonParser.parseString(
                "{requestId:'r',component:'custom_data',snbt:'{a:NaNf,b:[-Infinityd]}'}").getAsJsonObject(), ACCESS);
        assertTrue(ok.get("ok").getAsBoolean(), ok.toString());
        assertEquals("minecraft:custom_data", ok.get("component").getAsString());
        assertTrue(ok.get("snbt").getAsString().contains("NaNf"));
        JsonObject bad = ComponentValidation.validate(JsonParser.parseString(
                "{requestId:'r',component:'custom_data',snbt:'{a:'}").getAsJsonObject(), ACCESS);
        assertFalse(bad.get("ok").getAsBoolean());
        assertFalse(bad.has("snbt"));
    }
}
