/*
 * Represents one editable thing in a loaded level: a block position (with or without a block
 * entity), a non-player entity, or an online player. resolve turns a client JSON slot into a
 * target after checking the player, dimension, loading, reach and area, and canonicalSlot writes a
 * slot that resolve can read back. save and sessionData export the current data, and snapshot and
 * preview turn it into JSON views for the client. prepare checks edited NBT by loading it into a
 * detached copy and saving that copy again, and write applies the prepared tag to the live world.
 * Copies made by preview and draft carry a preview block state or stored data that take precedence
 * over the live world in blockState() and save().
 */
package dev.pellano.editor.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import dev.pellano.editor.EditorI18n;
import dev.pellano.editor.EditorPolicy;
import dev.pellano.editor.EditorSessions;
import dev.pellano.editor.StackCodec;
import dev.pellano.editor.StackComparison;
import dev.pellano.editor.registry.SpawnerData;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.entity.CommandBlockEntity;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.entity.TrialSpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.Vec3;

/**
 * Instances come only from forBlock, resolve and the detached copies built internally, because
 * both constructors are private. A non-null blockPos marks a block target, and block may still be
 * null for a plain block; entity targets always have a null blockPos.
 */
public final class WorldTarget {
    public final Level level;
    public final BlockPos blockPos;
    /**
     * Takes precedence over the world block state in blockState(); only the copies built by
     * preview and draft set it.
     */
    private BlockState previewState;
    /**
     * When non-null, save() returns a copy of this instead of reading the entity; only draft sets
     * it, for entity copies.
     */
    private CompoundTag draftData;
    /**
     * Set by resolve only when an out-of-reach non-player entity was accepted because its box,
     * moved to this position, is within reach; withSessionReturn writes it into the plan's Pos.
     */
    private Vec3 returnPosition;
    /**
     * Not final because write replaces it with the block entity actually present after changing
     * the block state.
     */
    public BlockEntity block;
    public final Entity entity;
    /**
     * The other half of a double chest, or null; it is package-visible so DoubleChestEdit can link
     * the halves after construction.
     */
    WorldTarget partner;
    /**
     * Takes the position from the block entity, so passing no block entity yields an entity target
     * with a null blockPos.
     */
    private WorldTarget(Level level, BlockEntity block, Entity entity) {
        this(level, block, entity, block == null ? null : block.getBlockPos());
    }
    /**
     * The explicit position lets a block target exist without a block entity, as resolve, preview
     * and draft need for plain blocks.
     */
    private WorldTarget(Level level, BlockEntity block, Entity entity, BlockPos blockPos) {
        this.level = level;
        this.block = block;
        this.entity = entity;
        this.blockPos = blockPos;
    }

    /** Preview state if one is set, otherwise the current world block state; null for entity targets. */
    public BlockState blockState() { return blockPos == null ? null : previewState != null ? previewState : level.getBlockState(blockPos); }
    /** Session data for this target alone, without the double-chest partner. */
    public CompoundTag singleSessionData() { return entity != null ? EntitySessionData.pack(save(), entity) : BlockSessionData.pack(save(), blockState()); }
    /**
     * Nests the partner half's own data and the chest topology under cad_chest_ keys, so one
     * session carries both halves of a double chest.
     */
    public CompoundTag sessionData() {
        CompoundTag own = singleSessionData();
        if (partner != null) {
            own.put("cad_chest_partner", partner.singleSessionData());
            own.put("cad_chest_topology", DoubleChestEdit.topology(this));
        }
        return own;
    }
    /**
     * Builds a block target without any of the player checks that resolve performs, then lets
     * DoubleChestEdit attach the partner half.
     */
    public static WorldTarget forBlock(Level level, BlockEntity block) {
        WorldTarget target = new WorldTarget(level, block, null);
        DoubleChestEdit.connect(target);
        return target;
    }
    /**
     * The half is never passed to DoubleChestEdit.connect, so it has no partner of its own and its
     * session data stays single.
     */
    WorldTarget half(BlockEntity partnerBlock) { return new WorldTarget(level, partnerBlock, null); }
    /**
     * Without a return position, an entity out of reach is rejected rather than checked at another
     * position.
     */
    public static WorldTarget resolve(ServerPlayer player, JsonObject slot) {
        return resolve(player, slot, null);
    }
    /**
     * Checks run in a fixed order: actor state, dimension, then kind-specific lookup, loading and
     * reach, then area rules at the target position, and finally reach and area for a double-chest
     * partner. The block entity is read only after the chunk is known to be loaded.
     */
    public static WorldTarget resolve(ServerPlayer player, JsonObject slot, Vec3 returnPosition) {
        ServerLevel level = player.level();
        boolean gameMaster = EditorPolicy.gameMaster(player);
        // Dead players are always refused; spectators are refused unless they are game masters.
        if (!player.isAlive() || (player.isSpectator() && !gameMaster)) EditorSessions.fail("not_allowed", EditorI18n.tr("cadeditor.message.worldtarget.6b9da09b1d"));
        // The slot's dimension string must equal the actor's current level, so a target can only
        // be opened in the level the player stands in.
        if (!StackCodec.string(slot, "dim").equals(level.dimension().identifier().toString())) EditorSessions.fail("target_unavailable", EditorI18n.tr("cadeditor.message.worldtarget.26f1c7f5d2"));
        String kind = StackCodec.string(slot, "kind");
        BlockEntity blockEntity = null; Entity en = null; BlockPos pos;
        Vec3 resolvedReturnPosition = null;
        if (kind.equals("block")) {
            // x and z are bounded to ±30,000,000, and y to the level's own minimum and maximum
            // height.
            pos = new BlockPos(StackCodec.integer(slot, "x", -30_000_000, 30_000_000), StackCodec.integer(slot, "y", level.getMinY(), level.getMaxY()), StackCodec.integer(slot, "z", -30_000_000, 30_000_000));
            WorldAccess.loaded(WorldAccess.isLoaded(level, pos));
            WorldAccess.reach(player.isWithinBlockInteractionRange(pos, 0.0));
            blockEntity = level.getBlockEntity(pos);
            // Air, or a block entity already removed, counts as unavailable; a solid block with no
            // block entity passes and gives a target with a null block.
            if (level.getBlockState(pos).isAir() || blockEntity != null && blockEntity.isRemoved()) EditorSessions.fail("target_unavailable", EditorI18n.tr("cadeditor.message.worldtarget.40d3a9c748"));
            // Blocks implementing GameMasterBlock are checked against the block state, so they are
            // refused even when they have no block entity.
            if (level.getBlockState(pos).getBlock() instanceof GameMasterBlock && !EditorPolicy.gameMaster(player)) EditorSessions.fail("not_allowed", EditorI18n.tr("cadeditor.message.worldtarget.9834ff68d9"));
        } else if (kind.equals("entity")) {
            // Lookup order: a "player" key defers to the branch below; otherwise "uuid" searches
            // every dimension, and only without it is the numeric "id" used, bounded to
            // 0..Integer.MAX_VALUE.
            en = slot.has("player") ? null : slot.has("uuid") ? level.getEntityInAnyDimension(UUID.fromString(StackCodec.string(slot, "uuid"))) : level.getEntity(StackCodec.integer(slot, "id", 0, Integer.MAX_VALUE));
            if (slot.has("player")) {
                EditorPolicy.current().requirePlayerEdit(player);
                String selector = StackCodec.string(slot, "player");
                // "self" means the actor, "name" looks the player up by name, and any other
                // selector uses "uuid" when present or ends with null. Example: the "online" value
                // written by canonicalSlot falls through to the uuid lookup.
                en = selector.equals("self") ? player : selector.equals("name") ? level.getServer().getPlayerList().getPlayerByName(StackCodec.string(slot, "name")) : slot.has("uuid") ? level.getServer().getPlayerList().getPlayer(UUID.fromString(StackCodec.string(slot, "uuid"))) : null;
                PlayerWorldEdit.requireOnline(en instanceof ServerPlayer);
            }
            // A Player that is not a ServerPlayer cannot be edited through this class.
            if (en instanceof Player && !(en instanceof ServerPlayer)) EditorSessions.fail("player_target", EditorI18n.tr("cadeditor.message.worldtarget.3a00e7cac4"));
            // This also covers players found through the plain uuid path without a "player" key:
            // they need player-edit permission and must be the same instance the player list
            // holds.
            if (en instanceof ServerPlayer) { EditorPolicy.current().requirePlayerEdit(player); PlayerWorldEdit.requireOnline(level.getServer().getPlayerList().getPlayer(en.getUUID()) == en); }
            // The level check also rejects entities that the cross-dimension uuid lookup found in
            // another level.
            if (en == null || en.level() != level || en.isRemoved()) EditorSessions.fail("target_unavailable", EditorI18n.tr("cadeditor.message.worldtarget.25e6712a59"));
            boolean inReach = en == player || WorldAccess.canReachEntity(player, en);
            // Fallback reach: the entity's bounding box is shifted by returnPosition minus its
            // position and tested there. Example: entity at (100, 64, 100), return (10, 64, 10),
            // so the box moves by (-90, 0, -90). Then the return position must be loaded and pass
            // the same area rules. Players never use it.
            if (!inReach && returnPosition != null && !(en instanceof Player)) {
                WorldAccess.reach(player.isWithinEntityInteractionRange(en.getBoundingBox().move(returnPosition.subtract(en.position())), 0.0));
                BlockPos origin = BlockPos.containing(returnPosition);
                WorldAccess.loaded(WorldAccess.isLoaded(level, origin));
                WorldAccess.area(level.getWorldBorder().isWithinBounds(origin) && player.mayInteract(level, origin) && level.mayInteract(player, origin) && (gameMaster || player.mayBuild()));
                resolvedReturnPosition = returnPosition;
            } else {
                WorldAccess.reach(inReach);
            }
            // Entity types whose NBT only operators may set also need game-master status here.
            if (en.getType().onlyOpCanSetNbt() && !EditorPolicy.gameMaster(player)) EditorSessions.fail("not_allowed", EditorI18n.tr("cadeditor.message.worldtarget.0b51b5a295"));
            // For entities, pos becomes the entity's block position so the shared loading and area
            // checks below apply to where it stands.
            pos = en.blockPosition();
            WorldAccess.loaded(WorldAccess.isLoaded(level, pos));
        } else throw new EditorSessions.Failure("slot_invalid", EditorI18n.tr("cadeditor.message.worldtarget.97568477dc"));
        // Both kinds must be inside the world border, pass both interaction checks, and allow
        // building unless the actor is a game master.
        WorldAccess.area(level.getWorldBorder().isWithinBounds(pos) && player.mayInteract(level, pos) && level.mayInteract(player, pos) && (gameMaster || player.mayBuild()));
        WorldTarget target = new WorldTarget(level, blockEntity, en, kind.equals("block") ? pos : null);
        target.returnPosition = resolvedReturnPosition;
        DoubleChestEdit.connect(target);
        /* Opening a double-chest half also checks reach and area for the other half. */
        if (target.partner != null) {
            // The partner was built from a block entity, so its blockPos is always set.
            BlockPos partnerPos = target.partner.blockPos;
            WorldAccess.reach(player.isWithinBlockInteractionRange(partnerPos, 0.0));
            WorldAccess.area(level.getWorldBorder().isWithinBounds(partnerPos) && player.mayInteract(level, partnerPos) && level.mayInteract(player, partnerPos) && (gameMaster || player.mayBuild()));
        }
        return target;
    }
    /**
     * Without a return position the plan is returned unchanged; otherwise its NBT is copied and
     * Pos is replaced so the written entity lands at the returned position.
     */
    public WorldMergePlan withSessionReturn(WorldMergePlan plan) {
        if (returnPosition == null) return plan;
        CompoundTag nbt = plan.nbt().copy();
        nbt.put("Pos", Vec3.CODEC.encodeStart(NbtOps.INSTANCE, returnPosition).getOrThrow());
        return new WorldMergePlan(nbt, plan.blockState(), plan.partnerNbt());
    }
    public Vec3 returnPosition() { return returnPosition; }
    /**
     * Data comes from the first available source: draft data, the block entity, the player, the
     * entity, and finally a synthetic tag for a plain block. Example: stone at (1, 2, 3) gives
     * {id:"minecraft:stone", x:1, y:2, z:3}.
     */
    public CompoundTag save() {
        if (draftData != null) return draftData.copy();
        if (block != null) return block.saveWithFullMetadata(level.registryAccess());
        if (entity instanceof ServerPlayer player) return PlayerWorldEdit.save(player);
        if (entity != null) return saveEntity(entity, level.registryAccess());
        CompoundTag raw = new CompoundTag();
        raw.putString("id", BuiltInRegistries.BLOCK.getKey(blockState().getBlock()).toString());
        raw.putInt("x", blockPos.getX()); raw.putInt("y", blockPos.getY()); raw.putInt("z", blockPos.getZ()); return raw;
    }
    /**
     * The id is added after saveWithoutId because the detached save omits it; villager offers are
     * added only for villagers in a server level, and any problem reported while saving fails the
     * whole call.
     */
    public static CompoundTag saveEntity(Entity entity, HolderLookup.Provider access) {
        ProblemReporter.Collector problems = new ProblemReporter.Collector(); TagValueOutput out = TagValueOutput.createWithContext(problems, access); entity.saveWithoutId(out); CompoundTag nbt = out.buildResult(); nbt.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
        if (entity instanceof AbstractVillager villager && entity.level() instanceof ServerLevel) nbt.put("Offers", MerchantOffers.CODEC.encodeStart(access.createSerializationContext(NbtOps.INSTANCE), villager.getOffers()).getOrThrow());
        requireClean(problems); return nbt;
    }
    /**
     * Block slots carry coordinates; entity slots carry both uuid and id, and resolve prefers the
     * uuid. Online players get "player":"online", which resolve routes to a uuid lookup. The token
     * is random, so two slots for the same target always differ.
     */
    public JsonObject canonicalSlot() {
        JsonObject slot = new JsonObject(); slot.addProperty("kind", blockPos != null ? "block" : "entity"); slot.addProperty("dim", level.dimension().identifier().toString());
        if (blockPos != null) { BlockPos pos = blockPos; slot.addProperty("x", pos.getX()); slot.addProperty("y", pos.getY()); slot.addProperty("z", pos.getZ()); }
        else { slot.addProperty("uuid", entity.getStringUUID()); slot.addProperty("id", entity.getId()); }
        if (entity instanceof ServerPlayer) slot.addProperty("player", "online");
        slot.addProperty("token", UUID.randomUUID().toString()); return slot;
    }
    public JsonObject snapshot(JsonObject slot, boolean canUndo) { return snapshot(slot, canUndo, sessionData()); }
    /**
     * NBT is taken out of the given session data according to the kind, and its "id" must be
     * present or orElseThrow fails. The JSON then gains kind-specific parts: block state and
     * views, equipment, a displayed item, player views, or entity views with schemas.
     */
    public JsonObject snapshot(JsonObject slot, boolean canUndo, CompoundTag sourceSessionData) {
        CompoundTag nbt = entity == null ? BlockSessionData.data(sourceSessionData) : EntitySessionData.data(sourceSessionData);
        JsonObject out = new JsonObject(); out.add("slot", slot.deepCopy()); out.addProperty("kind", blockPos != null ? "block" : "entity");
        out.addProperty("type", nbt.getString("id").orElseThrow()); out.addProperty("snbt", nbt.toString()); out.addProperty("revision", WorldNbt.revision(sourceSessionData)); out.addProperty("canUndo", canUndo);
        out.add("nbt", NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, nbt));
        // Block views are added only when a block entity exists, and the double-chest view only
        // when a partner is linked; the state schema is always sent.
        if (blockPos != null) { out.addProperty("block", BuiltInRegistries.BLOCK.getKey(blockState().getBlock()).toString()); out.add("block_state", BlockStateEdit.values(blockState())); out.add("block_state_schema", BlockStateEdit.schema(blockState())); out.addProperty("has_block_entity", block != null); if (block instanceof CommandBlockEntity) out.add("block_type_schema", BlockStateEdit.commandTypes()); if (block != null) addViews(out, block, level.registryAccess(), nbt); if (partner != null) DoubleChestEdit.addView(out, this, sourceSessionData); }
        else if (entity instanceof LivingEntity living) { JsonArray equipment = new JsonArray(); for (EquipmentSlot equipmentSlot : EquipmentSlot.values()) { JsonObject row = new JsonObject(); row.addProperty("slot", equipmentSlot.getSerializedName()); row.add("stack", stack(living.getItemBySlot(equipmentSlot), level.registryAccess())); equipment.add(row); } out.add("equipment", equipment); }
        if (entity instanceof ItemFrame frame) out.add("displayed_item", stack(frame.getItem(), level.registryAccess()));
        // Each schema is attached only to a view of the same key that is a JSON object; schemas
        // with no matching view are dropped.
        if (entity instanceof ServerPlayer player) addPlayerView(out, player, nbt, slot); else if (entity != null) { JsonObject views = EntityWorldEdit.views(entity, nbt, level.registryAccess()); JsonObject schemas = EntityWorldSchema.describe(entity, level.registryAccess()); for (Map.Entry<String, JsonElement> view : schemas.entrySet()) if (views.has(view.getKey()) && views.get(view.getKey()).isJsonObject()) views.getAsJsonObject(view.getKey()).add("schema", view.getValue()); out.add("views", views); }
        return out;
    }
    /**
     * Uses the current block state, or the preview state when this target is itself a copy.
     */
    public JsonObject preview(CompoundTag nbt, JsonObject slot, boolean canUndo) { return preview(nbt, slot, canUndo, blockState()); }
    public JsonObject preview(CompoundTag nbt, JsonObject slot, boolean canUndo, BlockState state) {
        // The NBT is loaded into a detached block entity through copyBlock, so its checks apply
        // and the world is untouched. The copy has no partner, so a preview never includes the
        // double-chest view.
        if (blockPos != null) { WorldTarget copy = new WorldTarget(level, block == null ? null : copyBlock(block, nbt, level.registryAccess()), null, blockPos); copy.previewState = state; if (copy.block != null) copy.block.setBlockState(state); return copy.snapshot(slot, canUndo); }
        // Player previews are based on the live player, and addPlayerView then overwrites the
        // views, snbt and nbt with the proposed data.
        if (entity instanceof ServerPlayer player) { JsonObject out = snapshot(slot, canUndo); addPlayerView(out, player, nbt, slot); return out; }
        // A fresh entity of the same type is loaded from the NBT only to be described; it is never
        // added to the level here.
        Entity copy = entity.getType().create(level, EntitySpawnReason.COMMAND); if (copy == null) EditorSessions.fail("unsupported_target", EditorI18n.tr("cadeditor.message.worldtarget.52da849378"));
        ProblemReporter.Collector problems = new ProblemReporter.Collector(); copy.load(TagValueInput.create(problems, level.registryAccess(), nbt)); requireClean(problems);
        return new WorldTarget(level, null, copy).snapshot(slot, canUndo);
    }
    /** Players who are not game masters may not change sign text to text with click commands. */
    public void checkCommandPrivileges(ServerPlayer actor, CompoundTag proposed) {
        // Only the two sign text compounds are compared, so edits to other fields never reach the
        // click-command test.
        if (!(block instanceof SignBlockEntity) || EditorPolicy.gameMaster(actor)) return;
        CompoundTag current = save();
        if (Objects.equals(current.get("front_text"), proposed.get("front_text")) && Objects.equals(current.get("back_text"), proposed.get("back_text"))) return;
        // Loading the proposed data into a detached sign lets the sign's own text objects decide
        // which click commands exist for this actor.
        SignBlockEntity candidate = (SignBlockEntity) copyBlock(block, proposed, level.registryAccess());
        if (candidate.getFrontText().hasAnyClickCommands(actor) || candidate.getBackText().hasAnyClickCommands(actor)) EditorSessions.fail("not_allowed", EditorI18n.tr("cadeditor.message.worldtarget.59960e2429"));
    }
    /**
     * Builds components as JSON and SNBT, then container contents, raw helper fields, and
     * block-specific views. When a loot table is still set, slots stay empty and unresolved_loot
     * is true, because the contents are not generated yet.
     */
    public static void addViews(JsonObject out, BlockEntity block, RegistryAccess access, CompoundTag nbt) {
        JsonObject comps = new JsonObject(); JsonObject typed = new JsonObject(); for (TypedDataComponent<?> component : block.collectComponents()) addComponent(comps, typed, component, access); out.add("comps", comps); out.add("component_snbt", typed);
        Inventory inventory = inventory(block); if (inventory != null) { JsonObject container = new JsonObject(); container.addProperty("size", inventory.size()); container.addProperty("kind", BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(block.getType()).toString()); JsonArray slots = new JsonArray(); boolean loot = block instanceof RandomizableContainerBlockEntity randomized && randomized.getLootTable() != null; container.addProperty("unresolved_loot", loot); if (!loot) for (int i = 0; i < inventory.size(); i++) { JsonObject row = new JsonObject(); row.addProperty("slot", i); row.add("stack", stack(inventory.get(i), access)); slots.add(row); } container.add("slots", slots); out.add("container", container); }
        // Both spellings of lock and bees are listed; only keys present in the NBT are copied into
        // the helper.
        JsonObject helper = new JsonObject(); List<String> keys = List.of("LootTable", "LootTableSeed", "lock", "Lock", "front_text", "back_text", "patterns", "bees", "Bees", "Command", "auto", "conditionMet", "powered");
        for (String key : keys) if (nbt.contains(key)) { JsonObject field = new JsonObject(); field.addProperty("snbt", nbt.get(key).toString()); field.add("value", NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, nbt.get(key))); helper.add(key, field); }
        if (block instanceof CommandBlockEntity command) helper.addProperty("command_mode", command.getMode().toString());
        if (block instanceof SpawnerBlockEntity || block instanceof TrialSpawnerBlockEntity) helper.add("spawner_info", SpawnerData.entries(access));
        BlockViews.add(helper, block, access, nbt);
        out.add("views", helper);
    }
    /**
     * Components whose type has no codec are skipped. Only the "minecraft:" prefix is stripped, so
     * "minecraft:custom_name" becomes "custom_name" while other namespaces keep theirs, and the
     * same key is used in both outputs.
     */
    private static <T> void addComponent(JsonObject json, JsonObject snbt, TypedDataComponent<T> component, RegistryAccess access) {
        Codec<T> codec = component.type().codec(); if (codec == null) return; String id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(component.type()).toString();
        if (id.startsWith("minecraft:")) id = id.substring("minecraft:".length());
        json.add(id, codec.encodeStart(access.createSerializationContext(JsonOps.INSTANCE), component.value()).getOrThrow());
        snbt.addProperty(id, codec.encodeStart(access.createSerializationContext(NbtOps.INSTANCE), component.value()).getOrThrow().toString());
    }
    static JsonObject stack(ItemStack stack, RegistryAccess access) {
        // Empty stacks become {"empty": true}, the same form editContainer reads back as an empty
        // slot.
        if (stack.isEmpty()) { JsonObject value = new JsonObject(); value.addProperty("empty", true); return value; }
        return StackCodec.snapshot(stack, access, new JsonObject(), "");
    }

    /**
     * A common slot view over the three block entity kinds that inventory can adapt.
     */
    public interface Inventory { int size(); ItemStack get(int index); void set(int index, ItemStack stack); }
    /**
     * Containers are tried first; a lectern is one slot whose index is ignored; a campfire exposes
     * its item list. Any other block entity gives null.
     */
    public static Inventory inventory(BlockEntity block) {
        if (block instanceof Container container) return new Inventory() {
            public int size() { return container.getContainerSize(); } public ItemStack get(int index) { return container.getItem(index); } public void set(int index, ItemStack stack) { container.setItem(index, stack); }
        };
        if (block instanceof LecternBlockEntity lectern) return new Inventory() { public int size() { return 1; } public ItemStack get(int index) { return lectern.getBook(); } public void set(int index, ItemStack stack) { lectern.setBook(stack); } };
        if (block instanceof CampfireBlockEntity campfire) return new Inventory() { public int size() { return campfire.getItems().size(); } public ItemStack get(int index) { return campfire.getItems().get(index); } public void set(int index, ItemStack stack) { campfire.getItems().set(index, stack); } };
        return null;
    }
    /**
     * The NBT is checked against the source's saved data, spawner data is validated, and a new
     * block entity of the same type, position and state is loaded from it. The copy is never
     * attached to the level here, and any load problem fails the call.
     */
    public static BlockEntity copyBlock(BlockEntity source, CompoundTag nbt, RegistryAccess access) {
        WorldNbt.protect(source.saveWithFullMetadata(access), nbt, false);
        if (source instanceof SpawnerBlockEntity) SpawnerData.validateClassic(nbt, access);
        if (source instanceof TrialSpawnerBlockEntity) SpawnerData.validateTrial(nbt, access);
        BlockEntity copy = source.getType().create(source.getBlockPos(), source.getBlockState()); if (copy == null) throw new EditorSessions.Failure("unsupported_target", EditorI18n.tr("cadeditor.message.worldtarget.284aa94c31"));
        ProblemReporter.Collector problems = new ProblemReporter.Collector(); copy.loadWithComponents(TagValueInput.create(problems, access, nbt)); requireClean(problems); return copy;
    }
    /**
     * Players are handed to PlayerWorldEdit. For others, the data from save() is the base the
     * edited tag is checked against. Block entities get container edits and inventory checks on a
     * copy. Plain blocks must be unchanged, and entities are normalised by loading into a copy and
     * saving again.
     */
    public CompoundTag prepare(CompoundTag edited, JsonObject request) {
        if (entity instanceof ServerPlayer player) return PlayerWorldEdit.prepare(player, edited, request);
        CompoundTag trusted = save();
        WorldNbt.protect(trusted, edited, entity != null);
        // Offers cannot change while the villager is trading.
        if (entity instanceof AbstractVillager villager && villager.isTrading() && !Objects.equals(trusted.get("Offers"), edited.get("Offers"))) EditorSessions.fail("not_allowed", EditorI18n.tr("cadeditor.message.worldtarget.d578830892"));
        if (block != null) {
            BlockViews.requireUnwaxed(block, trusted, edited);
            BlockEntity copy = copyBlock(block, edited, level.registryAccess());
            // Container edits are applied to the copy after loading, so they win over slots in the
            // edited NBT; editContainer then requires all other slots to match the live block.
            if (request.has("container")) editContainer(copy, request.getAsJsonObject("container"));
            validateInventory(copy); return copy.saveWithFullMetadata(level.registryAccess());
        }
        if (entity == null) {
            // A block without a block entity has nothing to edit here, so any difference or extra
            // request part is refused.
            if (!trusted.equals(edited) || request.has("container") || request.has("views")) EditorSessions.fail("unsupported_target", EditorI18n.tr("cadeditor.message.worldtarget.bb976e6a7c"));
            return edited.copy();
        }
        if (request.has("entity")) {
            // The generic path skips the copyEntity round trip and hands the edited tag straight
            // to EntityWorldEdit.
            if (StackCodec.object(request, "entity").has("generic")) { WorldAccess.nonPlayer(entity instanceof Player); WorldNbt.protect(trusted, edited, true); return EntityWorldEdit.prepare(entity, edited, StackCodec.object(request, "entity"), level, level.registryAccess()); }
            // Fields that vanish when the copy is saved again fail the check against the edited
            // tag, rather than being dropped silently.
            CompoundTag serial = copyEntity(entity, edited, level, level.registryAccess(), trusted); WorldNbt.requireEditedFieldsRetained(trusted, edited, serial); return EntityWorldEdit.prepare(entity, serial, StackCodec.object(request, "entity"), level, level.registryAccess());
        }
        return copyEntity(entity, edited, level, level.registryAccess(), trusted);
    }
    /** Builds a detached copy of this target loaded from the given data; player targets are returned as they are. */
    public WorldTarget draft(CompoundTag nbt, BlockState state) {
        if (entity instanceof ServerPlayer) return this;
        // Unlike preview, the draft block copy is given the level, since drafts are used beyond a
        // single snapshot.
        if (blockPos != null) { WorldTarget copy = new WorldTarget(level, block == null ? null : copyBlock(block, nbt, level.registryAccess()), null, blockPos); copy.previewState = state; if (copy.block != null) { copy.block.setBlockState(state); copy.block.setLevel(level); } return copy; }
        // The entity copy's data is kept in draftData, so save() returns exactly the given tag
        // instead of the copy saved again.
        Entity copy = entity.getType().create(level, EntitySpawnReason.COMMAND); if (copy == null) EditorSessions.fail("unsupported_target", EditorI18n.tr("cadeditor.message.worldtarget.bc27f1bfe3")); ProblemReporter.Collector problems = new ProblemReporter.Collector(); copy.load(TagValueInput.create(problems, level.registryAccess(), nbt)); requireClean(problems); WorldTarget target = new WorldTarget(level, null, copy); target.draftData = nbt.copy(); return target;
    }
    /**
     * Uses the source's own saved data as the base the edited tag is checked against.
     */
    public static CompoundTag copyEntity(Entity source, CompoundTag nbt, Level level, RegistryAccess access) {
        return copyEntity(source, nbt, level, access, saveEntity(source, access));
    }
    /**
     * Players are refused. The edited tag is checked, loaded into a fresh entity of the same type,
     * and saved again. Entity.load does not rebuild passengers on a lone entity, so the requested
     * Passengers list is carried over as given.
     */
    private static CompoundTag copyEntity(Entity source, CompoundTag nbt, Level level, RegistryAccess access, CompoundTag trusted) {
        WorldAccess.nonPlayer(source instanceof Player); WorldNbt.protect(trusted, nbt, true); Entity copy = source.getType().create(level, EntitySpawnReason.COMMAND); if (copy == null) throw new EditorSessions.Failure("unsupported_target", EditorI18n.tr("cadeditor.message.worldtarget.759f4fedae"));
        ProblemReporter.Collector problems = new ProblemReporter.Collector(); copy.load(TagValueInput.create(problems, access, nbt)); requireClean(problems); CompoundTag prepared = saveEntity(copy, access); if (nbt.contains("Passengers")) prepared.put("Passengers", nbt.get("Passengers").copy()); return prepared;
    }
    /**
     * Container edits are refused while a loot table is unresolved. Each row names one slot, and
     * repeats are refused. Afterwards every slot not named must still match the live block.
     * Example: a 27-slot chest with rows for slots 0 and 5 leaves 25 slots that must equal the
     * live ones.
     */
    private void editContainer(BlockEntity copy, JsonObject containers) {
        if (block instanceof RandomizableContainerBlockEntity loot && loot.getLootTable() != null) EditorSessions.fail("unsupported_target", EditorI18n.tr("cadeditor.message.worldtarget.b8232ad38e")); Inventory target = inventory(copy); Inventory source = inventory(block); if (target == null || source == null) EditorSessions.fail("unsupported_target", EditorI18n.tr("cadeditor.message.worldtarget.c8c3455807"));
        // The slot index is bounded to 0..size-1, and the live stack at that index is passed to
        // StackCodec.decode. Non-empty stacks must be placeable in the live container and within
        // its stack limit.
        HashSet<Integer> changed = new HashSet<>(); for (JsonElement value : containers.getAsJsonArray("slots")) { JsonObject row = value.getAsJsonObject(); int index = StackCodec.integer(row, "slot", 0, target.size() - 1); if (!changed.add(index)) EditorSessions.fail("invalid_request", EditorI18n.tr("cadeditor.message.doublechestedit.44aec1f72a")); JsonObject spec = StackCodec.object(row, "stack"); ItemStack stack = spec.has("empty") && spec.get("empty").getAsBoolean() ? ItemStack.EMPTY : StackCodec.decode(spec, level.registryAccess(), source.get(index)); if (block instanceof Container container && (!stack.isEmpty() && (!canReplaceContainerItem(container, index, stack) || stack.getCount() > container.getMaxStackSize(stack)))) EditorSessions.fail("slot_invalid", EditorI18n.tr("cadeditor.message.worldtarget.346e19830a"));
            if (copy instanceof JukeboxBlockEntity) { /* A jukebox record is set through its saved data, which also resets the song tick counter. */ CompoundTag next = copy.saveWithFullMetadata(level.registryAccess()); if (stack.isEmpty()) next.remove("RecordItem"); else next.put("RecordItem", ItemStack.CODEC.encodeStart(level.registryAccess().createSerializationContext(NbtOps.INSTANCE), stack).getOrThrow()); next.remove("ticks_since_song_started"); ProblemReporter.Collector problems = new ProblemReporter.Collector(); copy.loadWithComponents(TagValueInput.create(problems, level.registryAccess(), next)); requireClean(problems); } else target.set(index, stack);
        }
        // Compared with the live block, this catches NBT edits to slots that the container request
        // did not name.
        for (int i = 0; i < target.size(); i++) if (!changed.contains(i) && !StackComparison.matches(source.get(i), target.get(i), level.registryAccess())) EditorSessions.fail("invalid_nbt", EditorI18n.tr("cadeditor.message.worldtarget.787d787772"));
    }
    /**
     * Jukeboxes are tested with a fresh instance because the live one may already hold a record;
     * other containers use their own placement rule.
     */
    private static boolean canReplaceContainerItem(Container container, int index, ItemStack stack) {
        if (container instanceof JukeboxBlockEntity jukebox) {
            /* Placement is checked against a fresh, empty jukebox so the current record does not block it. */
            BlockEntity menuPolicy = jukebox.getType().create(jukebox.getBlockPos(), jukebox.getBlockState());
            if (!(menuPolicy instanceof Container)) EditorSessions.fail("unsupported_target", EditorI18n.tr("cadeditor.message.worldtarget.6fc3f6209a"));
            return ((Container) menuPolicy).canPlaceItem(index, stack);
        }
        return container.canPlaceItem(index, stack);
    }
    /**
     * Only slots that differ from the live block and are non-empty are checked: item stack limit,
     * strict validation, container placement and limit. Lecterns need a single lectern book, and
     * campfires a single item with a campfire recipe.
     */
    private void validateInventory(BlockEntity copy) {
        Inventory before = inventory(block), after = inventory(copy); if (before == null || after == null) return; for (int i = 0; i < after.size(); i++) { ItemStack value = after.get(i); if (StackComparison.matches(before.get(i), value, level.registryAccess()) || value.isEmpty()) continue; if (value.getCount() > value.getMaxStackSize()) EditorSessions.fail("slot_invalid", EditorI18n.tr("cadeditor.message.worldtarget.b6c73e5acb")); ItemStack.validateStrict(value).getOrThrow(); if (block instanceof Container container && (!canReplaceContainerItem(container, i, value) || value.getCount() > container.getMaxStackSize(value))) EditorSessions.fail("slot_invalid", EditorI18n.tr("cadeditor.message.worldtarget.5b62b1a0cc")); if (copy instanceof LecternBlockEntity && (!value.is(ItemTags.LECTERN_BOOKS) || value.getCount() != 1)) EditorSessions.fail("slot_invalid", EditorI18n.tr("cadeditor.message.worldtarget.3e1c4d473a")); if (copy instanceof CampfireBlockEntity && (value.getCount() != 1 || ((ServerLevel) level).recipeAccess().getRecipeFor(RecipeType.CAMPFIRE_COOKING, new SingleRecipeInput(value), level).isEmpty())) EditorSessions.fail("slot_invalid", EditorI18n.tr("cadeditor.message.worldtarget.0a05a863cf")); }
    }
    /**
     * Uses the current or preview block state and notifies neighbours.
     */
    public void write(CompoundTag prepared) { write(prepared, blockState(), true); }
    /**
     * Players are handed to PlayerWorldEdit. For blocks, a changed state is set first, then the
     * block entity now at the position is fetched or created and must keep the same type. After
     * that the prepared data is loaded.
     */
    public void write(CompoundTag prepared, BlockState state, boolean notify) {
        if (entity instanceof ServerPlayer player) { PlayerWorldEdit.write(player, prepared); return; }
        if (blockPos != null && !state.equals(level.getBlockState(blockPos))) {
            if (!level.setBlock(blockPos, state, BlockStateEdit.flags(notify))) EditorSessions.fail("invalid_block_state", EditorI18n.tr("cadeditor.message.worldtarget.02435d889a")); BlockStateEdit.requireApplied(state, level.getBlockState(blockPos));
            if (block != null) { BlockEntity actual = level.getBlockEntity(blockPos); if (actual == null) { actual = block.getType().create(blockPos, state); if (actual == null) EditorSessions.fail("unsupported_target", EditorI18n.tr("cadeditor.message.worldtarget.73450ed4d2")); level.setBlockEntity(actual); } if (actual.getType() != block.getType()) EditorSessions.fail("target_changed", EditorI18n.tr("cadeditor.message.worldtarget.3733ee600d")); block = actual; }
        }
        // A plain block has no data beyond its state, so it stops after the state change.
        if (entity == null && block == null) return; ProblemReporter.Collector problems = new ProblemReporter.Collector(); ValueInput input = TagValueInput.create(problems, level.registryAccess(), prepared);
        if (block != null) {
            block.loadWithComponents(input);
            requireClean(problems);
            // With notify, setChanged marks the block entity changed; without it, only the level
            // is told the block entity changed. The output-signal update below also happens only
            // with notify.
            if (notify) block.setChanged();
            else level.blockEntityChanged(block.getBlockPos());
            level.sendBlockUpdated(block.getBlockPos(), block.getBlockState(), block.getBlockState(), BlockStateEdit.flags(notify));
            if (notify) level.updateNeighbourForOutputSignal(block.getBlockPos(), block.getBlockState().getBlock());
        }
        else { entity.load(input); requireClean(problems); }
    }
    /** Adds player metadata and the player view, replacing the snapshot's views, snbt and nbt. */
    private static void addPlayerView(JsonObject out, ServerPlayer player, CompoundTag nbt, JsonObject slot) {
        // The self flag is read from the slot's optional "self" key and is false when it is
        // absent.
        JsonObject descriptor = new JsonObject(); descriptor.addProperty("self", slot.has("self") && slot.get("self").getAsBoolean()); descriptor.addProperty("name", player.getPlainTextName()); descriptor.addProperty("uuid", player.getStringUUID()); out.add("player", descriptor);
        JsonObject existing = PlayerWorldEdit.data(nbt); existing.add("schema", PlayerWorldEdit.schema(player)); JsonObject views = new JsonObject(); views.add("player", existing); out.add("views", views);
        out.addProperty("snbt", nbt.toString()); out.add("nbt", NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, nbt));
    }
    /**
     * Any problem collected while loading or saving fails with invalid_nbt, and the collector's
     * report is passed into the message.
     */
    private static void requireClean(ProblemReporter.Collector problems) { if (!problems.isEmpty()) EditorSessions.fail("invalid_nbt", EditorI18n.tr("cadeditor.message.worldtarget.3bc8f60d8f", problems.getReport())); }
}
