/*
 * Checks EditorI18n's placeholder formatting and its per-request language scopes, including how
 * nested scopes fall back and restore.
 */
package dev.pellano.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EditorI18nTest {
    @Test
    void formatsSequentialPositionalAndEscapedPlaceholders() {
        // Trace: %2$s takes b, the first plain %s takes a, %% becomes %, the next %s takes b, and
        // the last %s, with no argument left, stays as written.
        assertEquals("b a 100% b %s", EditorI18n.format("%2$s %s 100%% %s %s", "a", "b"));
        // Arguments holding $ or a backslash are inserted literally, not read as replacement
        // syntax.
        assertEquals("$1 \\", EditorI18n.format("%s %s", "$1", "\\"));
        // With no arguments, %d comes back unchanged.
        assertEquals("%d stays", EditorI18n.format("%d stays"));
    }

    @Test
    void untranslatedKeyShowsAsItselfInTheRequestLanguage() {
        // The scope normalizes en-US to en_us; an unusable tag such as ../bad keeps the outer
        // language, and closing each inner scope restores it.
        try (var scope = EditorI18n.forLanguage("en-US")) {
            assertEquals("en_us", EditorI18n.locale());
            assertEquals("cadeditor.message.missing x", EditorI18n.tr("cadeditor.message.missing %s", "x"));
            try (var inner = EditorI18n.forLanguage("../bad")) {
                assertEquals("en_us", EditorI18n.locale());
            }
            try (var inner = EditorI18n.forLanguage("zh_CN")) {
                assertEquals("zh_cn", EditorI18n.locale());
            }
            assertEquals("en_us", EditorI18n.locale());
        }
    }
}
