// Stand-in for the UI library dev.oriel's page script access (Document.scripts()), written for this project.
package dev.oriel.engine.dom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * There is no script engine in the stand-in. A page's script answers come from this object's state: an answer
 * registered for a tag (by whoever plays the page) is applied to the script text; a tag with no answer evaluates to
 * null, as a failed script does. Every evaluation is recorded.
 */
public final class Scripts {
    /** One evaluation: its tag, the script and the JSON it answered (null when it failed). */
    public record Evaluation(String tag, String script, String result) {
    }

    private final Map<String, Function<String, String>> answers = new HashMap<>();
    private final List<Evaluation> evaluations = new ArrayList<>();

    /** Evaluates a script; the result is JSON text, or null when the script fails. */
    public String evaluateToJson(String script, String tag) {
        Function<String, String> answer = answers.get(tag);
        String result = answer == null ? null : answer.apply(script);
        evaluations.add(new Evaluation(tag, script, result));
        return result;
    }

    /** Sets what scripts evaluated under this tag answer (JSON text from the script text). */
    public void answer(String tag, Function<String, String> answer) {
        answers.put(tag, answer);
    }

    public List<Evaluation> evaluations() {
        return List.copyOf(evaluations);
    }
}
