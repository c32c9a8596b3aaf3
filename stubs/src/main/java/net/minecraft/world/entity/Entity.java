// Stand-in for Minecraft's class net.minecraft.world.entity.Entity, written for this project.
package net.minecraft.world.entity;

import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Nameable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Something in a world with a UUID. No physics or ticking. Keeps its save data as NBT: the common
 * fields below, each subclass's own fields (readData/writeData), and every other key it was loaded
 * with, so unknown data survives a load and save. Open for subclasses.
 */
public abstract class Entity implements Nameable {
    private static int nextId = 1;
    private final EntityType<?> type;
    private final int id = nextId++;
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private boolean removed;
    private double x, y, z;
    private double motionX, motionY, motionZ;
    private float yRot, xRot;
    private Component customName;
    private boolean customNameVisible, silent, noGravity, invulnerable, glowing;
    private final Set<String> tags = new LinkedHashSet<>();
    private int fire = -1;
    private int air = 300;
    private Pose pose = Pose.STANDING;
    private EntityDimensions dimensions;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private CompoundTag extra = new CompoundTag();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
    }

    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }

    /** The custom name, else the type's registered path ("zombie"), or "entity" for an unregistered type. */
    @Override
    public Component getName() {
        if (customName != null) return customName;
        var key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // For a registered type this gives a plain literal of the path, such as zombie, where
        // Minecraft gives the type's translatable description.
        return Component.literal(key == null ? "entity" : key.getPath());
    }

    /**
     * Just the name here; Minecraft also applies the team's formatting and a hover event that
     * shows the entity.
     */
    public Component getDisplayName() { return getName(); }
    public String getScoreboardName() { return getStringUUID(); }
    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    /**
     * Only sets the flag: the entity stays in its vehicle and keeps its riders, whereas
     * Minecraft's removal also makes it and its passengers stop riding.
     */
    public void discard() { removed = true; }
    public boolean isSpectator() { return false; }

    // Position and rotation
    public Vec3 position() { return new Vec3(x, y, z); }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public BlockPos blockPosition() { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    /**
     * Moves only this entity, with no check on the level, and riders keep their own positions;
     * Minecraft repositions passengers after a teleport on a server level.
     */
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public Vec3 getDeltaMovement() { return new Vec3(motionX, motionY, motionZ); }
    public void setDeltaMovement(Vec3 motion) { motionX = motion.x; motionY = motion.y; motionZ = motion.z; }

    public AABB getBoundingBox() {
        double w = dimensions.width() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + dimensions.height(), z + w);
    }

    // Flags, names and tags
    @Override
    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { customName = name; }
    @Override
    public boolean hasCustomName() { return customName != null; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean hasGlowingTag() { return glowing; }
    public void setGlowingTag(boolean glowing) { this.glowing = glowing; }
    public Set<String> entityTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }
    public int getRemainingFireTicks() { return fire; }
    public void setRemainingFireTicks(int ticks) { fire = ticks; }
    public int getAirSupply() { return air; }
    public void setAirSupply(int air) { this.air = air; }
    public int getMaxAirSupply() { return 300; }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; }
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public void refreshDimensions() { dimensions = getDimensions(pose); }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }

    // Components: an entity shows its custom name as a component; no other entity components are kept.
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return type == DataComponents.CUSTOM_NAME ? (T) customName : null;
    }

    public <T> void setComponent(DataComponentType<T> type, T value) {
        if (type == DataComponents.CUSTOM_NAME) customName = (Component) value;
    }

    // Riding
    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public boolean isVehicle() { return !passengers.isEmpty(); }

    /**
     * Both flags are ignored and nothing is checked beyond the two refused cases, so a long riding
     * chain or a type that takes no riders is accepted. Minecraft checks whether the vehicle can
     * take the passenger unless force is set.
     */
    public boolean startRiding(Entity target, boolean force, boolean sendEvent) {
        if (target == this || target.vehicle == this) return false;
        stopRiding();
        vehicle = target;
        target.passengers.add(this);
        return true;
    }

    public boolean startRiding(Entity target) { return startRiding(target, false, true); }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void ejectPassengers() {
        for (Entity passenger : List.copyOf(passengers)) passenger.stopRiding();
    }

    /** Inventory-like access by slot number; entities without slots answer SlotAccess.NULL. */
    public SlotAccess getSlot(int slot) { return SlotAccess.NULL; }

    // Save and load
    protected DynamicOps<Tag> nbtOps() {
        return level == null ? NbtOps.INSTANCE : level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
    }

    public void load(ValueInput input) {
        CompoundTag rest = EntityNbt.read(input).copy();
        readData(rest);
        extra = rest;
    }

    public boolean saveWithoutId(ValueOutput output) {
        EntityNbt.write(output, saveWithoutIdTag());
        return true;
    }

    /** The whole save as NBT, without "id". */
    CompoundTag saveWithoutIdTag() {
        CompoundTag tag = extra.copy();
        writeData(tag);
        return tag;
    }

    /** The save including "id", as a passenger is stored. */
    CompoundTag saveWithIdTag() {
        CompoundTag tag = saveWithoutIdTag();
        tag.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
        return tag;
    }

    /** Reads this class's keys from the tag and removes them; what is left is kept as it is. */
    protected void readData(CompoundTag tag) {
        tag.remove("id");
        ListTag pos = take(tag, "Pos");
        if (pos != null && pos.size() == 3) setPos(pos.getDouble(0).orElse(0.0), pos.getDouble(1).orElse(0.0), pos.getDouble(2).orElse(0.0));
        ListTag motion = take(tag, "Motion");
        if (motion != null && motion.size() == 3) { motionX = motion.getDouble(0).orElse(0.0); motionY = motion.getDouble(1).orElse(0.0); motionZ = motion.getDouble(2).orElse(0.0); }
        ListTag rotation = take(tag, "Rotation");
        if (rotation != null && rotation.size() == 2) { yRot = rotation.getFloat(0).orElse(0f); xRot = rotation.getFloat(1).orElse(0f); }
        tag.getIntArray("UUID").filter(a -> a.length == 4).ifPresent(a -> uuid = UUIDUtil.uuidFromIntArray(a));
        tag.remove("UUID");
        Tag name = tag.remove("CustomName");
        customName = name == null ? null : ComponentSerialization.CODEC.parse(nbtOps(), name).result().orElse(null);
        customNameVisible = takeBoolean(tag, "CustomNameVisible", false);
        silent = takeBoolean(tag, "Silent", false);
        noGravity = takeBoolean(tag, "NoGravity", false);
        invulnerable = takeBoolean(tag, "Invulnerable", false);
        glowing = takeBoolean(tag, "Glowing", false);
        fire = tag.getShortOr("Fire", (short) fire); tag.remove("Fire");
        air = tag.getShortOr("Air", (short) air); tag.remove("Air");
        tags.clear();
        ListTag tagList = take(tag, "Tags");
        if (tagList != null) for (int i = 0; i < tagList.size(); i++) tagList.getString(i).ifPresent(tags::add);
        // Passengers are built here from the Passengers list, each from its id with LOAD as the
        // reason. An entry is skipped without notice when its id is unknown or its type cannot be
        // built. In Minecraft, Entity.load leaves this list to the entity type's recursive
        // loading.
        ejectPassengers();
        ListTag riders = take(tag, "Passengers");
        if (riders != null) for (int i = 0; i < riders.size(); i++) {
            CompoundTag rider = riders.getCompoundOrEmpty(i);
            Identifier key = Identifier.tryParse(rider.getStringOr("id", ""));
            EntityType<?> riderType = key == null ? null : BuiltInRegistries.ENTITY_TYPE.getValue(key);
            if (riderType == null) continue;
            Entity passenger = riderType.create(level, EntitySpawnReason.LOAD);
            if (passenger == null) continue;
            CompoundTag riderRest = rider.copy();
            passenger.readData(riderRest);
            passenger.extra = riderRest;
            passenger.startRiding(this, true, false);
        }
    }

    /** Writes this class's keys into the tag. */
    protected void writeData(CompoundTag tag) {
        tag.put("Pos", doubles(x, y, z));
        tag.put("Motion", doubles(motionX, motionY, motionZ));
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(yRot));
        rotation.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rotation);
        tag.putShort("Fire", (short) fire);
        tag.putShort("Air", (short) air);
        // No ground state is tracked, so OnGround is written back as it was loaded, or false when
        // it was absent; Minecraft writes the entity's live state.
        tag.putBoolean("OnGround", tag.getBooleanOr("OnGround", false));
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putIntArray("UUID", UUIDUtil.uuidToIntArray(uuid));
        if (customName != null) ComponentSerialization.CODEC.encodeStart(nbtOps(), customName).result().ifPresent(t -> tag.put("CustomName", t));
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (glowing) tag.putBoolean("Glowing", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (!passengers.isEmpty()) {
            ListTag list = new ListTag();
            for (Entity passenger : passengers) list.add(passenger.saveWithIdTag());
            tag.put("Passengers", list);
        }
    }

    protected static ListTag take(CompoundTag tag, String key) {
        Optional<ListTag> list = tag.getList(key);
        tag.remove(key);
        return list.orElse(null);
    }

    protected static boolean takeBoolean(CompoundTag tag, String key, boolean fallback) {
        boolean value = tag.getBooleanOr(key, fallback);
        tag.remove(key);
        return value;
    }

    protected static int takeInt(CompoundTag tag, String key, int fallback) {
        int value = tag.getIntOr(key, fallback);
        tag.remove(key);
        return value;
    }

    protected static float takeFloat(CompoundTag tag, String key, float fallback) {
        float value = tag.getFloatOr(key, fallback);
        tag.remove(key);
        return value;
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }
}
