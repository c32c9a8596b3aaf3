/*
 * Exercises EditorPolicy's config loading and its permission decisions. The first test points the
 * Fabric config directory at a temporary folder and checks that the first load writes the
 * defaults, that a later load reads the file without rewriting it, and that an invalid file throws
 * while the previously loaded policy stays current. The second test checks the fallback tiers for
 * creative and admin facts, and that a provider refusing the use node stops every other check.
 */
package dev.pellano.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditorPolicyTest {
    @TempDir Path config;

    @Test
    void loadWritesDefaultsOnceReadsTheFileAndKeepsThePolicyOnError() throws Exception {
        // The real config directory is saved and restored in finally, with the default policy
        // reinstalled, so later tests see neither the temp folder nor the loaded policy.
        Path before = FabricLoader.getInstance().getConfigDir();
        FabricLoader.getInstance().setConfigDir(config);
        try {
            Path file = config.resolve("cadeditor.json");
            assertEquals(EditorPolicy.DEFAULT, EditorPolicy.load());
            assertEquals(EditorPolicy.DEFAULT.toJson(), JsonParser.parseString(Files.readString(file)));
            Files.writeString(file, "{\"adminLevel\":4,\"creativeItemEdit\":false}");
            EditorPolicy read = EditorPolicy.load();
            assertEquals(4, read.adminLevel());
            assertFalse(read.creativeItemEdit());
            // The file text is compared exactly, showing that load neither reformats nor rewrites
            // an existing file.
            assertEquals("{\"adminLevel\":4,\"creativeItemEdit\":false}", Files.readString(file));
            Files.writeString(file, "{\"adminLevel\":5}");
            // An adminLevel of 5 is rejected, and load throws instead of falling back to defaults.
            assertThrows(IllegalStateException.class, EditorPolicy::load);
            assertSame(read, EditorPolicy.current());
        } finally {
            FabricLoader.getInstance().setConfigDir(before);
            EditorPolicy.install(EditorPolicy.DEFAULT);
        }
    }

    @Test
    void fallbackTiersAndTheUseGate() {
        EditorPolicy policy = EditorPolicy.DEFAULT;
        // This provider answers every node with its fallback, so decisions come only from the
        // policy's own tiers.
        EditorPolicy.Provider vanilla = (node, fallback) -> fallback;
        var creative = new EditorPolicy.Facts(false, false, true);
        assertTrue(policy.decide(EditorPermission.ITEM_CREATIVE, creative, vanilla));
        assertFalse(policy.decide(EditorPermission.WORLD_EDIT, creative, vanilla)); // creativeWorldEdit is off
        assertFalse(policy.decide(EditorPermission.ITEM_EDIT, creative, vanilla));
        var admin = new EditorPolicy.Facts(true, false, false);
        assertTrue(policy.decide(EditorPermission.WORLD_EDIT, admin, vanilla));
        assertFalse(policy.decide(EditorPermission.HISTORY_DELETE, admin, vanilla)); // owner only
        // A provider refusing cadeditor.use refuses everything without being asked for the node.
        List<String> asked = new ArrayList<>();
        // The provider records each node it is asked about and refuses only cadeditor.use.
        EditorPolicy.Provider noUse = (node, fallback) -> { asked.add(node); return !node.equals("cadeditor.use"); };
        assertFalse(policy.decide(EditorPermission.HISTORY_OWN, admin, noUse));
        assertEquals(List.of("cadeditor.use"), asked);
    }
}
