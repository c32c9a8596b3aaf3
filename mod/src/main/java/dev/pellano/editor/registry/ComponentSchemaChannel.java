/*
 * Serves component schema requests and component validation messages from the editor document.
 * request() works out which component ids to derive and queues one job for them. The tick handler,
 * registered only once by attach(), takes the job at the head of the queue and derives one schema
 * on each tick. When a job has used up its ids, the collected entries are split into pages and
 * handed to the reply callback. CACHE, JOBS, world and generation are static state shared by
 * request() and tick(); a failure at either stage becomes a single error page.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.oriel.mod.client.DocumentDriver;
import dev.pellano.editor.ComponentValidation;
import dev.pellano.editor.EditorDiagnostics;
import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.StackCodec;
import dev.pellano.editor.platform.ClientPlatform;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

final class ComponentSchemaChannel {
    private ComponentSchemaChannel() {}
    /**
     * Derived schemas keyed by normalized id, so jobs for the same world and generation share
     * work; it is cleared when either of those changes.
     */
    private static final Map<String, ComponentSchema.Derived> CACHE = new LinkedHashMap<>();
    private static final ArrayDeque<Job> JOBS = new ArrayDeque<>();
    /**
     * world and generation record what CACHE and JOBS belong to; initialized keeps repeated attach
     * calls from registering the tick handler twice.
     */
    private static Object world; private static String generation; private static boolean initialized;
    /**
     * The ids iterator is consumed one element per tick, and entries accumulates results across
     * ticks until the job finishes.
     */
    private record Job(String name, String generation, JsonObject context, Iterator<String> ids, JsonArray entries, Object world, java.util.function.BiConsumer<List<String>, JsonObject> reply) {}
    /**
     * The bare name asks for every persistent component id, while "component_schema:<id>" asks for
     * that one id.
     */
    static boolean supports(String name) { return name.equals("component_schema") || name.startsWith("component_schema:"); }
    static void attach(DocumentDriver driver) {
        if (!initialized) { initialized = true; ClientPlatform.get().onTick(ComponentSchemaChannel::tick); }
        // rate[0]: current second, rate[1]: requests seen in that second
        long[] rate = {0, 0};
        driver.onMessage("component_validate", value -> {
            if (driver.serverSession() || value == null || !value.isJsonObject()) return;
            // The payload is deep-copied before it crosses to the client thread, so the queued
            // task sees the request as it was received.
            JsonObject request = value.getAsJsonObject().deepCopy(); var mc = Minecraft.getInstance();
            mc.execute(() -> {
                // This is a fixed one-second window: the counter restarts when the second changes,
                // so the 21st request within the same second is rejected.
                long second = System.nanoTime() / 1_000_000_000L; if (rate[0] != second) { rate[0] = second; rate[1] = 0; }
                JsonObject result;
                // Oversized requests, more than 20 per second, or no world loaded are rejected
                if (request.toString().length() > 8192 || ++rate[1] > 20 || mc.level == null) { result = new JsonObject(); result.addProperty("ok", false);
                    // A primitive requestId is echoed back so the document can match this
                    // rejection to its request.
                    if (request.has("requestId") && request.get("requestId").isJsonPrimitive()) result.add("requestId", request.get("requestId"));
                    result.addProperty("error", mc.level == null ? EditorI18n.tr("cadeditor.message.componentschemachannel.380c513b2e") : EditorI18n.tr("cadeditor.message.componentschemachannel.e2b443bea4"));
                    var errors = new JsonArray(); ComponentSchema.addError(errors, "$", "request_limit", result.get("error").getAsString()); result.add("errors", errors);
                } else result = ComponentSchemaValidation.validate(request, mc.level.registryAccess());
                driver.patchJson("component_validate.result", result.toString());
            });
        });
    }
    static void request(JsonObject request, String name, String currentGeneration, java.util.function.BiConsumer<List<String>, JsonObject> reply) {
        var mc = Minecraft.getInstance(); JsonObject context = new JsonObject();
        try {
            if (mc.level == null) throw new IllegalStateException(EditorI18n.tr("cadeditor.message.componentschemachannel.380c513b2e"));
            // A new world object or generation string drops the cached schemas and the pending
            // jobs, and those dropped jobs never reply.
            if (world != mc.level || !Objects.equals(generation, currentGeneration)) { world = mc.level; generation = currentGeneration; CACHE.clear(); JOBS.clear(); }
            // An id in the channel suffix wins over the request's "id" field; null means all
            // persistent ids.
            String id = name.startsWith("component_schema:") ? name.substring("component_schema:".length()) : request.has("id") ? StackCodec.string(request, "id") : null;
            List<String> ids; if (id != null) { id = Identifier.parse(id).toString(); context.addProperty("id", id); ComponentValidation.type(id); ids = List.of(id); }
            else ids = ComponentSchema.persistentIds();
            // Ranges-only output is honoured only for a single id and only when the value is a
            // JSON boolean true.
            if (id != null && request.has("rangesOnly") && request.get("rangesOnly").isJsonPrimitive() && request.getAsJsonPrimitive("rangesOnly").isBoolean() && request.get("rangesOnly").getAsBoolean()) context.addProperty("rangesOnly", true);
            // At most 8 jobs may wait; a ninth request gets an error page instead of being queued.
            if (JOBS.size() >= 8) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.componentschemachannel.1475fae22c"));
            JOBS.add(new Job(name, currentGeneration, context, ids.iterator(), new JsonArray(), world, reply));
        } catch (RuntimeException error) { error(name, currentGeneration, context, error, reply); }
    }
    // Derives one component schema per tick; unfinished jobs are queued again
    private static void tick(net.minecraft.client.Minecraft mc) {
        // When the world unloads, all state is reset and queued jobs are discarded without any
        // reply.
        if (mc.level == null) { world = null; CACHE.clear(); JOBS.clear(); return; }
        Job job = JOBS.poll(); if (job == null) return;
        // A job made for an earlier world has already been polled, so it is dropped here for good.
        if (job.world != mc.level) return;
        try {
            if (job.ids.hasNext()) { String id = job.ids.next(); var schema = CACHE.computeIfAbsent(id, key -> ComponentSchema.derive(key, mc.level.registryAccess()));
                // Entries are deep copies, so later changes to the pages cannot alter the cached
                // schema.
                if (job.context.has("rangesOnly")) { JsonObject ranges = new JsonObject(); ranges.addProperty("id", id); ranges.add("ranges_for_ui", schema.numericRanges().deepCopy()); job.entries.add(ranges); }
                else job.entries.add(schema.entry().deepCopy()); }
            // Unfinished jobs go to the tail, so two queued jobs take turns, one id each per tick.
            if (job.ids.hasNext()) { JOBS.add(job); return; }
            // The metadata is built on a copy, so the context given to reply carries no source or
            // availability fields.
            JsonObject meta = job.context.deepCopy(); meta.addProperty("source", "runtime_codec_structural_adapter"); meta.addProperty("availability", "complete");
            List<String> pages = RegistryPages.split(job.name, job.generation, job.entries, meta).stream().map(Object::toString).toList();
            job.reply.accept(pages, job.context);
        } catch (RuntimeException error) { EditorDiagnostics.failure("schema.derive", job.name + " generation=" + job.generation, error); error(job.name, job.generation, job.context, error, job.reply); }
    }
    private static void error(String name, String generation, JsonObject context, RuntimeException error, java.util.function.BiConsumer<List<String>, JsonObject> reply) {
        // An error reply is the first page of an empty split with an "error" text; a null message
        // becomes "null", and the text is cut to 1000 characters.
        JsonObject page = RegistryPages.split(name, generation, new JsonArray(), context).getFirst(); String message = String.valueOf(error.getMessage()); page.addProperty("error", message.substring(0, Math.min(1000, message.length()))); reply.accept(List.of(page.toString()), context);
    }
}
