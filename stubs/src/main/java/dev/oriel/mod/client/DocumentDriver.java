// Stand-in for the UI library dev.oriel's class dev.oriel.mod.client.DocumentDriver, written for this project.
package dev.oriel.mod.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import dev.oriel.engine.dom.Document;
import dev.oriel.engine.host.PageControllers;
import dev.oriel.mod.internal.client.McHost;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.PreeditEvent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import org.jspecify.annotations.Nullable;

/**
 * Drives one page (named by its id, e.g. {@code cadeditor:ui/index.html}): the loaded {@link Document}, the Java
 * handlers of the page's messages (one per message name; a later one replaces it), the close handlers, and what
 * Java sends to the page (patches, data, HUD pushes), which is recorded. The page's own side is played by the host:
 * {@link #deliver} hands a message from the page to its handler; a handler that throws fails the page. The page's
 * scripts run in its document's {@link Document#scripts()}. The screen hands the page its input and each frame
 * ({@link #extractPage}). No rendering: a frame draws only a failed page's error.
 */
public class DocumentDriver {
    /** One thing Java sent to the page: {@code kind} is patch, data or push; {@code key} the patch key (or null). */
    public record Outgoing(String kind, @Nullable String key, String json) {
    }

    private static volatile BiConsumer<DocumentDriver, Outgoing> listener = (driver, outgoing) -> {
    };

    private final String name;
    private final boolean serverSession;
    private final Map<String, Consumer<JsonElement>> handlers = new LinkedHashMap<>();
    private final List<Runnable> closeHandlers = new ArrayList<>();
    private final List<Outgoing> sent = new ArrayList<>();
    private final McHost host = new McHost(this);
    /** When the page was given Escape, oldest first, within the last second. */
    private final ArrayDeque<Long> escapes = new ArrayDeque<>();
    private @Nullable Document document;
    private PageControllers.@Nullable Controller controller;
    private int uiScale;
    private boolean closed;

    public DocumentDriver(String name, boolean serverSession) {
        this.name = name;
        this.serverSession = serverSession;
    }

    /** Called with everything any driver sends to its page (stand-in: for the host to print). */
    public static void setListener(BiConsumer<DocumentDriver, Outgoing> listener) {
        DocumentDriver.listener = listener;
    }

    public String name() {
        return name;
    }

    /** Whether the page belongs to a session served by a remote server rather than this client's own code. */
    public boolean serverSession() {
        return serverSession;
    }

    public @Nullable Document document() {
        return document;
    }

    public DocumentDriver onMessage(String message, Consumer<JsonElement> handler) {
        handlers.put(message, handler);
        return this;
    }

    public DocumentDriver onClose(Runnable handler) {
        closeHandlers.add(handler);
        return this;
    }

    public void patch(String key, JsonElement value) {
        record(new Outgoing("patch", key, value.toString()));
    }

    /** A patch whose value is already JSON text (parsed here, so malformed text throws). */
    public void patchJson(String key, String json) {
        JsonParser.parseString(json);
        record(new Outgoing("patch", key, json));
    }

    /** The page's start data. */
    public void pushData(String json) {
        record(new Outgoing("data", null, json));
    }

    /** A message pushed to a HUD page. */
    public void push(JsonElement payload) {
        record(new Outgoing("push", null, payload.toString()));
    }

    private void record(Outgoing outgoing) {
        sent.add(outgoing);
        listener.accept(this, outgoing);
    }

    public DocumentDriver uiScale(int percent) {
        this.uiScale = percent;
        return this;
    }

    public int uiScale() {
        return uiScale;
    }

    /** Everything sent to the page so far, in order. */
    public List<Outgoing> sent() {
        return List.copyOf(sent);
    }

    /** The patches sent so far, in order. */
    public List<Outgoing> patches() {
        return sent.stream().filter(o -> o.kind().equals("patch")).toList();
    }

    /** The latest patch of a key, or null. */
    public @Nullable JsonElement lastPatch(String key) {
        for (int i = sent.size() - 1; i >= 0; i--) {
            Outgoing o = sent.get(i);
            if (o.kind().equals("patch") && key.equals(o.key())) return JsonParser.parseString(o.json());
        }
        return null;
    }

    /** A message from the page: runs its handler. False when the page is closed or nothing handles the name. */
    public boolean deliver(String message, JsonElement value) {
        Consumer<JsonElement> handler = handlers.get(message);
        if (closed || handler == null) return false;
        try {
            handler.accept(value);
        } catch (RuntimeException failure) {
            fail("Message " + message + " failed", failure);
        }
        return true;
    }

    public boolean handles(String message) {
        return handlers.containsKey(message);
    }

    /**
     * Loads (or reloads) the page from the resource manager and builds its DOM. A controller registered for the
     * page carries its saved state over a reload. Then the page-load hooks of {@link OrielScreens} run, and a page
     * with more elements than its host's limits allow fails.
     */
    public Document load() {
        Identifier id = Identifier.parse(name);
        var resource = Minecraft.getInstance().getResourceManager().getResource(id);
        Document next;
        if (resource.isEmpty()) {
            next = new Document(name);
            next.setError("Page not found: " + name);
        } else {
            next = Document.parse(name, read(resource.get()));
        }
        Object saved = controller == null ? null : controller.saveState();
        document = next;
        controller = PageControllers.create(name);
        if (controller != null) {
            if (saved != null) controller.restoreState(saved);
            controller.attach(next);
        }
        OrielScreens.pageLoaded(this);
        // The page's limits are its host's; a page over them fails.
        int nodes = next.querySelectorAll("*").size();
        if (nodes > host.limits().domNodes())
            fail("Page too large", new IllegalStateException(nodes + " elements, at most " + host.limits().domNodes()));
        return next;
    }

    private static String read(Resource resource) {
        try (Reader reader = resource.openAsReader()) {
            StringWriter out = new StringWriter();
            reader.transferTo(out);
            return out.toString();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read page " + resource.sourcePackId(), e);
        }
    }

    /** The page failed: its document keeps the error. */
    public void fail(String title, Throwable error) {
        if (document != null) document.setError(title + ": " + error);
    }

    /** Draws the page for one frame: only a failed page's error, as the library shows it. */
    public void extractPage(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (document != null && document.error() != null)
            graphics.text(Minecraft.getInstance().font, document.error(), 4, 4, 0xFFFF5555);
    }

    /**
     * A key for the page; true when the page took it, else the screen acts on it. Escape is offered to the page (for
     * its back navigation) unless it was given too many lately; the stand-in page has no key handlers, so it takes
     * no key.
     */
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == InputConstants.KEY_ESCAPE) {
            long now = System.currentTimeMillis();
            if (keptTooManyEscapes(now)) return false;
            escapes.addLast(now);
        }
        return false;
    }

    /** Whether the page was given Escape three times within the last second: the screen then takes it back. */
    private boolean keptTooManyEscapes(long now) {
        while (!escapes.isEmpty() && now - escapes.peekFirst() > 1000) escapes.removeFirst();
        return escapes.size() >= 3;
    }

    public boolean keyReleased(KeyEvent event) {
        return false;
    }

    public boolean charTyped(CharacterEvent event) {
        return false;
    }

    /** Text being composed by an input method. */
    public boolean preedit(PreeditEvent event) {
        return false;
    }

    public boolean mouseClicked(MouseButtonEvent event) {
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        return false;
    }

    public boolean mouseMoved(double x, double y) {
        return false;
    }

    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        return false;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Closes the page: its document's pagehide listeners run, then its close handlers, once. */
    public void close() {
        if (closed) return;
        closed = true;
        if (document != null) document.dispatchEvent("pagehide", document.documentElement());
        for (Runnable handler : List.copyOf(closeHandlers)) handler.run();
    }
}
