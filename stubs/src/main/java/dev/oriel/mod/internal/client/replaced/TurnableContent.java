// Stand-in for the UI library dev.oriel's class dev.oriel.mod.internal.client.replaced.TurnableContent, written for this project.
package dev.oriel.mod.internal.client.replaced;

import dev.oriel.engine.dom.Element;

/** Replaced content (an item or entity shown in a page) that the user can turn; bound to its element. */
public abstract class TurnableContent {
    protected final Element element;

    protected TurnableContent(Element element) {
        this.element = element;
    }
}
