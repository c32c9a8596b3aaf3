/*
 * Runs the editor protocol handshake for the current server on each client tick, with all state
 * kept in static fields. When the connection object changes, the machine resets. Once the request
 * channel can send, it sends one hello with a fresh request id. receive matches replies by that id
 * and settles the state as CONNECTED or ABSENT. A missing channel after four seconds or a missing
 * reply after six also ends in ABSENT. connected and requireSettled let other code hold back
 * requests until the handshake for this exact connection has settled.
 */
package dev.pellano.editor.client;

import com.google.gson.JsonObject;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorPackets;
import dev.pellano.editor.EditorSessions;
import dev.pellano.editor.EditorWriteLog;
import dev.pellano.editor.platform.ClientPlatform;

import java.util.UUID;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

// Tracks whether the current server answers the editor's protocol handshake.
public final class ServerLink {
    static final long CHANNEL_WAIT_NANOS = 4_000_000_000L, REPLY_WAIT_NANOS = 6_000_000_000L;

    public enum State { OFFLINE, PROBING, CONNECTED, ABSENT }

    private static final Machine MACHINE = new Machine();
    /**
     * Identity of the connection the machine's state belongs to, compared by reference on each
     * tick.
     */
    private static Object connection;

    private ServerLink() {}

    public static void initialize() {
        ClientPlatform.get().onTick(ServerLink::tick);
        ClientPlatform.get().onDisconnect(mc -> { connection = null; MACHINE.reset(false, System.nanoTime()); });
    }

    private static void tick(Minecraft mc) {
        Object current = mc.getConnection();
        long now = System.nanoTime();
        // A change to no connection resets to OFFLINE; a change to a new connection resets to
        // PROBING.
        if (current != connection) { connection = current; MACHINE.reset(current != null, now); }
        if (current == null) return;
        String hello = MACHINE.tick(ClientPlatform.get().canSend(EditorPackets.Request.TYPE), now);
        if (hello == null) return;
        JsonObject request = new JsonObject();
        request.addProperty("op", "hello"); request.addProperty("requestId", hello);
        request.addProperty("protocol", 1);
        try { ClientPlatform.get().send(new EditorPackets.Request(request.toString()));
            EditorWriteLog.event("client.hello.sent", hello, "protocol=1"); }
        catch (RuntimeException error) {
            // A failed send marks the server absent instead of escaping the tick listener.
            EditorWriteLog.failure("client.hello.send_failure", hello, "", error);
            MACHINE.absent("send_failed");
        }
    }

    /**
     * Returns true only for the reply to the pending hello. A missing or non-primitive requestId
     * becomes an empty id, which never matches because hello ids begin with "hello-".
     */
    public static boolean receive(JsonObject reply) {
        String id = reply.has("requestId") && reply.get("requestId").isJsonPrimitive() ?
            reply.get("requestId").getAsString() : "";
        boolean ours = MACHINE.answer(id, reply);
        if (ours) EditorWriteLog.event("client.hello.reply", id,
            "state=" + MACHINE.state + " reason=" + MACHINE.reason);
        return ours;
    }

    public static State state() { return MACHINE.state; }
    /**
     * Requires a settled CONNECTED state, the same connection the state was proven for, and a
     * channel that can still send.
     */
    public static boolean connected() {
        return MACHINE.state == State.CONNECTED && Minecraft.getInstance().getConnection() == connection &&
            ClientPlatform.get().canSend(EditorPackets.Request.TYPE);
    }
    public static @Nullable JsonObject info() { return MACHINE.info == null ? null : MACHINE.info.deepCopy(); }
    /**
     * Throws while probing, after a connection change the tick has not yet seen, or when CONNECTED
     * but the link is no longer usable. ABSENT and OFFLINE count as settled.
     */
    public static void requireSettled() {
        if (MACHINE.state == State.PROBING || Minecraft.getInstance().getConnection() != connection ||
            MACHINE.state == State.CONNECTED && !connected()) {
            throw new EditorSessions.Failure("handshake_pending", EditorI18n.tr("cadeditor.message.serverlink.pending"));
        }
    }

    // Joined/channel/fresh-reply facts are independent; a new world must not inherit a prior proof.
    static final class Machine {
        State state = State.OFFLINE;
        String reason = "";
        @Nullable String hello;
        @Nullable JsonObject info;
        boolean channelAvailable;
        /**
         * Since marks the start of the probe, for the channel wait; sent marks when the hello went
         * out, for the reply wait.
         */
        long since, sent;

        void reset(boolean joined, long now) {
            state = joined ? State.PROBING : State.OFFLINE;
            reason = ""; hello = null; info = null; channelAvailable = false; since = now; sent = 0L;
        }

        /**
         * Returns a hello id at most once per probe, and the caller must send it. Example: no
         * channel from t=0 gives ABSENT no_channel after 4 s. If the channel appears later,
         * probing restarts and a hello goes out. If the channel drops after being seen, the
         * machine resets to probing. An ABSENT no_reply does not restart by itself.
         */
        @Nullable String tick(boolean channel, long now) {
            if (channelAvailable && !channel && state != State.OFFLINE) reset(true, now);
            // A missing channel is not terminal: probing restarts once the channel appears.
            if (state == State.ABSENT && reason.equals("no_channel") && channel) reset(true, now);
            channelAvailable = channel;
            if (state != State.PROBING) return null;
            if (hello == null) { if (channel) { hello = "hello-" + UUID.randomUUID(); sent = now; return hello; }
                if (now - since > CHANNEL_WAIT_NANOS) absent("no_channel"); return null; }
            if (now - sent > REPLY_WAIT_NANOS) absent("no_reply");
            return null;
        }

        boolean answer(String id, JsonObject reply) {
            // The pending id is cleared once matched, so a duplicate reply is not treated as ours.
            if (hello == null || !hello.equals(id) || state == State.OFFLINE) return false;
            hello = null;
            String status = reply.has("status") && reply.get("status").isJsonPrimitive() ?
                reply.get("status").getAsString() : "";
            if (!status.equals("hello")) {
                // Any other matching reply comes from a server without the handshake; mark it legacy.
                state = State.CONNECTED; reason = "legacy"; info = null;
                return true;
            }
            int protocol;
            // A missing or non-numeric protocol counts as 0, which ends as ABSENT with reason
            // protocol_0.
            try { protocol = reply.get("protocol").getAsInt(); } catch (RuntimeException ignored) { protocol = 0; }
            if (protocol != 1) { absent("protocol_" + protocol); return true; }
            state = State.CONNECTED; reason = "hello"; info = reply.deepCopy();
            return true;
        }

        void absent(String why) { state = State.ABSENT; reason = why; }
    }
}
