// Stand-in for the UI library dev.oriel's class dev.oriel.kit.Dom, written for this project.
package dev.oriel.kit;

import dev.oriel.engine.dom.Element;
import java.util.LinkedHashMap;
import java.util.Map;

/** DOM helpers of the kit. */
public final class Dom {
    private Dom() {
    }

    /** Collects inline style properties and writes them to the element's style attribute. */
    public static final class Style {
        private final Element element;
        private final Map<String, String> properties = new LinkedHashMap<>();

        public Style(Element element) {
            this.element = element;
            String style = element.getAttribute("style");
            if (style != null) {
                for (String part : style.split(";")) {
                    int colon = part.indexOf(':');
                    if (colon > 0) properties.put(part.substring(0, colon).trim(), part.substring(colon + 1).trim());
                }
            }
        }

        public Style set(String property, String value) {
            properties.put(property, value);
            return this;
        }

        public void apply() {
            StringBuilder out = new StringBuilder();
            properties.forEach((k, v) -> out.append(k).append(':').append(v).append(';'));
            element.setAttribute("style", out.toString());
        }
    }
}
