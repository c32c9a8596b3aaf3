// Stand-in for the UI library dev.oriel's class dev.oriel.engine.Limits, written for this project.
package dev.oriel.engine;

/** Resource limits of one page: script time per call, DOM nodes and script heap. */
public record Limits(long scriptMillis, int domNodes, long heapBytes) {
    private static volatile Limits current = new Limits(5_000, 200_000, 256L * 1024 * 1024);

    /** The limits set for every page. */
    public static Limits current() {
        return current;
    }

    public static void setCurrent(Limits limits) {
        current = limits;
    }
}
