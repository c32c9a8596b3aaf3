// Stand-in for the UI library dev.oriel's class dev.oriel.engine.dom.Text, written for this project.
package dev.oriel.engine.dom;

/** A text node. */
public final class Text extends Node {
    private String data;

    public Text(String data) {
        this.data = data == null ? "" : data;
    }

    public String data() {
        return data;
    }

    public void setData(String data) {
        this.data = data == null ? "" : data;
    }

    @Override
    public String textContent() {
        return data;
    }
}
