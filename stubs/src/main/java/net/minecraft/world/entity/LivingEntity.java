// Stand-in for Minecraft's class net.minecraft.world.entity.LivingEntity, written for this project.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * An entity with health, attributes, effects and equipment; alive while not removed and health is
 * above zero. Saves Health, AbsorptionAmount, attributes, active_effects and equipment.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        // Types with no registered default attributes get the basic living set here; Minecraft
        // requires a registered supplier.
        attributes = new AttributeMap(DefaultAttributes.hasSupplier(type) ? DefaultAttributes.getSupplier(type) : createLivingAttributes().build());
        health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.MAX_ABSORPTION).add(Attributes.STEP_HEIGHT)
                .add(Attributes.SCALE).add(Attributes.GRAVITY).add(Attributes.SAFE_FALL_DISTANCE).add(Attributes.JUMP_STRENGTH);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(getMaxHealth(), health));
    }

    public float getMaxHealth() {
        // Falls back to 20 when the map is not built yet or lacks max health; Minecraft reads the
        // attribute with no fallback.
        return attributes == null || !attributes.hasAttribute(Attributes.MAX_HEALTH) ? 20.0F : (float) attributes.getValue(Attributes.MAX_HEALTH);
    }

    public boolean isDeadOrDying() {
        return health <= 0;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0;
    }

    // Attributes
    public AttributeMap getAttributes() { return attributes; }
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }
    public double getAttributeBaseValue(Holder<Attribute> attribute) { return attributes.getBaseValue(attribute); }
    public float getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(float amount) { absorption = Math.max(0, Math.min(getMaxAbsorption(), amount)); }
    public float getMaxAbsorption() { return attributes.hasAttribute(Attributes.MAX_ABSORPTION) ? (float) attributes.getValue(Attributes.MAX_ABSORPTION) : 0; }
    public float getScale() { return attributes.hasAttribute(Attributes.SCALE) ? (float) attributes.getValue(Attributes.SCALE) : 1.0F; }

    @Override
    public EntityDimensions getDimensions(Pose pose) { return super.getDimensions(pose).scale(getScale()); }

    // Effects
    public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }
    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() { return effects; }
    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }

    /**
     * Always replaces and reports success; Minecraft first checks whether the entity can take the
     * effect and merges with an existing instance.
     */
    public boolean addEffect(MobEffectInstance effect) {
        effects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) { return effects.remove(effect) != null; }

    public boolean removeAllEffects() {
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    // Equipment
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { if (stack.isEmpty()) equipment.remove(slot); else equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    /** Hands and humanoid armor by default; subclasses widen or narrow this. */
    public boolean canUseSlot(EquipmentSlot slot) {
        return slot.getType() == EquipmentSlot.Type.HAND || slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR;
    }

    /**
     * Ignores the stack; Minecraft also checks the item's equippable slot.
     */
    public boolean isEquippableInSlot(ItemStack stack, EquipmentSlot slot) { return canUseSlot(slot); }

    @Override
    protected void readData(CompoundTag tag) {
        super.readData(tag);
        Tag rows = tag.remove("attributes");
        if (rows != null) AttributeInstance.Packed.LIST_CODEC.parse(nbtOps(), rows).result().ifPresent(attributes::apply);
        // Health is kept as read, not clamped through setHealth as in Minecraft's loading.
        health = takeFloat(tag, "Health", getMaxHealth());
        absorption = Math.max(0, takeFloat(tag, "AbsorptionAmount", 0));
        effects.clear();
        ListTag list = take(tag, "active_effects");
        if (list != null) for (Tag row : list) MobEffectInstance.CODEC.parse(nbtOps(), row).result().ifPresent(this::addEffect);
        equipment.clear();
        Tag items = tag.remove("equipment");
        if (items instanceof CompoundTag compound) for (EquipmentSlot slot : EquipmentSlot.values()) {
            Tag item = compound.get(slot.getSerializedName());
            if (item != null) ItemStack.OPTIONAL_CODEC.parse(nbtOps(), item).result().ifPresent(stack -> setItemSlot(slot, stack));
        }
        refreshDimensions();
    }

    @Override
    protected void writeData(CompoundTag tag) {
        super.writeData(tag);
        tag.putFloat("Health", health);
        tag.putFloat("AbsorptionAmount", absorption);
        AttributeInstance.Packed.LIST_CODEC.encodeStart(nbtOps(), attributes.pack()).result().ifPresent(t -> tag.put("attributes", t));
        if (!effects.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance effect : effects.values()) MobEffectInstance.CODEC.encodeStart(nbtOps(), effect).result().ifPresent(list::add);
            tag.put("active_effects", list);
        }
        if (!equipment.isEmpty()) {
            CompoundTag items = new CompoundTag();
            for (Map.Entry<EquipmentSlot, ItemStack> e : equipment.entrySet())
                ItemStack.CODEC.encodeStart(nbtOps(), e.getValue()).result().ifPresent(t -> items.put(e.getKey().getSerializedName(), t));
            tag.put("equipment", items);
        }
    }
}
