// Stand-in for Fabric API's class net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents, written for this project.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

/**
 * Key events of one screen. {@code allowKeyPress(screen)} is that screen's event: a listener answering false stops
 * the key from reaching the screen. The host asks it before passing a key to the screen.
 */
public final class ScreenKeyboardEvents {
    private static final Map<Screen, Event<AllowKeyPress>> ALLOW = new WeakHashMap<>();

    private ScreenKeyboardEvents() {
    }

    public static synchronized Event<AllowKeyPress> allowKeyPress(Screen screen) {
        return ALLOW.computeIfAbsent(screen, s -> EventFactory.createArrayBacked(AllowKeyPress.class,
                listeners -> (scr, event) -> {
                    for (AllowKeyPress listener : listeners) if (!listener.allowKeyPress(scr, event)) return false;
                    return true;
                }));
    }

    @FunctionalInterface
    public interface AllowKeyPress {
        boolean allowKeyPress(Screen screen, KeyEvent event);
    }
}
