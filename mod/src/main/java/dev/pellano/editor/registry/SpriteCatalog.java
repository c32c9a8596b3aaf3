/*
 * Produces JSON rows describing the client's texture atlases. For "sprite_atlas" there is one row
 * per atlas, with its sprite count and whether it is the item atlas. Any other kind gets one row
 * per sprite across all atlases, built lazily by a hand-written iterator.
 */
package dev.pellano.editor.registry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.pellano.editor.mixin.client.EditorAtlasAccessor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;

public final class SpriteCatalog {
    private SpriteCatalog() {
    }

    public static boolean handles(String kind) {
        return kind.equals("sprite_atlas") || kind.equals("sprite");
    }

    private record Atlas(String id, Set<Identifier> sprites, boolean items) {
    }

    public static Iterator<JsonObject> iterator(String kind) {
        // The atlas list is taken once, when iterator() is called; each atlas's sprite set is the
        // key set of its sprite map, read through the EditorAtlasAccessor mixin.
        List<Atlas> atlases = new ArrayList<>();
        Minecraft.getInstance().getAtlasManager().forEach((id, atlas) -> {
            Map<Identifier, TextureAtlasSprite> sprites = ((EditorAtlasAccessor) atlas).cadeditor$sprites();
            atlases.add(new Atlas(id.toString(), sprites.keySet(), id.equals(AtlasIds.ITEMS)));
        });
        if (kind.equals("sprite_atlas")) {
            return atlases.stream().map(atlas -> {
                JsonObject row = new JsonObject();
                row.addProperty("id", atlas.id());
                row.addProperty("name", atlas.id());
                row.addProperty("count", atlas.sprites().size());
                row.addProperty("items", atlas.items());
                return row;
            }).iterator();
        }
        // Walks atlases in list order and each atlas's sprites in set order, building a row only
        // when next() is called.
        return new Iterator<>() {
            int nextAtlas;
            Atlas atlas;
            Iterator<Identifier> sprites = Set.<Identifier>of().iterator();

            @Override
            public boolean hasNext() {
                // Skips atlases with no sprites; when hasNext() moves to a new atlas it also
                // updates atlas, which next() relies on to label the sprite it returns.
                while (!sprites.hasNext() && nextAtlas < atlases.size()) {
                    atlas = atlases.get(nextAtlas++);
                    sprites = atlas.sprites().iterator();
                }
                return sprites.hasNext();
            }

            @Override
            public JsonObject next() {
                if (!hasNext()) throw new NoSuchElementException();
                String sprite = sprites.next().toString();
                JsonObject row = new JsonObject();
                // The bar joins atlas and sprite, so the same sprite in two atlases stays
                // distinct, for example minecraft:blocks|minecraft:block/stone.
                row.addProperty("id", atlas.id() + "|" + sprite);
                row.addProperty("name", sprite);
                row.addProperty("atlas", atlas.id());
                row.addProperty("sprite", sprite);
                JsonArray tags = new JsonArray();
                tags.add(atlas.id());
                row.add("tags", tags);
                return row;
            }
        };
    }
}
