// Stand-in for the UI library dev.oriel's class dev.oriel.kit.ReferenceContent, written for this project.
package dev.oriel.kit;

/** The library's bundled reference pages; available when their index is on the class path. */
public final class ReferenceContent {
    private ReferenceContent() {
    }

    public static boolean available() {
        return ReferenceContent.class.getClassLoader().getResource("assets/oriel/reference/index.html") != null;
    }
}
