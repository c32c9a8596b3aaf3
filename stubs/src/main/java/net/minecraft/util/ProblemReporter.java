// Stand-in for Minecraft's interface net.minecraft.util.ProblemReporter, written for this project.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

/** Collects problems met while reading or writing saved data, with the path where they occur. */
public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
        @Override
        public ProblemReporter forChild(PathElement path) {
            return this;
        }

        @Override
        public void report(Problem problem) {
        }
    };

    ProblemReporter forChild(PathElement path);

    void report(Problem problem);

    /** One step of a path, such as a field name or a list index. */
    interface PathElement {
        String get();
    }

    /** One problem. */
    interface Problem {
        String description();
    }

    record FieldPathElement(String name) implements PathElement {
        @Override
        public String get() {
            return "." + name;
        }
    }

    record IndexedPathElement(int index) implements PathElement {
        @Override
        public String get() {
            return "[" + index + "]";
        }
    }

    record IndexedFieldPathElement(String name, int index) implements PathElement {
        @Override
        public String get() {
            return "." + name + "[" + index + "]";
        }
    }

    record ElementReferencePathElement(String name) implements PathElement {
        @Override
        public String get() {
            return "->{" + name + "}";
        }
    }

    /** Keeps every problem with its path. */
    class Collector implements ProblemReporter {
        private final String path;
        private final List<String> problems;

        public Collector() {
            this("", new ArrayList<>());
        }

        private Collector(String path, List<String> problems) {
            this.path = path;
            this.problems = problems;
        }

        @Override
        public ProblemReporter forChild(PathElement element) {
            return new Collector(path + element.get(), problems);
        }

        @Override
        public void report(Problem problem) {
            problems.add((path.isEmpty() ? "<root>" : path) + ": " + problem.description());
        }

        public boolean isEmpty() {
            return problems.isEmpty();
        }

        public String getReport() {
            return String.join("\n", problems);
        }

        /**
         * Gives the same flat list as getReport here, unlike Minecraft, which lays the problems
         * out as a tree by path.
         */
        public String getTreeReport() {
            return getReport();
        }
    }
}
