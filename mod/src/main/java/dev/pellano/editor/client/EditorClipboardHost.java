/*
 * Connects an OrielScreen's "clipboard" messages to an EditorClipboard. The system clipboard is
 * written on the Minecraft main thread, and only while that screen is the one displayed. declare
 * marks a JSON entry with hostClip.
 */
package dev.pellano.editor.client;

import com.google.gson.JsonObject;

import dev.oriel.mod.client.OrielScreen;

import net.minecraft.client.Minecraft;

final class EditorClipboardHost {
    private EditorClipboardHost() {
    }

    static void declare(JsonObject entry) {
        entry.addProperty("hostClip", true);
    }

    static void attach(OrielScreen owner, EditorClipboard bridge) {
        owner.driver().onMessage("clipboard", data -> {
            var minecraft = Minecraft.getInstance();
            // The screen check runs when the task executes, so a write is dropped if another
            // screen has opened in the meantime.
            bridge.accept(data, minecraft::execute,
                    () -> minecraft.gui.screen() == owner,
                    text -> minecraft.keyboardHandler.setClipboard(text));
        });
    }
}
