// Stand-in for the UI library dev.oriel's class dev.oriel.engine.dom.Event, written for this project.
package dev.oriel.engine.dom;

/** A DOM event: its type and the node it was dispatched at. */
public final class Event {
    private final String type;
    private final Node target;

    public Event(String type, Node target) {
        this.type = type;
        this.target = target;
    }

    public String type() {
        return type;
    }

    public Node target() {
        return target;
    }
}
