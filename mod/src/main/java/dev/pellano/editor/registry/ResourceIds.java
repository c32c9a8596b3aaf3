/*
 * Lists resource files of a few asset kinds from a ResourceManager as JSON rows sorted by resource
 * location, each with a short id derived from the file path and the full location under
 * "resource".
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.pellano.editor.EditorI18n;

import java.util.Comparator;

import net.minecraft.server.packs.resources.ResourceManager;

public final class ResourceIds {
    private ResourceIds() {
    }

    public static boolean handles(String kind) {
        return switch (kind) {
            case "camera_overlay", "profile_texture", "profile_cape", "profile_elytra", "item_model", "font" -> true;
            default -> false;
        };
    }

    public static JsonArray entries(ResourceManager resources, String kind) {
        // item_model and font list JSON definitions; the other kinds list PNG textures.
        boolean json = kind.equals("item_model") || kind.equals("font");
        String root = switch (kind) {
            case "camera_overlay" -> "textures";
            case "profile_texture" -> "textures/entity/player";
            case "profile_cape", "profile_elytra" -> "textures/entity";
            case "item_model" -> "items";
            case "font" -> "font";
            // An unknown kind throws before any resources are listed.
            default -> throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.resourceids.e3aa6965c2", kind));
        };
        JsonArray rows = new JsonArray();
        resources.listResources(root, id -> {
            String path = id.getPath();
            if (json) {
                // Fonts under font/include/ are left out.
                return path.endsWith(".json") && !path.startsWith("font/include/");
            }
            if (!path.endsWith(".png")) {
                return false;
            }
            return switch (kind) {
                case "camera_overlay" -> path.startsWith("textures/misc/") || path.startsWith("textures/gui/");
                // Cape and elytra textures are picked by a whole path segment, so
                // textures/entity/equipment/wings/elytra.png matches elytra both through the wings
                // directory and through the elytra file name.
                case "profile_cape" -> segment(path, "cape") || segment(path, "capes");
                case "profile_elytra" -> segment(path, "elytra") || segment(path, "wings");
                default -> true;
            };
        }).keySet().stream().sorted(Comparator.comparing(Object::toString)).forEach(resource -> {
            // JSON ids drop the root folder and the 5-character .json suffix, so
            // minecraft:items/diamond_sword.json becomes minecraft:diamond_sword; PNG ids drop
            // only textures/ and .png, so minecraft:textures/misc/vignette.png becomes
            // minecraft:misc/vignette.
            String id = json
                    ? resource.getNamespace() + ":" + resource.getPath().substring(root.length() + 1, resource.getPath().length() - 5)
                    : resource.getNamespace() + ":" + resource.getPath().substring("textures/".length(), resource.getPath().length() - ".png".length());
            JsonObject row = RegistrySupplement.row(id);
            row.addProperty("resource", resource.toString());
            rows.add(row);
        });
        return rows;
    }

    /**
     * Matches part as a full directory name or as the file name without .png, never as a fragment
     * of a longer name.
     */
    private static boolean segment(String path, String part) {
        return path.contains("/" + part + "/") || path.endsWith("/" + part + ".png");
    }
}
