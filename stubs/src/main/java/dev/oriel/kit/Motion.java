// Stand-in for the UI library dev.oriel's class dev.oriel.kit.Motion, written for this project.
package dev.oriel.kit;

import dev.oriel.engine.dom.Element;

/** The kit's animations. Nothing is animated in the stand-in: each call applies its end state at once. */
public final class Motion {
    private Motion() {
    }

    /** Moves a tab bar's indicator under the selected tab. */
    public static void indicator(Element bar, Element selected) {
        String id = selected.id();
        bar.setAttribute("data-indicator-at", id == null ? selected.tagName() : id);
    }

    /** Opens or closes a collapsible body. */
    public static void toggle(Element body, boolean open) {
        if (body.parentElement() != null) body.parentElement().toggleClass("m-open", open);
        new Dom.Style(body).set("height", open ? "auto" : "0px").set("opacity", open ? "1" : "0")
                .set("overflow", open ? "visible" : "hidden").apply();
    }

    /** Counts a number from one value to another; the end text is the target, rounded, with the suffix. */
    public static void count(Element number, double from, double to, int millis, String suffix) {
        number.setTextContent(Math.round(to) + (suffix == null ? "" : suffix));
    }
}
