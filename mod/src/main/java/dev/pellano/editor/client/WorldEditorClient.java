/*
 * Client-side controller for world editor pages: chat commands and public entry points queue an
 * open, and the tick hook turns it into a target taken from the crosshair, coordinates or a player
 * name. With a server link the target goes out as an "open" request whose answer comes back
 * through receive(). Without one the page is built locally or run through a vanilla-command self
 * session. All state is static and shared by every page. At most one open (opening) and one write
 * (pending) are in flight, and both are timed by the same 10-second deadline. The page held in
 * screen is compared by identity to tell current pages from replaced ones.
 */
package dev.pellano.editor.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import dev.oriel.mod.client.DocumentDriver;
import dev.oriel.mod.client.OrielScreen;
import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorPackets;
import dev.pellano.editor.EditorSessions;
import dev.pellano.editor.EditorWriteLog;
import dev.pellano.editor.StackCodec;
import dev.pellano.editor.platform.ClientPlatform;
import dev.pellano.editor.registry.VaultChannel;
import dev.pellano.editor.vault.PlayerPresetPage;
import dev.pellano.editor.vault.VaultStore;
import dev.pellano.editor.world.WorldWire;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * The private constructor prevents instances, so every caller shares the static state below.
 */
public final class WorldEditorClient {
    /**
     * The editor page currently owned here, or null. Handlers compare it by identity to their own
     * page so that replaced pages stop acting.
     */
    private static OrielScreen screen;
    /**
     * The target of the current page. apply() refuses writes while it is null, and each open or
     * successful save replaces it.
     */
    private static WorldPageTarget.Binding binding;
    /**
     * Set while the page edits a locally stored preset. apply() then answers locally, and closing
     * the page sends no server close.
     */
    private static PlayerPresetPage presetPage;
    /**
     * The page that started the in-flight open. Null means the answer opens a new page instead of
     * patching an existing one.
     */
    private static OrielScreen openingOwner;
    /**
     * A preset entry that receive() attaches as "vault_apply" to the opened world.
     */
    private static JsonObject openingPreset;
    /**
     * Insertion order lets abandon() evict the oldest id first.
     */
    private static final Set<String> abandonedOpens = new LinkedHashSet<>();
    /**
     * opening is the id of the in-flight open, pending the id of the in-flight write, and queued
     * the open kind waiting for the next tick.
     */
    private static String opening, pending, queued;
    /**
     * The coordinates ({x,y,z}) or the {name} object that goes with queued. Null means the
     * crosshair or the own player.
     */
    private static JsonObject queuedPos;
    /**
     * A System.nanoTime deadline shared by opening and pending. Whichever of beginOpen or apply
     * ran last sets it.
     */
    private static long deadline;
    /**
     * The vanilla-command session used to edit the own player when no server is linked.
     */
    private static SelfPlayerCommands selfCommands;
    /**
     * Makes sure a stale self-command document is reported to its page only once per session.
     */
    private static boolean selfDocumentNotified;

    private WorldEditorClient() {}

    /**
     * Typed with an Object source so that the builders fit the raw dispatcher registration below.
     */
    private static LiteralArgumentBuilder<Object> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    private static <T> RequiredArgumentBuilder<Object, T> argument(
            String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /**
     * open() refuses a new open while this is true.
     */
    public static boolean active() {
        return screen != null || opening != null;
    }

    /**
     * True only for an in-flight open started from an existing page.
     */
    static boolean switching() {
        return opening != null && openingOwner != null;
    }

    /**
     * Hooks commands, the per-tick work and disconnect cleanup into the platform. The commands
     * only queue, and the tick hook performs the open.
     */
    public static void initialize() {
        ClientPlatform.get().onCommands(dispatcher -> {
            /* cadeditor block [x y z] — no position reads the crosshair block */
            var block = ((com.mojang.brigadier.builder.LiteralArgumentBuilder<Object>) literal("block"))
                    .executes(c -> queue("block", null));
            // x and z are limited to ±30,000,000, while y accepts any int.
            block.then(argument("x", IntegerArgumentType.integer(-30000000, 30000000))
                    .then(argument("y", IntegerArgumentType.integer())
                            .then(argument("z", IntegerArgumentType.integer(-30000000, 30000000))
                                    .executes(c -> {
                                        // For example, "cadeditor block 1 64 -3" queues
                                        // {"x":1,"y":64,"z":-3}, which open() copies into the
                                        // target.
                                        var p = new JsonObject();
                                        for (var a : new String[] { "x", "y", "z" })
                                            p.addProperty(a, IntegerArgumentType.getInteger(c, a));
                                        return queue("block", p);
                                    }))));
            /* cadeditor player [name] — no name edits the client player itself */
            var player = ((com.mojang.brigadier.builder.LiteralArgumentBuilder<Object>) literal("player"))
                    .executes(c -> queue("player", null));
            // word() takes a single token, so the name cannot contain spaces. For the player kind,
            // pos carries {name} rather than coordinates.
            player.then(argument("name", StringArgumentType.word()).executes(c -> {
                var p = new JsonObject();
                p.addProperty("name", StringArgumentType.getString(c, "name"));
                return queue("player", p);
            }));
            // The raw cast bridges the Object-typed builders to the platform dispatcher. "entity"
            // takes no arguments and always uses the crosshair.
            dispatcher.register((LiteralArgumentBuilder) literal("cadeditor")
                    .then(block).then(literal("entity").executes(c -> queue("entity", null)))
                    .then(player));
        });
        ClientPlatform.get().onTick(mc -> {
            /* Self-edits travel the vanilla command path, not the Editor
             * link, so the session lives even without a server plugin. */
            if (selfCommands != null && selfDocumentCurrent()) selfCommands.tick(mc);
            // Runs every tick, whether or not a self session exists.
            PlayerExtendedClient.tick();
            // Only one queued open is held, so a later queue call in the same tick overwrites an
            // earlier one.
            if (queued != null) {
                // The queue is cleared before open() runs, so an open that fails is not retried on
                // every tick.
                var kind = queued;
                var pos = queuedPos;
                queued = null;
                queuedPos = null;
                open(kind, pos);
            }
            /* A timed-out open is remembered as abandoned; the request fails
             * once, on its owner page or as a rejection. */
            if ((opening != null || pending != null) && System.nanoTime() > deadline) {
                if (opening != null) abandon(opening);
                var owner = openingOwner;
                // When both ids are set, the write id is the one reported.
                var id = pending != null ? pending : opening;
                opening = null;
                pending = null;
                EditorWriteLog.warning("client.world.timeout", id,
                        "outcome=unknown permission_denial_not_proven=true reason=no_matching_receipt");
                openingOwner = null;
                openingPreset = null;
                // An open started from a page is reported on that page. Otherwise a rejected
                // result with code request_timeout goes to the current page, or to a toast.
                if (owner != null) {
                    EditorPageHost.notice(owner, EditorI18n.tr("cadeditor.message.worldeditorclient.588122d05d"));
                } else {
                    reject(id, "request_timeout", EditorI18n.tr("cadeditor.message.worldeditorclient.af595b7eb2"));
                }
            }
        });
        // Runs the self session's cancel() and then forgets every page, request, queued open and
        // abandoned id, so nothing carries over to the next connection.
        ClientPlatform.get().onDisconnect(mc -> {
            /* A disconnect drops every page, request and reservation. */
            if (selfCommands != null) selfCommands.cancel();
            selfCommands = null;
            PlayerExtendedClient.clear();
            screen = null;
            binding = null;
            presetPage = null;
            opening = null;
            openingOwner = null;
            openingPreset = null;
            abandonedOpens.clear();
            pending = null;
            queued = null;
            queuedPos = null;
        });
    }

    /**
     * Returns 1 as the Brigadier command result, whether or not the open later succeeds.
     */
    private static int queue(String kind, JsonObject pos) {
        queued = kind;
        queuedPos = pos;
        return 1;
    }

    /**
     * Queues exactly like "cadeditor player" with no name.
     */
    public static void openSelf() {
        queue("player", null);
    }

    /**
     * Queues exactly like the "entity" or "block" command with no position.
     */
    public static void openTarget(boolean entity) {
        queue(entity ? "entity" : "block", null);
    }

    /**
     * Casts the view ray the length of the entity reach and picks the closest live item,
     * experience orb, area effect cloud or arrow along it. That entity replaces the vanilla result
     * only if it is nearer than any non-miss vanilla hit. For example, with reach 3, best starts
     * at 9; a block hit 2 away lowers it to 4; an item clipped 1.5 away (2.25 < 4) then wins.
     */
    private static HitResult editorHit(Minecraft mc) {
        // If the vanilla result is already an entity, or no player or level exists, it is returned
        // as is.
        if (mc.player == null || mc.level == null
                || mc.hitResult instanceof EntityHitResult) return mc.hitResult;
        var eye = mc.player.getEyePosition();
        double reach = mc.player.entityInteractionRange();
        var end = eye.add(mc.player.getViewVector(1f).scale(reach));
        double best = reach * reach;
        var hit = mc.hitResult;
        if (mc.hitResult != null && mc.hitResult.getType() != HitResult.Type.MISS)
            best = Math.min(best, eye.distanceToSqr(mc.hitResult.getLocation()));
        // The box spans the whole ray and is grown by 1 so that boxes just beside the ray are
        // still tested.
        var candidates = mc.level.getEntities(mc.player, new AABB(eye, end).inflate(1),
                entity -> entity.isAlive()
                        && (entity instanceof ItemEntity || entity instanceof ExperienceOrb
                        || entity instanceof AreaEffectCloud || entity instanceof AbstractArrow));
        for (var entity : candidates) {
            var box = entity.getBoundingBox();
            // An eye inside the box counts as a hit at distance 0. Otherwise clip() is empty when
            // the ray misses the box.
            var point = box.contains(eye) ? java.util.Optional.of(eye) : box.clip(eye, end);
            if (point.isPresent() && eye.distanceToSqr(point.get()) < best
                    && mc.player.isWithinEntityInteractionRange(entity, 0)) {
                best = eye.distanceToSqr(point.get());
                hit = new EntityHitResult(entity, point.get());
            }
        }
        return hit;
    }

    /**
     * Classifies what an edit would target: an entity in interaction range, a block with a block
     * entity, a block state, or nothing.
     */
    public static EditDispatch.Hit hit() {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return EditDispatch.Hit.NONE;
        var picked = editorHit(mc);
        if (picked instanceof EntityHitResult e)
           return mc.player.isWithinEntityInteractionRange(e.getEntity(), 0)
                    ? EditDispatch.Hit.ENTITY : EditDispatch.Hit.NONE;
        // The block case reads the vanilla hit result, and only when the picked result was not an
        // entity.
        if (mc.hitResult instanceof BlockHitResult b
                && b.getType() != HitResult.Type.MISS
                && mc.player.isWithinBlockInteractionRange(b.getBlockPos(), 0)) {
            var state = mc.level.getBlockState(b.getBlockPos());
            /* Blocks without a block entity or properties only count when
             * no server is linked. */
            if (state.hasBlockEntity()) return EditDispatch.Hit.BLOCK_ENTITY;
            // With a server linked, a plain block needs properties to be editable. Without a link,
            // any block counts as BLOCK_STATE.
            if (!state.getProperties().isEmpty() || !ServerLink.connected())
                return EditDispatch.Hit.BLOCK_STATE;
        }
        return EditDispatch.Hit.NONE;
    }

    /**
     * Does nothing while a page is shown, an open is in flight, or any Oriel page is on screen.
     * Failures are logged and shown as an error toast.
     */
    private static void open(String kind, JsonObject pos) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || active()
                || mc.screen instanceof OrielScreen) return;
        try {
            // Checked before connected() so that the branch below is decided on a settled link
            // state.
            ServerLink.requireSettled();
            if (!ServerLink.connected()) {
                /* Self needs no server: only explicitly named players
                 * require one. */
                if (kind.equals("player") && pos == null) {
                    openCommandSelf(mc, null);
                    return;
                }
                if (kind.equals("player")) {
                    throw new EditorSessions.Failure("UNAVAILABLE",
                            EditorI18n.tr("cadeditor.message.worldeditorclient.6ddbd7ca26"));
                }
            }
            // The target carries the dimension and kind, plus either coordinates or entity
            // identifiers.
            var target = new JsonObject();
            target.addProperty("dim", mc.level.dimension().identifier().toString());
            var picked = editorHit(mc);
            // The "crosshair" kind resolves to "entity" or "block" from the picked result.
            if (kind.equals("crosshair")) kind = picked instanceof EntityHitResult ? "entity" : "block";
            // Players are sent as kind "entity" with a "player" marker set to "self" or "name".
            target.addProperty("kind", kind.equals("player") ? "entity" : kind);
            if (kind.equals("player")) {
                target.addProperty("player", pos != null ? "name" : "self");
                if (pos != null) target.add("name", pos.get("name"));
            } else if (kind.equals("block")) {
                if (pos != null) {
                    for (var e : pos.entrySet()) target.add(e.getKey(), e.getValue());
                } else if (mc.hitResult instanceof BlockHitResult b && b.getType() != HitResult.Type.MISS) {
                    var p = b.getBlockPos();
                    target.addProperty("x", p.getX());
                    target.addProperty("y", p.getY());
                    target.addProperty("z", p.getZ());
                } else throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.worldeditorclient.ce682d6607"));
            } else {
                if (!(picked instanceof EntityHitResult hit))
                    throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.worldeditorclient.8ccb5b3ed7"));
                // Ender dragon parts resolve to the dragon itself, so its uuid and id are sent.
                var subject = hit.getEntity() instanceof EnderDragonPart part ? part.parentMob : hit.getEntity();
                target.addProperty("uuid", subject.getStringUUID());
                target.addProperty("id", subject.getId());
                if (subject instanceof Player) target.addProperty("player", "online");
            }
            // Without a link, a snapshot is shown at once. No request id is used and no deadline
            // is set.
            if (!ServerLink.connected()) {
                show(ClientWorldView.snapshot(mc, target));
                return;
            }
            beginOpen(target, null);
        } catch (RuntimeException e) {
            EditorWriteLog.failure("client.world.open_failure", opening,
                    "kind=" + kind, e);
            opening = null;
            openingOwner = null;
            message((e instanceof EditorSessions.Failure f ? f.code + "：" : "") + e.getMessage());
        }
    }

    private static void beginOpen(JsonObject target, OrielScreen owner) {
        beginOpen(target, owner, null);
    }

    /**
     * Only one open may be in flight, because opening holds a single id. receive() matches the
     * answer by this random id.
     */
    private static void beginOpen(JsonObject target, OrielScreen owner, JsonObject preset) {
        openingPreset = preset;
        opening = "world-open-" + UUID.randomUUID();
        /* Null owner: the result opens a new page. */
        openingOwner = owner;
        // The open times out 10 seconds later (10,000,000,000 ns) in the tick hook.
        deadline = System.nanoTime() + 10_000_000_000L;
        var request = request("open", opening);
        request.add("slot", target);
        try {
            send(request);
        } catch (RuntimeException e) {
            abandon(opening);
            opening = null;
            openingOwner = null;
            openingPreset = null;
            throw e;
        }
    }

    /** Self-edit without a server, through the vanilla command path. */
    private static void openCommandSelf(Minecraft mc, OrielScreen owner) {
        // Edits the own player without a server, through the vanilla command path.
        var commands = new SelfPlayerCommands(mc);
        var world = commands.world(mc);
        // When the owner is the current page, the world is patched into it in place. Otherwise
        // show() opens a new page.
        if (screen == owner && owner != null) {
            presetPage = null;
            binding = WorldPageTarget.Binding.opened(world);
            owner.driver().patch("world", world);
            PlayerExtendedClient.resetViews();
        } else show(world);
        // show() has already cleared selfCommands on the new-page path. This line cancels the old
        // session on the in-place path, and the new session is assigned only after show().
        if (selfCommands != null) selfCommands.cancel();
        selfCommands = commands;
        /* The command session only sees the document of the page that is
         * current now; once that page is replaced it sees none. */
        var bound = screen;
        // Captures the page current at this moment. The supplier returns null once screen points
        // elsewhere.
        commands.bindDocument(() -> screen == bound ? bound.driver().document() : null);
        // The new session may report a stale document once more.
        selfDocumentNotified = false;
    }

    /** Checks whether the command session's document is still current. A
     * stale one is frozen — pending request and binding both cleared — and
     * its page is told once. */
    private static boolean selfDocumentCurrent() {
        // Also returns true when there is no self session, so callers only need this single check.
        if (selfCommands == null || selfCommands.documentCurrent()) return true;
        if (!selfCommands.documentStale()) {
            /* Not current but not stale: skip without freezing. */
            return false;
        }
        // A stale document drops the in-flight write and the binding, so apply() refuses further
        // edits.
        pending = null;
        binding = null;
        // The reason is posted only once, and only if the current page still has a document.
        if (!selfDocumentNotified && screen != null && screen.driver().document() != null) {
            selfDocumentNotified = true;
            EditorPageHost.notice(screen, selfCommands.documentReason());
        }
        return false;
    }

    /** Remembers a timed-out open so a late answer can be closed again;
     * only the newest 32 are kept. */
    private static void abandon(String id) {
        // Adding an id already present keeps its old position. For example, the 33rd distinct id
        // evicts the first one added.
        abandonedOpens.add(id);
        while (abandonedOpens.size() > 32) abandonedOpens.remove(abandonedOpens.iterator().next());
    }

    /**
     * Lets a page's "open_world" message switch that page to another target.
     */
    public static void attachNavigation(DocumentDriver driver) {
        driver.onMessage("open_world", value -> {
            /* Only the visible screen whose page sent the message may open
             * from it. */
            Minecraft.getInstance().schedule(() -> {
                var current = Minecraft.getInstance().screen;
                if (current instanceof OrielScreen owner && owner.driver() == driver)
                    openFromPage(owner, value);
            });
        });
    }

    private static void openFromPage(OrielScreen owner, com.google.gson.JsonElement value) {
        // Repeated because the screen may have changed before this runs.
        if (Minecraft.getInstance().screen != owner) return;
        try {
            var mc = Minecraft.getInstance();
            if (mc.player == null || mc.level == null)
                throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.worldeditorclient.b889ddd197"));
            /* A second open while a request is in flight is rejected, not
             * queued. */
            if (opening != null || pending != null || PlayerExtendedClient.busy())
                throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.worldeditorclient.065dc65a1e"));
            // Three selector shapes are handled: {apply_preset}, {vault_id}, and otherwise a
            // player selector.
            var selector = value.getAsJsonObject();
            // Opens the own player on the server from this page. The preset's vault_id, name and
            // sections are attached through openingPreset once the open succeeds.
            if (selector.size() == 1 && selector.has("apply_preset")) {
                if (!ServerLink.connected())
                    throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.worldeditorclient.f95bcddda9"));
                var source = VaultChannel.openPlayerPreset(StackCodec.string(selector, "apply_preset")).world();
                var entry = new JsonObject();
                entry.add("id", source.getAsJsonObject("player").get("vault_id"));
                entry.add("name", source.getAsJsonObject("player").get("name"));
                entry.add("sections", source.getAsJsonObject("player").get("sections"));
                var self = new JsonObject(); self.addProperty("self", true);
                beginOpen(WorldPageTarget.playerSlot(self, mc.level.dimension().identifier().toString()), owner, entry);
                return;
            }
            // Shows a locally stored preset without any server request.
            if (selector.size() == 1 && selector.has("vault_id")) {
                var page = VaultChannel.openPlayerPreset(StackCodec.string(selector, "vault_id"));
                var world = page.world();
                // A server-bound page (binding set, not a preset) first releases its server slot.
                if (presetPage == null && binding != null) closeTarget(binding.slot());
                /* A preset page is local: end any vanilla-command session
                 * before replacing the binding. */
                if (selfCommands != null) selfCommands.cancel();
                selfCommands = null;
                // A page that is no longer current opens a fresh page. The current page is patched
                // in place.
                if (screen != owner) {
                    show(world);
                    /* show() clears presetPage, so it is set afterwards. */
                    presetPage = page;
                } else {
                    presetPage = page;
                    binding = WorldPageTarget.Binding.opened(world);
                    owner.driver().patch("world", world);
                }
                // Drops any command-queued open so it cannot replace the preset page on the next
                // tick.
                queued = null;
                queuedPos = null;
                PlayerExtendedClient.resetViews();
                return;
            }
            // Any other selector is resolved as a player slot in the player's current dimension.
            ServerLink.requireSettled();
            if (!ServerLink.connected()) {
                var target = WorldPageTarget.playerSlot(selector, mc.level.dimension().identifier().toString());
                if ("self".equals(StackCodec.string(target, "player"))) {
                    /* Without a server only the own player can be edited,
                     * in the same page. */
                    openCommandSelf(mc, owner);
                    return;
                }
                throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.worldeditorclient.6ddbd7ca26"));
            }
            // With a link, the open is requested with this page as its owner, so the answer
            // patches the page.
            beginOpen(WorldPageTarget.playerSlot(value.getAsJsonObject(), mc.level.dimension().identifier().toString()), owner);
        } catch (RuntimeException e) {
            // Failures are reported on the page that asked, not as a toast.
            EditorWriteLog.failure("client.world.navigation_failure", opening,
                    "phase=open_from_page", e);
            EditorPageHost.notice(owner, EditorI18n.tr("cadeditor.message.worldeditorclient.4b0fba67d8", e.getMessage()));
        }
    }

    /**
     * Sends a close only while a connection and a server link exist, so local snapshots and
     * presets never reach the server.
     */
    private static void closeTarget(JsonObject target) {
        if (Minecraft.getInstance().getConnection() != null && ServerLink.connected()) {
            var close = request("close", "world-close-" + UUID.randomUUID());
            close.add("slot", target);
            send(close);
        }
    }

    /**
     * Returns true when the result was consumed. It checks in turn: a stale self document, the
     * extended-player client, abandoned opens, the in-flight open and the in-flight write.
     */
    public static boolean receive(JsonObject result) {
        /* Answers for a stale self-command document are dropped. */
        if (selfCommands != null && presetPage == null && !selfDocumentCurrent()) return true;
        if (PlayerExtendedClient.receive(result)) return true;

        // A result without a requestId is handled under an empty id.
        String id = result.has("requestId") ? result.get("requestId").getAsString() : "";
        // remove() returns true only the first time, so each late answer is handled once.
        if (abandonedOpens.remove(id)) {
            /* A late successful open after its timeout is closed again on
             * the server and never shown. */
            if ("opened".equals(result.get("status").getAsString()))
                closeTarget(result.getAsJsonObject("world").getAsJsonObject("slot"));
            return true;
        }
        // Clears the open state before branching, so that a rejection or a replaced owner leaves
        // no open in flight.
        if (opening != null && opening.equals(id)) {
            var owner = openingOwner;
            var preset = openingPreset;
            opening = null;
            openingOwner = null;
            openingPreset = null;
            if (!result.get("status").getAsString().equals("opened")) {
                EditorWriteLog.warning("client.world.open_rejected", id,
                        "code=" + result.get("code") + " reason=" + result.get("reason"));
                // The rejection reason goes to the owning page, or to a toast when there is no
                // owner.
                if (owner != null) EditorPageHost.notice(owner, result.get("reason").getAsString());
                else message(result.get("reason").getAsString());
                return true;
            }
            var world = result.getAsJsonObject("world");
            // Mutates the received world object, so the page sees vault_apply next to the world
            // data.
            if (preset != null) world.add("vault_apply", preset);
            if (owner != null) {
                // The owning page was replaced while the open was in flight.
                if (screen != owner) {
                    /* The owner is no longer the editor page: open a new
                     * page if it is still visible, otherwise release the new
                     * server slot. */
                    if (Minecraft.getInstance().screen == owner) show(world);
                    else closeTarget(world.getAsJsonObject("slot"));
                    return true;
                }
                // Same page: the self session, the preset, the queued open and the write
                // reservation are all dropped before the new world is patched in.
                if (selfCommands != null) selfCommands.cancel();
                selfCommands = null;
                presetPage = null;
                binding = WorldPageTarget.Binding.opened(world);
                pending = null;
                queued = null;
                queuedPos = null;
                PlayerExtendedClient.resetViews();
                owner.driver().patch("world", world);
            } else show(world);
            return true;
        }

        // Answer to the in-flight write. Only the status "saved" changes the binding or the page's
        // world.
        if (pending != null && pending.equals(id)) {
            String context = "status=" + result.get("status") + " code=" + result.get("code")
                    + " reason=" + result.get("reason");
            if ("saved".equals(result.get("status").getAsString()))
                EditorWriteLog.event("client.world.result", id, context);
            else EditorWriteLog.warning("client.world.result", id, context);
            // Rebinding to the returned world means later writes are built against the saved
            // state.
            if (result.get("status").getAsString().equals("saved"))
                binding = WorldPageTarget.Binding.opened(result.getAsJsonObject("world"));
            pending = null;
            // The world is patched before the result, so the page handles the result against its
            // updated world.
            if (screen != null) {
                if (result.get("status").getAsString().equals("saved")) {
                    var world = result.getAsJsonObject("world");
                    screen.driver().patch("world", world);
                }
                screen.driver().patch("result", result);
            }
            return true;
        }
        return false;
    }

    /**
     * Opens a new page for the world. Any self session, preset and old binding are dropped first.
     */
    private static void show(JsonObject world) {
        if (selfCommands != null) selfCommands.cancel();
        selfCommands = null;
        presetPage = null;
        binding = WorldPageTarget.Binding.opened(world);
        var data = new JsonObject();
        data.add("world", world);
        data.add("prefs", EditorPrefs.read());
        // Reassigning screen makes the previous page's apply and close handlers inert, since they
        // compare screen with their own page.
        screen = EditorPageHost.open("cadeditor:ui/index.html", data);
        var owner = screen;
        PlayerExtendedClient.attach(owner);
        // Page messages run on the client thread, tied to the page that registered them.
        owner.driver().onMessage("apply", value -> Minecraft.getInstance().execute(() -> apply(owner, value, false)));
        owner.driver().onMessage("undo", value -> Minecraft.getInstance().execute(() -> apply(owner, value, true)));
        owner.driver().onClose(() -> {
            /* Only the current page may clean up; the close of a replaced
             * page must not touch the newer one. */
            if (screen != owner) return;
            try {
                // Releases the server slot only for a writable, non-preset binding. The finally
                // block resets state even if sending the close throws.
                if (binding != null && !binding.readOnly() && presetPage == null) closeTarget(binding.slot());
            } finally {
                if (selfCommands != null) selfCommands.cancel();
                selfCommands = null;
                screen = null;
                binding = null;
                presetPage = null;
                pending = null;
                openingPreset = null;
            }
        });
    }

    /**
     * Writes or undoes one edit through one of three backends: the preset page, the vanilla self
     * session or the Editor server. Every failure ends as a rejected result on the page.
     */
    private static void apply(OrielScreen owner, JsonElement value, boolean undo) {
        /* A stale page sends nothing. */
        if (screen != owner) {
            EditorWriteLog.warning("client.world.apply_stale_page", null,
                    "write_sent=false reason=page_owner_changed");
            return;
        }
        // Starts empty so that a failure before parsing still logs and rejects with some id.
        String id = "";
        boolean reserved = false;
        try {
            var edit = value.getAsJsonObject();
            id = StackCodec.string(edit, "requestId");
            EditorWriteLog.event("client.world.apply", id,
                    "backend=" + (presetPage != null ? "local_preset"
                        : selfCommands != null ? "vanilla_self" : "editor_server")
                        + " undo=" + undo + " pending=" + (pending != null)
                        + " binding=" + (binding != null));
            if (selfCommands != null && presetPage == null && !selfDocumentCurrent())
                throw new IllegalArgumentException(selfCommands.documentReason());
            // Only one write may be in flight, and none while an open is pending.
            if (pending != null || opening != null)
                throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.worldeditorclient.f6db18f2e1"));
            if (binding == null) throw new IllegalArgumentException(EditorI18n.tr("cadeditor.message.worldeditorclient.3d821ba61b"));
            /* A command session is only valid without a server link, a
             * server session only with one. */
            if (presetPage == null) {
                ServerLink.requireSettled();
                if ((selfCommands == null) != ServerLink.connected())
                    throw new EditorSessions.Failure("session_stale",
                            EditorI18n.tr("cadeditor.message.editorclient.a6546a27ec"));
            }
            // bind() may throw before the reservation. In that case reserved stays false and
            // pending is left untouched.
            var request = binding.bind(edit, undo);
            // Reserved before dispatch because the preset path calls receive() synchronously, and
            // receive() only clears a pending id that matches.
            pending = id;
            reserved = true;
            deadline = System.nanoTime() + 10_000_000_000L;
            if (presetPage != null) receive(presetPage.apply(request));
            else if (selfCommands != null) selfCommands.apply(Minecraft.getInstance(), request, WorldEditorClient::receive);
            else send(request);
        } catch (RuntimeException e) {
            EditorWriteLog.failure("client.world.apply_failure", id,
                    "reserved=" + reserved + " backend="
                        + (selfCommands != null ? "vanilla_self" : "other"), e);
            /* Release only this request's own reservation, so the page is
             * not locked until the timeout. */
            if (reserved && id.equals(pending)) {
                pending = null;
                if (selfCommands != null) selfCommands.cancel();
            }
            // The code comes from an Editor or vault failure, and is otherwise invalid_request.
            reject(id, e instanceof EditorSessions.Failure f ? f.code
                    : e instanceof VaultStore.Failure vaultFailure ? vaultFailure.code
                    : "invalid_request", EditorI18n.tr("cadeditor.message.worldeditorclient.53656e74f1", e.getMessage()));
        }
    }

    /**
     * The base message shape: op plus requestId, which receive() uses to match answers.
     */
    private static JsonObject request(String op, String id) {
        var r = new JsonObject();
        r.addProperty("op", op);
        r.addProperty("requestId", id);
        return r;
    }

    /**
     * Encoded with WorldWire and sent as an Editor request packet.
     */
    private static void send(JsonObject request) {
        ClientPlatform.get().send(new EditorPackets.Request(WorldWire.encode(request)));
    }

    /**
     * Builds a result shaped like a server rejection, so the page handles local and remote
     * failures the same way.
     */
    private static void reject(String id, String code, String reason) {
        EditorWriteLog.warning("client.world.rejected", id,
                "code=" + code + " reason=" + reason);
        var r = request("result", id);
        r.addProperty("status", "rejected");
        r.addProperty("code", code);
        r.addProperty("reason", reason);
        if (screen != null) screen.driver().patch("result", r);
        else message(reason);
    }

    /**
     * Shown as an error toast when no page can take the message.
     */
    private static void message(String reason) {
        EditorToast.show(EditorToast.Level.ERROR, reason);
    }

}
