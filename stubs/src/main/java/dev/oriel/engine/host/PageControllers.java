// Stand-in for the UI library dev.oriel's class dev.oriel.engine.host.PageControllers, written for this project.
package dev.oriel.engine.host;

import dev.oriel.engine.dom.Document;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/** Java controllers registered per page id; a page's driver creates one and attaches it to each loaded document. */
public final class PageControllers {
    /** Java code serving one page. */
    public interface Controller {
        void attach(Document document);

        /** State to carry over a reload, or null. */
        default Object saveState() {
            return null;
        }

        default void restoreState(Object state) {
        }
    }

    private static final Map<String, Supplier<? extends Controller>> CONTROLLERS = new ConcurrentHashMap<>();

    private PageControllers() {
    }

    public static void register(String page, Supplier<? extends Controller> factory) {
        CONTROLLERS.put(page, factory);
    }

    /** A new controller for the page, or null when none is registered. */
    public static Controller create(String page) {
        Supplier<? extends Controller> factory = CONTROLLERS.get(page);
        return factory == null ? null : factory.get();
    }
}
