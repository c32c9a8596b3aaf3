/*
 * Answers editor requests about entity types: the channel name selects equipment slot groups, base
 * attributes, spawner data, one type's schema, or one type's info row with a default NBT template.
 * The request is parsed on the calling thread, and the work is then posted to the Minecraft client
 * executor. The supplied current check is read before any work and again before each reply, so a
 * stale request gets no reply at all. Each reply is split into JSON pages that carry a context
 * echoing id, requestId and worldGeneration. Two counters label the replies, and only
 * invalidateSchemas advances the schema counter.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.pellano.editor.EditorDiagnostics;
import dev.pellano.editor.EditorI18n;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.storage.TagValueOutput;

public final class EntityRegistryChannel {
    /**
     * After this call, later schema replies carry a new "entity-schema-N" label, so they can be
     * told apart from pages built before it. It also resets schema validation and drops every job
     * queued in GenericSchemaChannel.
     */
    public static void invalidateSchemas() {
        SCHEMA_GENERATION.incrementAndGet();
        EntitySchemaValidation.invalidate();
        GenericSchemaChannel.invalidate();
    }

    private EntityRegistryChannel() {
    }

    public static boolean supports(String name) {
        // Only entity_info and entity_schema accept a ":id" suffix; the other names must match
        // exactly. For example, "entity_info:minecraft:pig" is supported but "spawner_info:x" is
        // not.
        return name.equals("entity_info") || name.startsWith("entity_info:")
                || name.equals("entity_schema") || name.startsWith("entity_schema:")
                || name.equals("entity_base_attributes") || name.equals("equipment_slot_groups")
                || name.equals("spawner_info");
    }

    public static void request(
            JsonObject request,
            String name,
            String worldGeneration,
            BooleanSupplier current,
            BiConsumer<List<String>, JsonObject> reply
    ) {
        Minecraft mc = Minecraft.getInstance();
        JsonObject context = new JsonObject();
        // A null worldGeneration throws on the caller's thread, before anything is queued.
        context.addProperty("worldGeneration", Objects.requireNonNull(worldGeneration));
        // Only a string id is copied from the request; any other kind of id is ignored, not
        // rejected.
        if (request.has("id") && request.get("id").isJsonPrimitive() && request.getAsJsonPrimitive("id").isString()) context.add("id", request.get("id"));
        // A suffix in the channel name overrides the request id; "entity_schema:minecraft:zombie"
        // sets id to "minecraft:zombie".
        if (name.startsWith("entity_info:")) context.addProperty("id", name.substring("entity_info:".length()));
        if (name.startsWith("entity_schema:")) context.addProperty("id", name.substring("entity_schema:".length()));
        String requestError = null;
        if (request.has("requestId")) {
            var token = request.get("requestId");
            // A requestId is echoed only if it is a non-empty string of at most 80 characters.
            // Anything else records an error, which is thrown inside the task so it goes through
            // the same paged error reply.
            if (token.isJsonPrimitive() && token.getAsJsonPrimitive().isString() && !token.getAsString().isEmpty() && token.getAsString().length() <= 80) context.add("requestId", token);
            else requestError = EditorI18n.tr("cadeditor.message.entityregistrychannel.31762599b1");
        }
        String invalidRequest = requestError;
        mc.execute(() -> {
            // A request that has been superseded is dropped without a reply.
            if (!current.getAsBoolean()) return;
            // Schema requests share a label until the next invalidation, while every other request
            // takes a fresh number. Starting from zero, two entity_info requests get "entity-1"
            // and then "entity-2".
            String generation = name.startsWith("entity_schema")
                    ? "entity-schema-" + SCHEMA_GENERATION.get()
                    : "entity-" + GENERATION.incrementAndGet();
            try {
                if (invalidRequest != null) throw new IllegalArgumentException(invalidRequest);
                JsonArray entries;
                // Slot groups and base attributes are answered without a loaded level.
                if (name.equals("equipment_slot_groups")) {
                    entries = EntityDefaults.slotGroups();
                } else if (name.equals("entity_base_attributes")) {
                    entries = new JsonArray();
                    // With an id there is one row; without one, every type in the entity registry
                    // gets its own row.
                    if (context.has("id")) {
                        var type = resolve(context.get("id").getAsString());
                        var row = new JsonObject();
                        row.addProperty("id", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
                        row.add("attributes", EntityDefaults.attributes(type));
                        entries.add(row);
                    } else {
                        for (var type : BuiltInRegistries.ENTITY_TYPE) {
                            var row = new JsonObject();
                            row.addProperty("id", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
                            row.add("attributes", EntityDefaults.attributes(type));
                            entries.add(row);
                        }
                    }
                } else {
                    // Spawner data, schemas and info rows all need the current level.
                    if (mc.level == null) throw new IllegalStateException(EditorI18n.tr("cadeditor.message.entityregistrychannel.9ed1a2c815"));
                    if (name.equals("spawner_info")) {
                        entries = SpawnerData.entries(mc.level.registryAccess());
                    } else if (name.equals("entity_schema") || name.startsWith("entity_schema:")) {
                        if (!context.has("id")) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityregistrychannel.65d007313e"));
                        var type = resolve(context.get("id").getAsString());
                        entries = new JsonArray();
                        entries.add(EntitySchemaValidation.schema(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString(), mc.level));
                    } else {
                        if (!context.has("id")) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityregistrychannel.65d007313e"));
                        var type = resolve(context.get("id").getAsString());
                        Entity entity = null;
                        String templateError = null;
                        try {
                            // For the player type, a RemotePlayer is built from the local player's
                            // game profile when one exists; otherwise the type's factory is called
                            // with the LOAD reason. A null entity or a thrown exception only sets
                            // template_error, and the row is still described.
                            entity = type == EntityTypes.PLAYER && mc.player != null
                                    ? new RemotePlayer(mc.level, mc.player.getGameProfile())
                                    : type.create(mc.level, EntitySpawnReason.LOAD);
                            if (entity == null) templateError = EditorI18n.tr("cadeditor.message.entityregistrychannel.2c66b166a6");
                        } catch (RuntimeException error) {
                            templateError = message(error);
                            // Warnings are logged only while the request is still current.
                            if (current.getAsBoolean()) EditorDiagnostics.warning("registry.entity.factory", context.toString(), error);
                        }
                        var row = EntityDefaults.describe(type, entity, mc.level.registryAccess());
                        if (entity != null) {
                            try {
                                TemplateProblems problems = new TemplateProblems();
                                // Problems reported during the save are collected, and any of them
                                // aborts the template instead of leaving a partial tag.
                                var output = TagValueOutput.createWithContext(problems, mc.level.registryAccess());
                                entity.saveWithoutId(output);
                                if (!problems.errors.isEmpty()) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityregistrychannel.012256d62d",problems.errors));
                                CompoundTag tag = output.buildResult();
                                // The UUID belongs to this temporary instance, so it is stripped.
                                // saveWithoutId writes no type id, so the registry key is put
                                // back.
                                tag.remove("UUID");
                                tag.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
                                row.addProperty("default_nbt", tag.toString());
                            } catch (RuntimeException error) {
                                templateError = message(error);
                                if (current.getAsBoolean()) EditorDiagnostics.warning("registry.entity.template", context.toString(), error);
                            }
                        }
                        // The flag is true only if the entity was created and saved with no
                        // reported problems.
                        row.addProperty("template_available", row.has("default_nbt"));
                        if (templateError != null) row.addProperty("template_error", templateError);
                        entries = new JsonArray();
                        entries.add(row);
                    }
                }
                // The check is repeated here because building the entries runs first, and once
                // more right before the reply.
                if (!current.getAsBoolean()) return;
                var pages = responsePages(name, generation, worldGeneration, entries, context, null);
                if (current.getAsBoolean()) reply.accept(pages, context);
            } catch (RuntimeException error) {
                if (!current.getAsBoolean()) return;
                EditorDiagnostics.failure("registry.entity", name + " " + context, error);
                var pages = responsePages(name, generation, worldGeneration, new JsonArray(), context,
                        message(error));
                if (current.getAsBoolean()) reply.accept(pages, context);
            }
        });
    }

    static List<String> responsePages(
            String name,
            String generation,
            String worldGeneration,
            JsonArray entries,
            JsonObject context,
            String error
    ) {
        // The copy keeps the error out of the context object that is also passed to reply. Each
        // page is then serialized to a JSON string.
        var envelope = context.deepCopy();
        envelope.addProperty("worldGeneration", worldGeneration);
        if (error != null) envelope.addProperty("error", error);
        return RegistryPages.splitLossless(name, generation, entries, envelope).stream()
                .map(JsonObject::toString)
                .toList();
    }

    private static EntityType<?> resolve(String raw) {
        // tryParse yields null for a malformed id, and a well-formed id missing from the registry
        // fails separately. Both throw IllegalArgumentException, which reaches the catch in
        // request.
        Identifier id = Identifier.tryParse(raw);
        if (id == null) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityregistrychannel.0c4a0738e4", raw));
        return BuiltInRegistries.ENTITY_TYPE.getOptional(id)
                .orElseThrow(() -> new IllegalArgumentException(EditorI18n.tr("cadeditor.message.entityregistrychannel.2651a3c80a",raw)));
    }

    private static String message(RuntimeException error) {
        // toString includes the exception class as well as its message. It is capped at 2000
        // characters, so a 5000-character string keeps its first 2000.
        String value = error.toString();
        return value.substring(0, Math.min(2000, value.length()));
    }

    /**
     * forChild returns the same reporter, so problems from nested paths all land in one flat list
     * with no path prefix.
     */
    private static final class TemplateProblems implements ProblemReporter {
        final List<String> errors = new ArrayList<>();

        @Override
        public ProblemReporter forChild(PathElement path) {
            return this;
        }

        @Override
        public void report(Problem problem) {
            errors.add(problem.toString());
        }
    }

    /**
     * Both counters start at 0. This one advances once per non-schema request, while the schema
     * counter moves only in invalidateSchemas.
     */
    private static final AtomicLong GENERATION = new AtomicLong();
    private static final AtomicLong SCHEMA_GENERATION = new AtomicLong();
}
