/*
 * Builds a read-only JSON view of a targeted block or entity from client-synced state only. The
 * view is marked partial and non-undoable, with empty snbt and nbt. The target JSON must supply
 * kind and dim, plus x/y/z for blocks or id/uuid for entities; a missing key fails inside Gson.
 * Blocks must be in a loaded chunk and within interaction range, and entities must match both id
 * and UUID and be reachable. Both paths throw the same IllegalArgumentException when a check
 * fails, and every successful view is logged as a readonly_open event.
 */
package dev.pellano.editor.client;

import com.google.gson.JsonObject;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorWriteLog;
import dev.pellano.editor.world.WorldAccess;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Read-only snapshots of client-synced block and entity state. */
final class ClientWorldView {
    private ClientWorldView() {}

    static JsonObject snapshot(Minecraft mc, JsonObject target) {
        JsonObject view = new JsonObject();
        view.add("slot", target.deepCopy());
        // A new random revision is made on every call, so repeated views of the same target get
        // different revisions.
        view.addProperty("revision", "client-view-" + UUID.randomUUID());
        view.addProperty("readOnly", true);
        view.addProperty("partial", true);
        view.addProperty("canUndo", false);
        view.addProperty("snbt", "{}");
        view.add("nbt", new JsonObject());
        // Any kind other than "block" takes the entity branch.
        String kind = target.get("kind").getAsString();
        view.addProperty("kind", kind);
        JsonObject client = new JsonObject();
        view.add("client_values", client);
        client.addProperty("cadeditor.ui.world.dimension", target.get("dim").getAsString());
        if (kind.equals("block")) {
            var pos = new BlockPos(target.get("x").getAsInt(),
                    target.get("y").getAsInt(), target.get("z").getAsInt());
            // The range check uses a margin of 0.0, so the position must be within the player's
            // plain interaction range.
            if (!mc.level.hasChunkAt(pos)
                    || !mc.player.isWithinBlockInteractionRange(pos, 0.0D)) {
                throw new IllegalArgumentException(
                        EditorI18n.tr("cadeditor.ui.worldedit.9594d28c09"));
            }
            var state = mc.level.getBlockState(pos);
            // The block's registry id is written both as type and as block.
            String type = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
            view.addProperty("type", type);
            view.addProperty("block", type);
            view.addProperty("has_block_entity", state.hasBlockEntity());
            client.addProperty("cadeditor.ui.world.type_id", type);
            client.addProperty("cadeditor.ui.world.position",
                    pos.getX() + " / " + pos.getY() + " / " + pos.getZ());
            JsonObject properties = new JsonObject();
            // Each property value is rendered with the property's own name form, for example a
            // facing property as "north".
            for (var property : state.getProperties()) {
                properties.addProperty(property.getName(), value(state, property));
            }
            view.add("client_properties", properties);
        } else {
            var entity = mc.level.getEntity(target.get("id").getAsInt());
            // Looking up by numeric id is then confirmed by UUID, so a different entity now
            // holding that id is rejected.
            if (entity == null || !entity.getStringUUID().equals(target.get("uuid").getAsString())
                    || !WorldAccess.canReachEntity(mc.player, entity)) {
                throw new IllegalArgumentException(
                        EditorI18n.tr("cadeditor.ui.worldedit.9594d28c09"));
            }
            String type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
            view.addProperty("type", type);
            view.addProperty("client_name", entity.getDisplayName().getString());
            client.addProperty("cadeditor.ui.world.type_id", type);
            client.addProperty("cadeditor.ui.world.name", entity.getDisplayName().getString());
            client.addProperty("cadeditor.ui.world.uuid", entity.getStringUUID());
            client.addProperty("cadeditor.ui.world.position",
                    entity.getX() + " / " + entity.getY() + " / " + entity.getZ());
            // Health is added only for living entities.
            if (entity instanceof LivingEntity living) {
                client.addProperty("cadeditor.ui.world.health", living.getHealth());
            }
        }
        EditorWriteLog.event("client.world.readonly_open", null,
                "kind=" + kind + " type=" + view.get("type") + " source=client_synced"
                        + " snapshot=true writes=false");
        return view;
    }

    /**
     * The type parameter ties getValue and getName to the same T, which Property.getName requires.
     */
    private static <T extends Comparable<T>> String value(
            BlockState state,
            Property<T> property) {
        return property.getName(state.getValue(property));
    }
}
