package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.platform.ClientPlatform;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Util;
import net.minecraft.world.item.equipment.trim.TrimPattern;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Catalogs that are not plain registry rows: trim patterns with their assets, block state
 * properties, and the loot tables and recipes that only a server holds. Each read answers
 * asynchronously with rows and extra page context.
 */
public final class RegistrySupplement {
    /** Names as the page sends them and as SearchChannel canonicalizes them. */
    private static final Set<String> NAMES = Set.of(
        "trim_patterns", "block_properties",
        "loot_table", "loot_tables", "minecraft:loot_table",
        "recipe", "recipes", "minecraft:recipe");
    private static boolean initialized;
    /** The all-blocks property table; block states only change with a reload. */
    private static volatile JsonArray allBlockProperties;

    private RegistrySupplement() {
    }

    /** Rows plus page context; context "availability":"unavailable" means no source exists. */
    public record Result(JsonArray entries, JsonObject context) {
    }

    /**
     * Installs, once, the tag reload listener that drops the cached property table (the resource
     * reload listener is RegistryBridge's: the platform keeps one under the editor's id).
     */
    public static synchronized void initialize() {
        if (initialized) return;
        initialized = true;
        ClientPlatform.get().onTagsReload(() -> allBlockProperties = null);
    }

    public static boolean handles(String name) {
        return NAMES.contains(name);
    }

    /**
     * Registry-backed catalogs are read on the client thread; loot tables and recipes are read on
     * the integrated server's thread, and are unavailable on a remote server. only names the one
     * block of a block_properties read (null for all blocks).
     */
    public static CompletableFuture<Result> read(Minecraft mc, String name, Identifier only) {
        if (!handles(name)) return CompletableFuture.failedFuture(new IllegalArgumentException(
            EditorI18n.tr("cadeditor.message.registrysupplement.unknown_catalog", name)));
        if (name.contains("loot_table") || name.contains("recipe")) {
            boolean loot = name.contains("loot_table");
            MinecraftServer server = mc.getSingleplayerServer();
            if (server == null) {
                JsonObject context = new JsonObject();
                context.addProperty("availability", "unavailable");
                return CompletableFuture.completedFuture(new Result(new JsonArray(), context));
            }
            return server.submit(() -> new Result(loot ? lootTables(server) : recipes(server), available()));
        }
        return CompletableFuture.supplyAsync(() -> {
            if (mc.level == null) throw new IllegalStateException(EditorI18n.tr(
                "cadeditor.message.componentschemachannel.380c513b2e"));
            RegistryAccess access = mc.level.registryAccess();
            return new Result(name.equals("trim_patterns") ? trimPatterns(access) : blockProperties(only),
                available());
        }, mc::execute);
    }

    /** The base row of a catalog id; callers add their own fields. */
    public static JsonObject row(String id) {
        JsonObject row = new JsonObject();
        row.addProperty("id", id);
        row.addProperty("name", id);
        return row;
    }

    private static JsonObject available() {
        JsonObject context = new JsonObject();
        context.addProperty("availability", "complete");
        return context;
    }

    private static JsonArray trimPatterns(RegistryAccess access) {
        JsonArray rows = new JsonArray();
        access.lookupOrThrow(Registries.TRIM_PATTERN).listElements()
            .sorted(Comparator.comparing(holder -> holder.key().identifier().toString()))
            .forEach(holder -> {
                Identifier id = holder.key().identifier();
                TrimPattern pattern = holder.value();
                JsonObject row = row(id.toString());
                String key = Util.makeDescriptionId("trim_pattern", id);
                if (Language.getInstance().has(key)) row.addProperty("name", Language.getInstance().getOrDefault(key));
                row.addProperty("asset_id", pattern.assetId().toString());
                row.addProperty("decal", pattern.decal());
                rows.add(row);
            });
        return rows;
    }

    /**
     * One row per block that has state properties: each property with its values in order and the
     * default state's value. A single block is listed even without properties; an unknown one
     * throws.
     */
    private static JsonArray blockProperties(Identifier only) {
        JsonArray rows = new JsonArray();
        if (only != null) {
            Block block = BuiltInRegistries.BLOCK.getOptional(only).orElseThrow(() -> new IllegalArgumentException(
                EditorI18n.tr("cadeditor.message.registrysupplement.unknown_block", only)));
            rows.add(blockRow(only, block));
            return rows;
        }
        JsonArray cached = allBlockProperties;
        if (cached != null) return cached.deepCopy();
        BuiltInRegistries.BLOCK.keySet().stream().sorted(Comparator.comparing(Identifier::toString)).forEach(id -> {
            Block block = BuiltInRegistries.BLOCK.getValue(id);
            if (!block.getStateDefinition().getProperties().isEmpty()) rows.add(blockRow(id, block));
        });
        allBlockProperties = rows.deepCopy();
        return rows;
    }

    private static JsonObject blockRow(Identifier id, Block block) {
        JsonObject row = row(id.toString());
        if (Language.getInstance().has(block.getDescriptionId()))
            row.addProperty("name", Language.getInstance().getOrDefault(block.getDescriptionId()));
        BlockState state = block.defaultBlockState();
        JsonArray properties = new JsonArray();
        for (Property<?> property : block.getStateDefinition().getProperties()) properties.add(property(state, property));
        row.add("properties", properties);
        return row;
    }

    private static <T extends Comparable<T>> JsonObject property(BlockState state, Property<T> property) {
        JsonObject out = new JsonObject();
        out.addProperty("name", property.getName());
        JsonArray values = new JsonArray();
        for (T value : property.getPossibleValues()) values.add(property.getName(value));
        out.add("values", values);
        out.addProperty("default", property.getName(state.getValue(property)));
        return out;
    }

    private static JsonArray lootTables(MinecraftServer server) {
        return ids(server.reloadableRegistries().lookup().lookupOrThrow(Registries.LOOT_TABLE).listElementIds()
            .map(key -> key.identifier().toString()).toList());
    }

    private static JsonArray recipes(MinecraftServer server) {
        return ids(server.getRecipeManager().getRecipes().stream()
            .map(holder -> holder.id().identifier().toString()).toList());
    }

    private static JsonArray ids(List<String> ids) {
        JsonArray rows = new JsonArray();
        ids.stream().sorted().forEach(id -> rows.add(row(id)));
        return rows;
    }
}
