// Stand-in for Minecraft's class net.minecraft.world.entity.decoration.ArmorStand, written for this project.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Rotations;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** An armor stand: ShowArms and the limb poses (Pose {Head, Body, ...}) are saved; hands only hold items with arms shown. */
public class ArmorStand extends LivingEntity {
    private static final Rotations DEFAULT_HEAD = new Rotations(0, 0, 0);
    private static final Rotations DEFAULT_BODY = new Rotations(0, 0, 0);
    private static final Rotations DEFAULT_LEFT_ARM = new Rotations(-10, 0, -10);
    private static final Rotations DEFAULT_RIGHT_ARM = new Rotations(-15, 0, 10);
    private static final Rotations DEFAULT_LEFT_LEG = new Rotations(-1, 0, -1);
    private static final Rotations DEFAULT_RIGHT_LEG = new Rotations(1, 0, 1);
    private boolean showArms;
    private Rotations head = DEFAULT_HEAD, body = DEFAULT_BODY, leftArm = DEFAULT_LEFT_ARM, rightArm = DEFAULT_RIGHT_ARM,
            leftLeg = DEFAULT_LEFT_LEG, rightLeg = DEFAULT_RIGHT_LEG;

    public ArmorStand(EntityType<?> type, Level level) {
        super(type, level);
    }

    public static final net.minecraft.network.syncher.EntityDataAccessor<Byte> DATA_CLIENT_FLAGS =
            new net.minecraft.network.syncher.EntityDataAccessor<>(15, (byte) 0);
    private final net.minecraft.network.syncher.SynchedEntityData entityData = new net.minecraft.network.syncher.SynchedEntityData();
    /**
     * In Minecraft, show-arms and no-base-plate are bits of DATA_CLIENT_FLAGS; this stub keeps
     * them in plain fields, so the synced flags never reflect them.
     */
    private boolean noBasePlate;

    /** The entity's synced flags (client flags: 0x01 small). */
    public net.minecraft.network.syncher.SynchedEntityData getEntityData() { return entityData; }
    public boolean showBasePlate() { return !noBasePlate; }
    public void setNoBasePlate(boolean noBasePlate) { this.noBasePlate = noBasePlate; }
    public void setHeadPose(Rotations pose) { head = pose; }
    public void setBodyPose(Rotations pose) { body = pose; }
    public void setLeftArmPose(Rotations pose) { leftArm = pose; }
    public void setRightArmPose(Rotations pose) { rightArm = pose; }
    public void setLeftLegPose(Rotations pose) { leftLeg = pose; }
    public void setRightLegPose(Rotations pose) { rightLeg = pose; }
    public boolean showArms() { return showArms; }
    public void setShowArms(boolean showArms) { this.showArms = showArms; }
    public Rotations getHeadPose() { return head; }
    public Rotations getBodyPose() { return body; }
    public Rotations getLeftArmPose() { return leftArm; }
    public Rotations getRightArmPose() { return rightArm; }
    public Rotations getLeftLegPose() { return leftLeg; }
    public Rotations getRightLegPose() { return rightLeg; }

    @Override
    public boolean canUseSlot(EquipmentSlot slot) {
        return slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR || slot.getType() == EquipmentSlot.Type.HAND && showArms;
    }

    @Override
    protected void readData(CompoundTag tag) {
        super.readData(tag);
        showArms = takeBoolean(tag, "ShowArms", false);
        CompoundTag pose = tag.getCompoundOrEmpty("Pose");
        tag.remove("Pose");
        head = rotations(pose, "Head", DEFAULT_HEAD);
        body = rotations(pose, "Body", DEFAULT_BODY);
        leftArm = rotations(pose, "LeftArm", DEFAULT_LEFT_ARM);
        rightArm = rotations(pose, "RightArm", DEFAULT_RIGHT_ARM);
        leftLeg = rotations(pose, "LeftLeg", DEFAULT_LEFT_LEG);
        rightLeg = rotations(pose, "RightLeg", DEFAULT_RIGHT_LEG);
    }

    @Override
    protected void writeData(CompoundTag tag) {
        super.writeData(tag);
        // Only ShowArms and Pose are saved here, while Minecraft also saves NoBasePlate, Small,
        // Marker, Invisible and DisabledSlots.
        tag.putBoolean("ShowArms", showArms);
        CompoundTag pose = new CompoundTag();
        put(pose, "Head", head, DEFAULT_HEAD);
        put(pose, "Body", body, DEFAULT_BODY);
        put(pose, "LeftArm", leftArm, DEFAULT_LEFT_ARM);
        put(pose, "RightArm", rightArm, DEFAULT_RIGHT_ARM);
        put(pose, "LeftLeg", leftLeg, DEFAULT_LEFT_LEG);
        put(pose, "RightLeg", rightLeg, DEFAULT_RIGHT_LEG);
        tag.put("Pose", pose);
    }

    private Rotations rotations(CompoundTag pose, String key, Rotations fallback) {
        var saved = pose.get(key);
        return saved == null ? fallback : Rotations.CODEC.parse(nbtOps(), saved).result().orElse(fallback);
    }

    private void put(CompoundTag pose, String key, Rotations value, Rotations fallback) {
        if (!value.equals(fallback)) Rotations.CODEC.encodeStart(nbtOps(), value).result().ifPresent(t -> pose.put(key, t));
    }
}
