/*
 * Sets up and opens the editor page on the client. initialize installs its hooks once: each tick
 * polls the vault file dialog and ticks every screen's sound preview, a disconnect stops all
 * previews, and each local page load gets a fresh trace plus log and recovery messages. open fills
 * the page data through declare and picks either a layer over the current container screen or a
 * plain Oriel screen. attachCommon then adds clipboard, audio, preferences and the registry,
 * code-assist, command, image-art and history channels. PageAudio binds sound output to the
 * document that asked for it, so a reloaded page or a hidden screen stops playback.
 */
package dev.pellano.editor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.oriel.mod.client.DocumentDriver;
import dev.oriel.mod.client.OrielScreen;
import dev.oriel.mod.client.OrielScreens;
import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.platform.ClientPlatform;
import dev.pellano.editor.platform.Platform;
import dev.pellano.editor.registry.CodeAssistChannel;
import dev.pellano.editor.registry.CommandChannel;
import dev.pellano.editor.registry.ImageArtChannel;
import dev.pellano.editor.registry.RegistryBridge;
import dev.pellano.editor.vault.VaultFileDialog;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.locale.Language;

/** Editor-specific client screen setup. */
final class EditorPageHost {
    private static final EditorClipboard clipboard = new EditorClipboard(System::nanoTime);
    private static final EditorUiLog uiLog = EditorUiLog.live();
    /**
     * Weak keys let drivers that are no longer referenced drop their traces; entries are also
     * removed when the driver closes.
     */
    private static final Map<DocumentDriver, EditorPageTrace> traces = new WeakHashMap<>();
    /**
     * Keyed by screen identity; entries leave on close, and all of them leave on disconnect.
     */
    private static final Map<OrielScreen, PageAudio> audioPages = new IdentityHashMap<>();
    private static boolean initialized;
    /**
     * Raised before each notice, so every notice carries a larger number, starting at 1, even when
     * its text repeats.
     */
    private static long noticeSequence;

    private EditorPageHost() {}

    static void initialize() {
        if (initialized) return;
        initialized = true;
        ClientPlatform.get().onTick(mc -> {
            VaultFileDialog.poll();
            // Iterates over a copy, so the map can change during the loop. A preview is visible
            // only while its screen is the current one.
            for (var entry : List.copyOf(audioPages.entrySet()))
                entry.getValue().tick(mc.gui.screen() == entry.getKey());
        });
        ClientPlatform.get().onDisconnect(mc -> {
            for (var audio : List.copyOf(audioPages.values())) audio.stop();
            audioPages.clear();
        });
        OrielScreens.onPageLoad("cadeditor:ui/index.html", driver -> {
            // Server-session pages are left without the local setup.
            if (driver.serverSession()) return;
            EditorPageRecovery.loading(driver);
            driver.uiScale(uiScalePreference());
            // Handlers are registered only the first time a driver loads; a reload replaces only
            // the trace below. The editor_ready handler looks the trace up when each message
            // arrives, so it always reaches the newest one.
            if (!traces.containsKey(driver)) {
                EditorChangelog.attach(driver);
                driver.onMessage("log", uiLog::accept);
                driver.onMessage("editor_ready", value -> {
                    var trace = traces.get(driver);
                    if (trace != null) trace.accept(value);
                });
                driver.onMessage("editor_recovery_preview",
                    value -> Minecraft.getInstance().schedule(() ->
                        EditorPageRecovery.preview(driver)));
                driver.onClose(() -> { traces.remove(driver); EditorPageRecovery.closed(driver); });
            }
            traces.put(driver, new EditorPageTrace(uiLog, System::nanoTime));
        });
    }

    static void closeLog() { uiLog.close(); }

    /** Fallback text until the page has reported a stage. */
    static String lastStage(DocumentDriver driver) {
        var trace = traces.get(driver);
        // Until the page load has created a trace, the translated fallback text is returned.
        return trace == null
            ? EditorI18n.tr("cadeditor.message.editorpagehost.1b3a6854e5") : trace.lastStage();
    }

    /** Opens the Editor page, as a layer over the current container screen when there is one. */
    static OrielScreen open(String page, JsonObject data) {
        declare(data);
        OrielScreen screen;
        if (Minecraft.getInstance().gui.screen() instanceof AbstractContainerScreen<?> parent) {
            // Page data is pushed before the layer is shown.
            var layer = new EditorLayerScreen(page, parent);
            layer.driver().pushData(data.toString());
            layer.show();
            screen = layer;
        } else {
            screen = OrielScreens.open(page, data);
        }
        // Passes null because the data has already been declared above.
        attachCommon(screen, null);
        return screen;
    }

    static void attachCommon(OrielScreen screen, JsonObject dataOrNull) {
        if (dataOrNull != null) {
            declare(dataOrNull);
            screen.driver().pushData(dataOrNull.toString());
        }
        EditorClipboardHost.attach(screen, clipboard);
        // Audio and its sound_preview listener are created once per screen. The preferences
        // handler and the channel attachments below run on every call.
        if (!audioPages.containsKey(screen)) {
            var audio = new PageAudio(screen);
            audioPages.put(screen, audio);
            // Only the document that sent the message may still play it.
            screen.driver().onMessage("sound_preview", value -> {
                // The document is captured when the message arrives. On the client thread the
                // sound plays only if this screen is still current and still shows that same
                // document; otherwise the message is dropped.
                var document = screen.driver().document();
                Minecraft.getInstance().execute(() -> {
                    if (Minecraft.getInstance().gui.screen() == screen
                            && document != null
                            && screen.driver().document() == document) {
                        audio.accept(value);
                    }
                });
            });
            screen.driver().onClose(() -> { audioPages.remove(screen); audio.stop(); });
        }
        screen.driver().uiScale(uiScalePreference());
        screen.driver().onMessage("prefs", value -> {
            EditorPrefs.accept(value);
            screen.driver().uiScale(uiScalePreference());
            EditorToast.refreshScale();
        });
        RegistryBridge.attach(screen.driver());
        CodeAssistChannel.attach(screen.driver());
        CommandChannel.attach(screen.driver());
        ImageArtChannel.attach(screen.driver());
        HistoryClient.attach(screen.driver());
    }

    static int uiScalePreference() {
        var value = EditorPrefs.read().get("uiScale");
        // With no stored uiScale preference, 0 is sent.
        return value == null ? 0 : value.getAsInt();
    }

    static void notice(OrielScreen owner, String text) {
        // A notice reaches only the screen currently shown; a null or hidden owner drops it. A
        // null text is replaced by the translated default, and the kind is always error.
        if (owner == null || Minecraft.getInstance().gui.screen() != owner) return;
        var notice = new JsonObject();
        notice.addProperty("text", text == null
            ? EditorI18n.tr("cadeditor.message.editorpagehost.e448895192") : text);
        notice.addProperty("kind", "error");
        notice.addProperty("sequence", ++noticeSequence);
        owner.driver().patch("notice", notice);
    }

    private static void declare(JsonObject data) {
        var hello = ServerLink.info();
        // serverCaps is added only when the server link is connected and its hello info carries a
        // capabilities object.
        if (ServerLink.connected() && hello != null
                && hello.get("capabilities") instanceof JsonObject capabilities) {
            data.add("serverCaps", capabilities);
        }
        data.addProperty("uiLocale", Minecraft.getInstance().options.languageCode);
        // Only UI and data keys that the client language translates differently
        // from the catalogue fallback are sent.
        var translations = new JsonObject();
        var language = Language.getInstance();
        EditorI18n.catalog(EditorI18n.locale()).forEach((key, fallback) -> {
            // Only UI and data keys are considered. A key is omitted if the client language lacks
            // it or translates it exactly as the catalogue fallback does.
            if (!(key.startsWith("cadeditor.ui.") || key.startsWith("cadeditor.data."))) return;
            if (!language.has(key)) return;
            var translated = language.getOrDefault(key);
            if (!translated.equals(fallback)) translations.addProperty(key, translated);
        });
        data.add("uiTranslations", translations);
        EditorClipboardHost.declare(data);
        data.addProperty("hostPrefs", true);
        data.addProperty("hostAudio", true);
        var about = new JsonObject();
        about.addProperty("version", modVersion());
        about.addProperty("recoveryPreview", true);
        about.addProperty("changelog", true);
        data.add("about", about);
    }

    /** Sound preview of one screen, bound to the document currently using it. */
    private static final class PageAudio {
        private final OrielScreen screen;
        /**
         * The document the current preview belongs to; null after stop.
         */
        private Object document;
        private EditorSoundPreview preview;

        PageAudio(OrielScreen screen) { this.screen = screen; }

        void accept(JsonElement value) {
            var current = screen.driver().document();
            if (current == null) return;
            // A request from a new document first stops the old preview, so only one document
            // plays through this screen.
            if (document != current) {
                stop();
                document = current;
            }
            // The preview is created on first use and discarded by stop, so each document starts
            // with a fresh one.
            if (preview == null) preview = new EditorSoundPreview(state ->
                // A delayed callback from an old page must not steal the current channel.
                { if (document != null && screen.driver().document() == document)
                    screen.driver().patch("sound_preview", state); });
            preview.accept(value);
        }

        void tick(boolean visible) {
            if (preview == null) return;
            // Stops when the screen is hidden or its document has changed, and ticks only
            // otherwise.
            if (!visible || screen.driver().document() != document) { stop(); return; }
            preview.tick();
        }

        void stop() {
            if (preview != null) {
                preview.stop();
                preview = null;
            }
            document = null;
        }
    }

    /** The mod version reported by the platform, or {@code unknown} when it is unavailable. */
    private static String modVersion() {
        try {
            String version = Platform.get().modVersion("cadeditor");
            // A null or blank version becomes "unknown". LinkageError is caught too, so a platform
            // that cannot supply the version never blocks opening the page.
            return version == null || version.isBlank() ? "unknown" : version;
        } catch (RuntimeException | LinkageError ignored) {
            return "unknown";
        }
    }
}
