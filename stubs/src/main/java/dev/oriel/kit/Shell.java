// Stand-in for the UI library dev.oriel's class dev.oriel.kit.Shell, written for this project.
package dev.oriel.kit;

import dev.oriel.engine.dom.Document;

/** The kit's page shell. The stand-in marks the root element as set up. */
public final class Shell {
    private Shell() {
    }

    public static void setup(Document document) {
        document.documentElement().setAttribute("data-oriel-shell", "ready");
    }
}
