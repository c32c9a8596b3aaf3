/*
 * Lists the players a server knows about and turns one player's stored data into JSON, including
 * for players who are not connected. players collects ids from UUID-named .dat files in the player
 * data folder, from connected players and from the singleplayer host, then describes each one
 * using owner and name. offline and loaded rebuild a temporary ServerPlayer from stored NBT on the
 * server thread and hand it to a caller-supplied projection. summary and export build JSON from a
 * player entity, and export adds a template captured through VaultTemplates. Errors are reported
 * as EditorSessions failures that carry a code and a translated message.
 */
package dev.pellano.editor.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorSessions;
import dev.pellano.editor.platform.Platform;
import dev.pellano.editor.vault.VaultStore;
import dev.pellano.editor.vault.VaultTemplates;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.ValueInput;

public final class PlayerProfiles {
    private PlayerProfiles() {
    }

    /**
     * True only in a singleplayer world whose host profile exists and has this id, so on a
     * dedicated server it is always false.
     */
    public static boolean owner(MinecraftServer server, UUID uuid) {
        GameProfile profile = server.getSingleplayerProfile();
        return server.isSingleplayer() && profile != null && profile.id().equals(uuid);
    }

    /**
     * Resolves a display name by trying the connected player first, then the singleplayer host
     * profile, then the server's name cache, and returns null when none of them knows the id.
     */
    public static String name(MinecraftServer server, UUID uuid) {
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);
        if (online != null) {
            return online.getGameProfile().name();
        }
        if (owner(server, uuid)) {
            return server.getSingleplayerProfile().name();
        }
        return server.services().nameToIdCache().get(uuid).map(profile -> profile.name()).orElse(null);
    }

    /**
     * Returns {entries:[...]} ordered by UUID, because the TreeSet sorts the ids and merges a
     * player who turns up in several sources into one entry.
     */
    public static JsonObject players(ServerPlayer actor) {
        MinecraftServer server = actor.level().getServer();
        TreeSet<UUID> ids = new TreeSet<>();
        HashMap<UUID, Path> paths = new HashMap<>();
        Path root = server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
        try {
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.list(root)) {
                    // Symbolic links are skipped, because with NOFOLLOW_LINKS a link is not
                    // counted as a regular file.
                    for (Path path : files.filter(file -> Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)).toList()) {
                        String filename = path.getFileName().toString();
                        if (!filename.endsWith(".dat")) {
                            continue;
                        }
                        // Strips the four-character ".dat" suffix, so a file named after a UUID
                        // yields that UUID's text.
                        String text = filename.substring(0, filename.length() - 4);
                        try {
                            UUID uuid = UUID.fromString(text);
                            // UUID.fromString also accepts forms that do not print back the same
                            // way, such as unpadded groups, so only names that round-trip,
                            // ignoring case, are kept.
                            if (uuid.toString().equalsIgnoreCase(text)) {
                                ids.add(uuid);
                                paths.put(uuid, path);
                            }
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                }
            }
            // Connected players and the host are added even when they have no data file, so they
            // may have no entry in paths.
            server.getPlayerList().getPlayers().forEach(player -> ids.add(player.getUUID()));
            GameProfile owner = server.getSingleplayerProfile();
            if (server.isSingleplayer() && owner != null) {
                ids.add(owner.id());
            }
            JsonArray entries = new JsonArray();
            for (UUID uuid : ids) {
                JsonObject r = new JsonObject();
                boolean online = server.getPlayerList().getPlayer(uuid) != null;
                boolean isOwner = owner(server, uuid);
                r.addProperty("uuid", uuid.toString());
                r.addProperty("name", name(server, uuid));
                r.addProperty("online", online);
                r.addProperty("self", uuid.equals(actor.getUUID()));
                r.addProperty("owner", isOwner);
                // The host's data is kept in the level data file rather than in the player data
                // folder, so that file's modification time is used for the host.
                Path path = isOwner ? server.getWorldPath(LevelResource.LEVEL_DATA_FILE) : paths.get(uuid);
                // Defaults to null, and only an offline player with an existing regular data file
                // gets that file's modification time in milliseconds.
                r.add("last_played_ms", JsonNull.INSTANCE);
                if (!online && path != null && Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                    r.addProperty("last_played_ms", Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS).toMillis());
                }
                entries.add(r);
            }
            JsonObject value = new JsonObject();
            value.add("entries", entries);
            return value;
        } catch (IOException e) {
            throw new EditorSessions.Failure("offline_io", EditorI18n.tr("cadeditor.message.playerprofiles.5b646d3123", e.getMessage()));
        }
    }

    /**
     * Takes the name from the caller rather than from the player's profile, so a player rebuilt by
     * loaded under a temporary profile can still be labelled correctly.
     */
    public static JsonObject summary(ServerPlayer player, String name) {
        JsonObject s = new JsonObject();
        s.addProperty("name", name);
        s.addProperty("game_mode", player.gameMode().getName());
        s.addProperty("health", player.getHealth());
        s.addProperty("food", player.getFoodData().getFoodLevel());
        s.addProperty("xp_level", player.experienceLevel);
        s.addProperty("dimension", player.level().dimension().identifier().toString());
        s.addProperty("x", player.getX());
        s.addProperty("y", player.getY());
        s.addProperty("z", player.getZ());
        s.addProperty("selected_slot", player.getInventory().getSelectedSlot());
        // Counts occupied slots among indices 0 to 35 only, so the armor and offhand slots
        // reported under equipment are not counted twice.
        s.addProperty("inventory_count", count(player.getInventory(), 36));
        s.addProperty("ender_count", count(player.getEnderChestInventory(), player.getEnderChestInventory().getContainerSize()));
        JsonObject equipment = new JsonObject();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Keeps the humanoid armor slots and the offhand, and skips every other slot type; an
            // empty slot maps to JSON null and a filled one to its item's registry id.
            if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR || slot == EquipmentSlot.OFFHAND) {
                ItemStack stack = player.getItemBySlot(slot);
                equipment.addProperty(slot.getSerializedName(),
                        stack.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            }
        }
        s.add("equipment", equipment);
        return s;
    }

    /**
     * Counts the non-empty stacks in slots 0 to size-1, so size must not be larger than the
     * container's size.
     */
    private static int count(Container container, int size) {
        int n = 0;
        for (int i = 0; i < size; i++) {
            if (!container.getItem(i).isEmpty()) {
                n++;
            }
        }
        return n;
    }

    /**
     * A freshly built manager that has been given no advancement data, which loaded uses so the
     * temporary player's advancements have no definitions to track.
     */
    public static ServerAdvancementManager emptyAdvancements() {
        return new ServerAdvancementManager(RegistryAccess.EMPTY);
    }

    /**
     * Puts the player's editable values under views.player next to an empty player object and asks
     * VaultTemplates to capture a player_preset template. A null sections value selects every
     * section, a store failure becomes invalid_request, and the result pairs the template with
     * summary(player, name).
     */
    public static JsonObject export(ServerPlayer player, JsonElement sections, String name) {
        JsonObject world = new JsonObject();
        world.add("player", new JsonObject());
        JsonObject views = new JsonObject();
        views.add("player", PlayerWorldEdit.values(player));
        world.add("views", views);
        JsonObject request = new JsonObject();
        request.add("world", world);
        request.add("sections", sections == null ? VaultTemplates.allSections() : sections);
        JsonObject result = new JsonObject();
        try {
            result.add("template", VaultTemplates.capture("player_preset", request));
        } catch (VaultStore.Failure e) {
            throw new EditorSessions.Failure("invalid_request", EditorI18n.tr("cadeditor.message.playerprofiles.703a58c797", e.getMessage()));
        }
        result.add("summary", summary(player, name));
        return result;
    }

    /**
     * Fails with player_online when the player is connected, and otherwise reads the stored data
     * and passes it to loaded. For the singleplayer host, the UUID recorded in the world data is
     * used for the read when it is present.
     */
    public static <T> T offline(MinecraftServer server, UUID uuid, Function<ServerPlayer, T> projection) {
        if (server.getPlayerList().getPlayer(uuid) != null) {
            PlayerExtendedEditor.fail("player_online", EditorI18n.tr("cadeditor.message.offlineplayeredit.3e733344c4"));
        }
        UUID stored = owner(server, uuid) && server.getWorldData().getSinglePlayerUUID() != null
                ? server.getWorldData().getSinglePlayerUUID()
                : uuid;
        return loaded(server, OfflinePlayerEdit.readData(server, stored), projection);
    }

    /**
     * Builds a temporary ServerPlayer from a copy of data, applies projection, and in every case
     * then releases the player and stops its advancement listeners. It must run on the server
     * thread and fails with invalid_request anywhere else.
     */
    public static <T> T loaded(MinecraftServer server, CompoundTag data, Function<ServerPlayer, T> projection) {
        if (!server.isSameThread()) {
            PlayerExtendedEditor.fail("invalid_request", EditorI18n.tr("cadeditor.message.playerprofiles.e7712fda4f"));
        }
        ProblemReporter.Collector problems = new ProblemReporter.Collector();
        // The tag is copied so loading cannot change the caller's CompoundTag, and problems
        // gathers decode issues that do not throw.
        ValueInput input = TagValueInput.create(problems, server.registryAccess(), data.copy());
        // A missing or unreadable Dimension falls back to the overworld, and a dimension the
        // server does not have fails with unknown_dimension.
        ResourceKey<Level> dimension = input.read("Dimension", ResourceKey.codec(Registries.DIMENSION))
                .orElse(Level.OVERWORLD);
        ServerLevel level = server.getLevel(dimension);
        if (level == null) {
            PlayerExtendedEditor.fail("unknown_dimension", EditorI18n.tr("cadeditor.message.playerprofiles.c7d26db8ca", dimension.identifier()));
        }
        PlayerList list = server.getPlayerList();
        UUID temporary;
        Path unused;
        // Pick a throwaway identity whose player and data path are both free
        do {
            temporary = UUID.randomUUID();
            unused = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(".cadeditor-read-" + temporary);
        } while (list.getPlayer(temporary) != null || java.nio.file.Files.exists(unused, LinkOption.NOFOLLOW_LINKS));
        // The advancement and stats objects are pointed at the unused path, which the loop above
        // found to be absent when it was checked.
        PlayerAdvancements advancements = new PlayerAdvancements(server.getFixerUpper(), list, emptyAdvancements(), unused, null);
        Platform platform = Platform.get();
        // Declared outside the inner try so that the finally block can still release the player
        // when load or the problem check fails.
        var player = (ServerPlayer) null;
        try {
            try {
                player = platform.detachedPlayer(server, level,
                        new GameProfile(temporary, "ArchiveReader"),
                        new ServerStatsCounter(server, unused), advancements);
                player.load(input);
                // Decode problems that did not throw are still treated as fatal, so a partly read
                // player is never passed to the projection.
                if (!problems.isEmpty()) {
                    PlayerExtendedEditor.fail("invalid_nbt", EditorI18n.tr("cadeditor.message.playerprofiles.3cf8eebaa2", problems.getReport()));
                }
            } catch (EditorSessions.Failure e) {
                throw e;
            } catch (RuntimeException e) {
                throw new EditorSessions.Failure("invalid_nbt", EditorI18n.tr("cadeditor.message.offlineplayeredit.16c36a9f94", e.getMessage()));
            }
            // The projection runs outside the wrapping catch, so its exceptions propagate as
            // thrown.
            return projection.apply(player);
        } finally {
            if (player != null) {
                platform.releaseDetachedPlayer(player);
            }
            // Runs even when detachedPlayer threw, because advancements already exists by then.
            advancements.stopListening();
        }
    }
}
