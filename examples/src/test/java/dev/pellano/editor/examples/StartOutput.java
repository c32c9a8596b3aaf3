package dev.pellano.editor.examples;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * What a start printed, as the starts' tests read it: the start prints into {@link #stream}, and {@link #take} gives
 * what was printed since the last take.
 */
final class StartOutput {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    /** The stream the start prints into. */
    final PrintStream stream = new PrintStream(bytes, true, StandardCharsets.UTF_8);

    /** What was printed since the last take (the start may print from a thread of its own). */
    String take() {
        synchronized (bytes) {
            String out = bytes.toString(StandardCharsets.UTF_8);
            bytes.reset();
            return out;
        }
    }

    /** Feeds the lines to the start's input, then takes what was printed. */
    String type(Consumer<String> input, String... lines) {
        for (String line : lines) input.accept(line);
        return take();
    }

    /**
     * Takes what is printed until all of it since this call is done: at most {@code tries} times it checks, waits
     * 50 ms and runs {@code between} with all of it. Returns all of it.
     */
    String await(String what, int tries, Predicate<String> done, Consumer<String> between) throws InterruptedException {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < tries; i++) {
            out.append(take());
            if (done.test(out.toString())) return out.toString();
            Thread.sleep(50);
            between.accept(out.toString());
        }
        throw new AssertionError("no " + what + " in\n" + out);
    }

    /** The JSON of the last printed line that starts with the prefix. */
    static JsonObject line(String out, String prefix) {
        return out.lines().filter(l -> l.startsWith(prefix)).reduce((a, b) -> b)
                .map(l -> JsonParser.parseString(l.substring(prefix.length())).getAsJsonObject())
                .orElseThrow(() -> new AssertionError("no " + prefix + " in\n" + out));
    }

    /** The JSON of the last printed line that starts with the prefix and answers the request, if one does. */
    static Optional<JsonObject> answer(String out, String prefix, String requestId) {
        return out.lines().filter(l -> l.startsWith(prefix))
                .map(l -> JsonParser.parseString(l.substring(prefix.length())).getAsJsonObject())
                .filter(j -> j.has("requestId") && j.get("requestId").getAsString().equals(requestId))
                .reduce((a, b) -> b);
    }

    /** Starts a server start on the world, runs the script through it to its end, and returns what it printed. */
    static String run(Function<PrintStream, ServerHost> start, String jar, Path world, String script) throws Exception {
        var output = new StartOutput();
        ServerHost example = start.apply(output.stream);
        example.start(Path.of(System.getProperty(jar)), world);
        example.run(new BufferedReader(new StringReader(script)));
        return output.take();
    }

    /**
     * The test the NeoForge and Paper server starts share: hello names the platform, an item opens, the history
     * command answers, and the config is written where the loader keeps it.
     */
    static void assertServerAnswers(Function<PrintStream, ServerHost> start, String jar, Path world, String config,
            String platform) throws Exception {
        String out = run(start, jar, world, """
                join Alex 4 creative
                item Alex 0 {id:"minecraft:diamond_sword",count:1}
                request Alex {"op":"hello","requestId":"h1"}
                request Alex {"op":"open","requestId":"o1","slot":{"kind":"inventory","index":0}}
                console cadeditor history list
                stop
                """);
        assertTrue(Files.exists(world.resolve(config)), out);
        assertTrue(out.contains("\"status\":\"hello\"") && out.contains("\"platform\":\"" + platform + "\""), out);
        assertTrue(out.contains("\"version\":\"1.0.0\""), out);
        assertTrue(out.contains("\"status\":\"opened\""), out);
        assertTrue(out.contains("[console] cadeditor.message.history."), out);
        assertTrue(out.contains("[server] stopped"), out);
    }
}
