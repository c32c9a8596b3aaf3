/*
 * Checks that SpecialFloatingPointSnbt parses NaN and signed infinity literals with f or d
 * suffixes into float and double tags, inside lists too. Quoted text and a bare NaN without a
 * suffix stay strings, and ordinary finite floats and unquoted words parse as usual.
 */
package dev.pellano.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import org.junit.jupiter.api.Test;

class SpecialFloatingPointSnbtTest {
    @Test
    void specialLiteralsComeBackAndLiteralTextStays() throws Exception {
        var tag = (CompoundTag) SpecialFloatingPointSnbt.parse(
                "{a:NaNf,b:-Infinityd,c:[1.5f,+Infinityf],d:\"NaNf\",e:NaN,f:" + Float.MAX_VALUE / 2 + "f}");
        assertTrue(Float.isNaN(((FloatTag) tag.get("a")).value()));
        assertEquals(Double.NEGATIVE_INFINITY, ((DoubleTag) tag.get("b")).value());
        var list = (ListTag) tag.get("c");
        assertEquals(1.5f, ((FloatTag) list.get(0)).value());
        assertEquals(Float.POSITIVE_INFINITY, ((FloatTag) list.get(1)).value());
        assertEquals(StringTag.valueOf("NaNf"), tag.get("d"));
        assertEquals(StringTag.valueOf("NaN"), tag.get("e"));
        assertEquals(Float.MAX_VALUE / 2, ((FloatTag) tag.get("f")).value());
        assertEquals(StringTag.valueOf("plain"), ((CompoundTag) SpecialFloatingPointSnbt.parse("{x:plain}")).get("x"));
    }
}
