// Stand-in for Minecraft's class net.minecraft.world.entity.npc.villager.AbstractVillager, written for this project.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

/** A trader: its offers, saved as Offers when there are any. Never trading in the stand-in. */
public abstract class AbstractVillager extends AgeableMob {
    private MerchantOffers offers;

    protected AbstractVillager(EntityType<?> type, Level level) {
        super(type, level);
    }

    public boolean isTrading() { return false; }

    public MerchantOffers getOffers() {
        if (offers == null) offers = new MerchantOffers();
        return offers;
    }

    @Override
    protected void readData(CompoundTag tag) {
        super.readData(tag);
        var saved = tag.remove("Offers");
        offers = saved == null ? null : MerchantOffers.CODEC.parse(nbtOps(), saved).result().orElse(null);
    }

    @Override
    protected void writeData(CompoundTag tag) {
        super.writeData(tag);
        if (offers != null && !offers.isEmpty()) MerchantOffers.CODEC.encodeStart(nbtOps(), offers).result().ifPresent(t -> tag.put("Offers", t));
    }
}
