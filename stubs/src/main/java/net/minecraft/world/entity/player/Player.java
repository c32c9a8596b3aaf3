// Stand-in for Minecraft's class net.minecraft.world.entity.player.Player, written for this project.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * A player: profile, 41-slot inventory, its menu, the open menu, an ender chest, abilities, food and experience.
 * Subclasses give the mode. Armour and offhand live in the inventory (slots 36-40), the main hand is the selected
 * hotbar slot. Saved keys: Inventory, EnderItems, SelectedItemSlot, abilities, food*, Xp*, Score, equipment.
 */
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory;
    private final PlayerEnderChestContainer enderChestInventory;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    public int experienceLevel;
    public float experienceProgress;
    public int totalExperience;
    private int enchantmentSeed;
    private int score;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
        this.inventory = new Inventory(this);
        this.enderChestInventory = new PlayerEnderChestContainer(this);
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.ATTACK_SPEED)
                .add(Attributes.LUCK).add(Attributes.BLOCK_INTERACTION_RANGE).add(Attributes.ENTITY_INTERACTION_RANGE)
                .add(Attributes.ATTACK_KNOCKBACK);
    }

    /** The current game mode, or null when unknown. */
    public abstract GameType gameMode();

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public PlayerEnderChestContainer getEnderChestInventory() {
        return enderChestInventory;
    }

    public String getScoreboardName() {
        return gameProfile.name();
    }

    public String getPlainTextName() {
        return gameProfile.name();
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public boolean isCreative() {
        return gameMode() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode() == GameType.SPECTATOR;
    }

    /** Closes any open menu, going back to the inventory menu. */
    public void closeContainer() {
        if (containerMenu != inventoryMenu) containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    /** Tells the client that the abilities changed; nothing to tell here (see ServerPlayer). */
    public void onUpdateAbilities() {
    }

    public boolean mayBuild() {
        return abilities.mayBuild;
    }

    /** Whether the player may change the block at the position (no spawn protection here). */
    public boolean mayInteract(ServerLevel level, BlockPos pos) {
        return true;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    /** Sets the level; a negative level resets level, progress and total to 0. */
    public void setExperienceLevels(int level) {
        experienceLevel = level;
        if (experienceLevel < 0) {
            experienceLevel = 0;
            experienceProgress = 0.0F;
            totalExperience = 0;
        }
    }

    /** The points from this level to the next. */
    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public double blockInteractionRange() {
        return getAttributes().hasAttribute(Attributes.BLOCK_INTERACTION_RANGE) ? getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE) : 4.5;
    }

    public double entityInteractionRange() {
        return getAttributes().hasAttribute(Attributes.ENTITY_INTERACTION_RANGE) ? getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE) : 3.0;
    }

    /** Whether the block's cube is within the block interaction range (plus the margin) of the eyes. */
    public boolean isWithinBlockInteractionRange(BlockPos pos, double margin) {
        return distanceToBox(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1)
                < square(blockInteractionRange() + margin);
    }

    /** Whether the entity's box is within the entity interaction range (plus the margin) of the eyes. */
    public boolean isWithinEntityInteractionRange(Entity entity, double margin) {
        return isWithinEntityInteractionRange(entity.getBoundingBox(), margin);
    }

    public boolean isWithinEntityInteractionRange(AABB box, double margin) {
        return distanceToBox(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ) < square(entityInteractionRange() + margin);
    }

    /** Squared distance from the eyes to the nearest point of the box. */
    private double distanceToBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        double eyeY = getY() + getBbHeight() * 0.9;
        double dx = Math.max(Math.max(minX - getX(), getX() - maxX), 0);
        double dy = Math.max(Math.max(minY - eyeY, eyeY - maxY), 0);
        double dz = Math.max(Math.max(minZ - getZ(), getZ() - maxZ), 0);
        return dx * dx + dy * dy + dz * dz;
    }

    private static double square(double value) {
        return value * value;
    }

    // ---- equipment: armour and offhand in the inventory, main hand = selected slot ----

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) return inventory.getSelectedItem();
        int index = inventorySlot(slot);
        return index >= 0 ? inventory.getItem(index) : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            inventory.setSelectedItem(stack);
            return;
        }
        int index = inventorySlot(slot);
        if (index >= 0) inventory.setItem(index, stack);
        else super.setItemSlot(slot, stack);
    }

    /** The inventory slot of an equipment slot, or -1 when the inventory does not hold it (main hand, body, saddle). */
    private static int inventorySlot(EquipmentSlot slot) {
        for (var entry : Inventory.EQUIPMENT_SLOT_MAPPING.int2ObjectEntrySet()) if (entry.getValue() == slot) return entry.getIntKey();
        return Inventory.NOT_FOUND_INDEX;
    }

    // ---- save and load ----

    @Override
    protected void readData(CompoundTag tag) {
        inventory.clearContent();
        super.readData(tag);
        readItems(take(tag, "Inventory"), inventory, Inventory.INVENTORY_SIZE);
        enderChestInventory.clearContent();
        readItems(take(tag, "EnderItems"), enderChestInventory, enderChestInventory.getContainerSize());
        int selected = takeInt(tag, "SelectedItemSlot", 0);
        inventory.setSelectedSlot(Inventory.isHotbarSlot(selected) ? selected : 0);
        Tag abilityTag = tag.remove("abilities");
        if (abilityTag instanceof CompoundTag compound) abilities.load(compound);
        foodData.readAdditionalSaveData(tag);
        experienceLevel = takeInt(tag, "XpLevel", 0);
        experienceProgress = takeFloat(tag, "XpP", 0.0F);
        totalExperience = takeInt(tag, "XpTotal", 0);
        enchantmentSeed = takeInt(tag, "XpSeed", 0);
        score = takeInt(tag, "Score", 0);
    }

    @Override
    protected void writeData(CompoundTag tag) {
        super.writeData(tag);
        tag.put("Inventory", writeItems(inventory, Inventory.INVENTORY_SIZE));
        tag.put("EnderItems", writeItems(enderChestInventory, enderChestInventory.getContainerSize()));
        tag.putInt("SelectedItemSlot", inventory.getSelectedSlot());
        tag.put("abilities", abilities.save());
        foodData.addAdditionalSaveData(tag);
        tag.putInt("XpLevel", experienceLevel);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("XpTotal", totalExperience);
        tag.putInt("XpSeed", enchantmentSeed);
        tag.putInt("Score", score);
        CompoundTag equipment = tag.getCompound("equipment").orElseGet(CompoundTag::new);
        for (var entry : Inventory.EQUIPMENT_SLOT_MAPPING.int2ObjectEntrySet()) {
            ItemStack stack = inventory.getItem(entry.getIntKey());
            if (!stack.isEmpty()) ItemStack.CODEC.encodeStart(nbtOps(), stack).result()
                    .ifPresent(t -> equipment.put(entry.getValue().getSerializedName(), t));
        }
        if (!equipment.isEmpty()) tag.put("equipment", equipment);
    }

    /** Reads a list of items with a "Slot" byte each into the container's first {@code size} slots. */
    private void readItems(ListTag list, Container container, int size) {
        if (list == null) return;
        for (Tag row : list) {
            if (!(row instanceof CompoundTag item)) continue;
            int slot = item.getByteOr("Slot", (byte) 0) & 255;
            if (slot < size) ItemStack.CODEC.parse(nbtOps(), item).result().ifPresent(stack -> container.setItem(slot, stack));
        }
    }

    private ListTag writeItems(Container container, int size) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < size; slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.isEmpty()) continue;
            final int index = slot;
            ItemStack.CODEC.encodeStart(nbtOps(), stack).result().ifPresent(t -> {
                if (t instanceof CompoundTag item) {
                    item.putByte("Slot", (byte) index);
                    list.add(item);
                }
            });
        }
        return list;
    }
}
