// Stand-in for Minecraft's class net.minecraft.world.item.trading.MerchantOffer, written for this project.
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.world.item.ItemStack;

/** One trade: costs, result, uses and price data. No trading logic. */
public class MerchantOffer {
    public static final Codec<MerchantOffer> CODEC = RecordCodecBuilder.create(i -> i.group(
            ItemCost.CODEC.fieldOf("buy").forGetter(o -> o.costA),
            ItemCost.CODEC.optionalFieldOf("buyB").forGetter(o -> o.costB),
            ItemStack.CODEC.fieldOf("sell").forGetter(o -> o.result),
            Codec.INT.optionalFieldOf("uses", 0).forGetter(o -> o.uses),
            Codec.INT.optionalFieldOf("maxUses", 4).forGetter(o -> o.maxUses),
            Codec.BOOL.optionalFieldOf("rewardExp", true).forGetter(o -> o.rewardExp),
            Codec.INT.optionalFieldOf("specialPrice", 0).forGetter(o -> o.specialPriceDiff),
            Codec.INT.optionalFieldOf("demand", 0).forGetter(o -> o.demand),
            Codec.FLOAT.optionalFieldOf("priceMultiplier", 0.0F).forGetter(o -> o.priceMultiplier),
            Codec.INT.optionalFieldOf("xp", 1).forGetter(o -> o.xp)
    ).apply(i, MerchantOffer::new));

    private final ItemCost costA;
    private final Optional<ItemCost> costB;
    private final ItemStack result;
    /**
     * Nothing in this stub changes uses after construction. Minecraft's class raises it with
     * increaseUses when a trade is made and sets it back with resetUses.
     */
    private int uses;
    private final int maxUses;
    private final boolean rewardExp;
    /**
     * Set only by the codec or a constructor here. Minecraft's class changes it through
     * setSpecialPriceDiff, addToSpecialPriceDiff and resetSpecialPriceDiff.
     */
    private int specialPriceDiff;
    /**
     * Fixed once built here, while Minecraft's class recomputes it in updateDemand.
     */
    private int demand;
    private final float priceMultiplier;
    private final int xp;

    private MerchantOffer(ItemCost costA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses, boolean rewardExp,
            int specialPriceDiff, int demand, float priceMultiplier, int xp) {
        this.costA = costA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.rewardExp = rewardExp;
        this.specialPriceDiff = specialPriceDiff;
        this.demand = demand;
        this.priceMultiplier = priceMultiplier;
        this.xp = xp;
    }

    public MerchantOffer(ItemCost costA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(costA, Optional.empty(), result, 0, maxUses, true, 0, 0, priceMultiplier, xp);
    }

    public MerchantOffer(ItemCost costA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses, int xp, float priceMultiplier, int demand) {
        this(costA, costB, result, uses, maxUses, true, 0, demand, priceMultiplier, xp);
    }

    public ItemCost getItemCostA() { return costA; }
    public Optional<ItemCost> getItemCostB() { return costB; }
    public ItemStack getResult() { return result; }
    public ItemStack getBaseCostA() { return costA.itemStack(); }
    public ItemStack getCostB() { return costB.map(ItemCost::itemStack).orElse(ItemStack.EMPTY); }
    public int getUses() { return uses; }
    public int getMaxUses() { return maxUses; }
    public boolean shouldRewardExp() { return rewardExp; }
    public int getXp() { return xp; }
    public float getPriceMultiplier() { return priceMultiplier; }
    public int getDemand() { return demand; }
    public int getSpecialPriceDiff() { return specialPriceDiff; }

    @Override
    public boolean equals(Object other) {
        return other instanceof MerchantOffer o && costA.equals(o.costA) && costB.equals(o.costB) && ItemStack.matches(result, o.result)
                && uses == o.uses && maxUses == o.maxUses && rewardExp == o.rewardExp && specialPriceDiff == o.specialPriceDiff
                && demand == o.demand && priceMultiplier == o.priceMultiplier && xp == o.xp;
    }

    @Override
    public int hashCode() { return Objects.hash(costA, uses, maxUses, xp); }
}
