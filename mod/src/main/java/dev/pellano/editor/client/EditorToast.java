/*
 * Sends editor notices to a HUD toast document and falls back to a labelled, coloured chat line
 * whenever the HUD cannot be used. The public methods hand work to the shared Delivery, scheduling
 * initialize and show on the client thread. Delivery registers the HUD once and builds a JSON
 * payload for each notice. It shows the HUD if needed, applies the current scale preference and
 * then pushes the payload. Hud hides the OrielHud calls so that Delivery depends only on this
 * interface, and Delivery turns any runtime or linkage failure from it into the chat fallback.
 */
package dev.pellano.editor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.oriel.mod.client.DocumentDriver;
import dev.oriel.mod.client.OrielHud;
import dev.pellano.editor.EditorI18n;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.slf4j.LoggerFactory;

/** Shows editor notices as a HUD toast, falling back to chat when the HUD is unavailable. */
public final class EditorToast {
    /** Severity values sent to the HUD document. */
    public enum Level { INFO, OK, WARN, ERROR }

    interface Hud {
        void register();
        boolean isShown();
        void show();
        void scale(int percent);
        void push(JsonObject payload);
    }

    /**
     * One identifier is used for every register, show, scale and push, so all notices go to the
     * same toast document.
     */
    private static final Identifier ID = Identifier.parse("cadeditor:toast");
    private static final Delivery DELIVERY = new Delivery(
            new Hud() {
                @Override public void register() { OrielHud.register(ID, "cadeditor:ui/toast.html", OrielHud.Input.NONE); }
                @Override public boolean isShown() { return OrielHud.isShown(ID); }
                @Override public void show() {
                    // A missing driver is turned into an exception so that Delivery.show catches
                    // it and falls back to chat.
                    if (OrielHud.show(ID) == null) throw new IllegalStateException("OrielHud.show returned no toast driver");
                }
                @Override public void scale(int percent) {
                    DocumentDriver driver = OrielHud.show(ID).uiScale(percent);
                    // The motion attribute can only be set once the driver has a document, so
                    // before that only the scale is applied.
                    if (driver.document() != null) {
                        driver.document().documentElement().setAttribute("data-motion", EditorToast.animations() ? "full" : "reduced");
                    }
                }
                @Override public void push(JsonObject payload) {
                    // Every payload carries the current animation preference alongside the
                    // data-motion attribute set when scaling.
                    payload.addProperty("animations", EditorToast.animations());
                    OrielHud.push(ID, payload);
                }
            },
            message -> Minecraft.getInstance().gui.hud.getChat().addClientSystemMessage(message),
            failure -> LoggerFactory.getLogger("EditorToast")
                    .warn("Oriel toast unavailable; falling back to labelled chat", failure),
            EditorPageHost::uiScalePreference);
    private EditorToast() { }

    private static boolean animations() {
        JsonElement value = EditorPrefs.read().get("uiAnimations");
        // A missing uiAnimations preference means animations are on.
        return value == null || value.getAsBoolean();
    }

    /** Registers the toast HUD on the client thread. */
    public static void initialize() {
        Minecraft.getInstance().execute(DELIVERY::initialize);
    }

    /**
     * Presents a notice on the client thread.
     *
     * @param level notice severity; a missing severity is shown as informational
     * @param text the message to show
     */
    public static void show(Level level, String text) {
        Minecraft.getInstance().execute(() -> DELIVERY.show(level, text));
    }

    static void refreshScale() {
        DELIVERY.refreshScale();
    }

    /** Notice controller with a labelled chat fallback. */
    static final class Delivery {
        private final Hud hud;
        private final Consumer<Component> chat;
        private final Consumer<Throwable> warning;
        private final IntSupplier scalePreference;
        /**
         * Once set, initialize does nothing more, so the HUD is registered at most once.
         */
        private boolean registered;
        /**
         * Non-null after a failed registration, which makes show go straight to chat without
         * retrying. A later initialize call can still retry, and success clears this field.
         */
        private Throwable registrationFailure;
        /**
         * Increases by one for each HUD delivery attempt, so the first payload has seq 1 and
         * repeated identical texts still differ.
         */
        private long sequence;

        Delivery(Hud hud, Consumer<Component> chat, Consumer<Throwable> warning,
                 IntSupplier scalePreference) {
            this.hud = hud;
            this.chat = chat;
            this.warning = warning;
            this.scalePreference = scalePreference;
        }

        void initialize() {
            if (registered) return;
            try {
                hud.register();
                registered = true;
                registrationFailure = null;
            } catch (RuntimeException | LinkageError failure) {
                registrationFailure = failure;
            }
        }

        void show(Level level, String text) {
            Level actual = level == null ? Level.INFO : level;
            String message = text == null ? EditorI18n.tr("cadeditor.message.editortoast.79be13bdf0") : text;
            // Registers lazily if show runs before initialize has ever been attempted.
            if (!registered && registrationFailure == null) initialize();
            if (!registered) {
                fallback(actual, message, registrationFailure);
                return;
            }
            try {
                JsonObject payload = new JsonObject();
                payload.addProperty("text", message);
                payload.addProperty("level", actual.name().toLowerCase(Locale.ROOT));
                payload.addProperty("title", EditorI18n.tr("cadeditor.ui.screens.75bc6c2d23"));
                payload.addProperty("seq", ++sequence);
                // Order matters: the HUD is made visible, then scaled to the current preference,
                // then given the payload. A failure at any step, even after the HUD is shown,
                // sends the notice to chat instead.
                if (!hud.isShown()) hud.show();
                hud.scale(scalePreference.getAsInt());
                hud.push(payload);
            } catch (RuntimeException | LinkageError failure) {
                fallback(actual, message, failure);
            }
        }

        void refreshScale() {
            try {
                // Only a registered, visible HUD is rescaled, and a failure is only logged because
                // there is no notice to redirect.
                if (registered && hud.isShown()) hud.scale(scalePreference.getAsInt());
            } catch (RuntimeException | LinkageError failure) {
                warning.accept(failure);
            }
        }

        private void fallback(Level level, String text, Throwable failure) {
            // The cause is always logged first, then a bold aqua label and the text coloured by
            // severity are sent to chat, for example green for OK.
            warning.accept(failure);
            ChatFormatting color = switch (level) {
                case INFO -> ChatFormatting.WHITE;
                case OK -> ChatFormatting.GREEN;
                case WARN -> ChatFormatting.YELLOW;
                case ERROR -> ChatFormatting.RED;
            };
            chat.accept(Component.empty()
                    .append(Component.literal(EditorI18n.tr("cadeditor.message.editortoast.ee643c825a"))
                            .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
                    .append(Component.literal(text).withStyle(color)));
        }
    }
}
