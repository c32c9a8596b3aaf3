/*
 * Opens the vault page from three entry points: a registered key binding, the client /cadeditor
 * vault command, and the same key pressed on the title or pause screen. All of them go through
 * open. open does nothing while the editor reports busy or a page screen is already shown, and
 * otherwise remembers the current screen so closing the vault returns to it. The command only sets
 * a flag, and the next tick opens the screen.
 */
package dev.pellano.editor.client;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.oriel.mod.client.OrielScreen;
import dev.pellano.editor.platform.ClientPlatform;

import java.util.function.BooleanSupplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

// Opens the vault page from a key binding or the /cadeditor vault command.
public final class VaultClient {
    public static final String PAGE = "cadeditor:ui/index.html";
    /**
     * Replaced by initialize; until then the vault never counts as busy.
     */
    private static BooleanSupplier busy = () -> false;
    private static boolean queued;

    private VaultClient() {}

    public static void initialize(BooleanSupplier editorBusy) {
        busy = editorBusy;
        KeyMapping key = ClientPlatform.get().registerKey(new KeyMapping(
            "key.cadeditor.vault", 18, EditorKeyBindings.CATEGORY));
        ClientPlatform.get().onCommands(dispatcher -> dispatcher.register(
            (LiteralArgumentBuilder) LiteralArgumentBuilder.literal("cadeditor")
                .then(LiteralArgumentBuilder.literal("vault")
                    .executes(context -> { queued = true; return 1; }))));
        // Every click is consumed each tick, so presses made while another screen is open are
        // discarded rather than replayed later.
        ClientPlatform.get().onTick(mc -> {
            if (queued) { queued = false; open(); }
            while (key.consumeClick())
                if (mc.gui.screen() == null && !modifiersDown(mc)) open();
        });
        // The shortcut also works on the title and pause screens.
        ClientPlatform.get().onScreenKey((screen, event) -> {
            if (!(screen instanceof TitleScreen) && !(screen instanceof PauseScreen)) return true;
            // On these screens the key needs no modifier bits in the event, while the in-game path
            // checks the physical modifier keys instead.
            if (!key.matches(event) || event.modifiers() != 0) return true;
            open();
            return false;
        });
    }

    // A held Shift, Ctrl or Alt (left or right) turns the key press into a chord, not the shortcut.
    private static boolean modifiersDown(Minecraft mc) {
        for (int code : new int[] {225, 229, 224, 228, 226, 230})
            if (InputConstants.isKeyDown(code)) return true;
        return false;
    }

    /**
     * Opens the page in vault mode with no world or stack document, only the stored preferences.
     */
    public static JsonObject initialData() {
        JsonObject data = new JsonObject();
        data.addProperty("mode", "vault");
        data.add("world", JsonNull.INSTANCE);
        data.add("stack", JsonNull.INSTANCE);
        data.add("prefs", EditorPrefs.read());
        return data;
    }

    public static void open() {
        Minecraft mc = Minecraft.getInstance();
        if (busy.getAsBoolean() || mc.gui.screen() instanceof OrielScreen) return;
        // The previous screen is null when opened in game, so closing the vault then leaves no
        // screen open.
        VaultScreen screen = new VaultScreen(mc.gui.screen());
        EditorPageHost.attachCommon(screen, initialData());
        // Closing the vault flushes the preferences.
        screen.driver().onClose(EditorPrefs::flush);
        mc.gui.setScreen(screen);
    }

    private static final class VaultScreen extends OrielScreen {
        private final Screen previous;

        VaultScreen(Screen previous) {
            super(VaultClient.PAGE, null, -1);
            this.previous = previous;
        }

        @Override
        public void onClose() {
            // Return to the screen that was open before the vault.
            Minecraft.getInstance().gui.setScreen(previous);
        }
    }
}
