// Stand-in for the UI library dev.oriel's class dev.oriel.engine.dom.Node, written for this project.
package dev.oriel.engine.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A node of the stand-in DOM: a parent and children. No layout. */
public abstract class Node {
    Node parent;
    final List<Node> children = new ArrayList<>();

    public Node parentNode() {
        return parent;
    }

    public Element parentElement() {
        return parent instanceof Element element ? element : null;
    }

    public List<Node> childNodes() {
        return Collections.unmodifiableList(children);
    }

    public <T extends Node> T appendChild(T child) {
        if (child.parent != null) child.parent.children.remove(child);
        child.parent = this;
        children.add(child);
        return child;
    }

    public void removeChild(Node child) {
        if (children.remove(child)) child.parent = null;
    }

    /** The concatenated text of this node's subtree. */
    public abstract String textContent();
}
