/*
 * Builds generic schema templates for all ids of a requested kind, or for one named id, spread
 * over client ticks. request validates the input and queues a job. Each tick takes the head job,
 * builds one template and requeues the job at the tail if ids remain, so several jobs take turns.
 * Finished rows are paged and passed to the job's reply, and a failure sends a single error page
 * instead. A job is dropped without a reply when its driver closes, when its document or level
 * changes, when no level is loaded, or on invalidate.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.oriel.mod.client.DocumentDriver;
import dev.pellano.editor.EditorDiagnostics;
import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.StackCodec;
import dev.pellano.editor.platform.ClientPlatform;
import dev.pellano.editor.world.GenericSchema;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

final class GenericSchemaChannel {
    private GenericSchemaChannel() {}

    /**
     * ids works as the job's cursor, and rows collects one template per id consumed.
     */
    private record Job(DocumentDriver driver, Object document, Object world, String generation, JsonObject context,
                       Iterator<String> ids, JsonArray rows, BiConsumer<List<String>, JsonObject> reply) {
    }

    private static final ArrayDeque<Job> JOBS = new ArrayDeque<>();
    /**
     * Ensures the tick handler is registered once, however many drivers attach.
     */
    private static boolean initialized;

    static void attach(DocumentDriver driver) {
        if (!initialized) {
            initialized = true;
            ClientPlatform.get().onTick(GenericSchemaChannel::tick);
        }
        // Pending jobs of a driver are removed when it closes, so none of them replies afterwards.
        driver.onClose(() -> JOBS.removeIf(job -> job.driver == driver));
    }

    static void invalidate() {
        JOBS.clear();
    }

    static void request(DocumentDriver driver, JsonObject request, String generation,
                        BiConsumer<List<String>, JsonObject> reply) {
        var context = new JsonObject();
        try {
            String kind = StackCodec.string(request, "kind");
            context.addProperty("kind", kind);
            List<String> ids = GenericSchema.ids(kind);
            if (request.has("id")) {
                // The id is normalized before lookup, so "stone" becomes "minecraft:stone"; it
                // must be one of the kind's ids.
                String id = Identifier.parse(StackCodec.string(request, "id")).toString();
                context.addProperty("id", id);
                if (!ids.contains(id)) {
                    throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.genericschemachannel.1069e5908f", id));
                }
                ids = List.of(id);
            }
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.genericschemachannel.ce23bb0167"));
            // At most 8 jobs can be queued, so a ninth request gets an error page at once.
            if (JOBS.size() >= 8) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.genericschemachannel.138d5cd8ed"));
            // The document and level are captured here so tick can compare them by identity.
            JOBS.add(new Job(driver, driver.document(), mc.level, generation, context, ids.iterator(),
                    new JsonArray(), reply));
        } catch (RuntimeException error) {
            // Failures before queuing reply at once, with whatever context fields were set before
            // the failure.
            error(generation, context, error, reply);
        }
    }

    private static void tick(Minecraft mc) {
        // Leaving the world discards every queued job.
        if (mc.level == null) {
            invalidate();
            return;
        }
        Job job = JOBS.poll();
        if (job == null) return;
        // A job whose world or document changed since it was queued is dropped.
        if (job.world != mc.level || job.document != job.driver.document()) return;
        try {
            if (job.ids.hasNext()) {
                job.rows.add(GenericSchema.template(job.context.get("kind").getAsString(),
                        job.ids.next(), mc.level));
            }
            // Unfinished jobs go to the tail, behind the other queued jobs.
            if (job.ids.hasNext()) {
                JOBS.add(job);
                return;
            }
            // A kind with no ids replies with empty pages on its first tick.
            job.reply.accept(RegistryPages.split("generic_schema", job.generation, job.rows, job.context).stream()
                    .map(JsonObject::toString).toList(), job.context);
        } catch (RuntimeException error) {
            EditorDiagnostics.failure("schema.generic", "generation=" + job.generation, error);
            error(job.generation, job.context, error, job.reply);
        }
    }

    private static void error(String generation, JsonObject context, RuntimeException error,
                              BiConsumer<List<String>, JsonObject> reply) {
        // The error page is the first page of an empty split. A null message prints as "null", and
        // the text is capped at 1000 characters.
        var page = RegistryPages.split("generic_schema", generation, new JsonArray(), context).getFirst();
        String message = EditorI18n.tr("cadeditor.message.genericschemachannel.bffe84cc40", String.valueOf(error.getMessage()));
        page.addProperty("error", message.substring(0, Math.min(1000, message.length())));
        reply.accept(List.of(page.toString()), context);
    }
}
