// Stand-in for Minecraft's class net.minecraft.client.DebugQueryHandler, written for this project.
package net.minecraft.client;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ServerboundEntityTagQueryPacket;

/** Sends data queries to the server and hands each answer to the query's callback. */
public class DebugQueryHandler {
    private final ClientPacketListener connection;
    private final Map<Integer, Consumer<CompoundTag>> pending = new HashMap<>();
    private int transactionId = -1;

    public DebugQueryHandler(ClientPacketListener connection) {
        this.connection = connection;
    }

    public void queryEntityTag(int entityId, Consumer<CompoundTag> callback) {
        int id = ++transactionId;
        pending.put(id, callback);
        connection.send(new ServerboundEntityTagQueryPacket(id, entityId));
    }

    /** The server's answer to a query (the tag may be null when the entity is gone). */
    public boolean handleResponse(int transactionId, CompoundTag tag) {
        Consumer<CompoundTag> callback = pending.remove(transactionId);
        if (callback == null) return false;
        callback.accept(tag);
        return true;
    }
}
