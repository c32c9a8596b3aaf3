/*
 * Checks, with no mixin in place, the three methods that client mixins call: posing an armor stand
 * from a spec string, parsing SNBT that holds special float values, and picking an inline text
 * font out of a list of font families. Each test builds its own inputs and checks the result
 * directly.
 */
package dev.pellano.editor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellano.editor.ComponentValidation;
import dev.pellano.editor.registry.InlineTextFont;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.Rotations;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** No mixin is applied here: each test calls the own code a client mixin hands on to. */
class MixinTargetsTest {
    /**
     * JUnit creates a fresh temporary directory for each test, and the test server uses it as its
     * world path.
     */
    @TempDir Path world;

    @Test
    void entityPoseMixinPosesTheStandFromItsSpec() {
        // The registry access is built from the built-in registries alone, which is enough to
        // create an overworld for the stand.
        var server = new MinecraftServer(world, RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        var stand = new ArmorStand(EntityType.ARMOR_STAND, server.overworld());
        // Entries are separated by semicolons; the trailing entry "bad" has no '=', and the test
        // expects apply to skip it and still apply the other two entries without throwing.
        EditorStandPreview.apply(stand, "Head=10,20,30;ShowArms=1;bad");
        // Head=10,20,30 becomes the head pose as x, y and z rotations in that order.
        assertEquals(new Rotations(10, 20, 30), stand.getHeadPose());
        assertTrue(stand.showArms());
    }

    @Test
    void previewSnbtMixinParsesSpecialFloatsAsACompound() {
        // The test expects NaN with a float suffix and Infinity with a double suffix to be
        // accepted, with the whole input still parsed into a CompoundTag.
        assertInstanceOf(CompoundTag.class, ComponentValidation.parseSnbt("{a:NaNf,b:Infinityd}", 1048576));
    }

    @Test
    void inlineFontMixinResolvesOnlyItsOwnFamilies() {
        var sprite = new FontDescription.AtlasSprite(Identifier.parse("minecraft:items"), Identifier.parse("minecraft:item/apple"));
        // The font's own family is found even though a foreign family, serif, comes before it in
        // the list.
        assertEquals(sprite, InlineTextFont.resolve(List.of("serif", InlineTextFont.family(sprite))));
        // A list that holds only foreign families resolves to null.
        assertNull(InlineTextFont.resolve(List.of("serif")));
    }
}
