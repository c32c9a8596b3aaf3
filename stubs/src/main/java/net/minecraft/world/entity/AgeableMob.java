// Stand-in for Minecraft's class net.minecraft.world.entity.AgeableMob, written for this project.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/** A mob with an age: negative while a baby. Saves Age and ForcedAge. */
public abstract class AgeableMob extends Mob {
    public static final int BABY_START_AGE = -24000;
    private int age;
    private int forcedAge;

    protected AgeableMob(EntityType<?> type, Level level) {
        super(type, level);
    }

    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
    public boolean isBaby() { return age < 0; }
    public void setBaby(boolean baby) { setAge(baby ? BABY_START_AGE : 0); }

    @Override
    protected void readData(CompoundTag tag) {
        super.readData(tag);
        age = takeInt(tag, "Age", 0);
        forcedAge = takeInt(tag, "ForcedAge", 0);
    }

    @Override
    protected void writeData(CompoundTag tag) {
        super.writeData(tag);
        tag.putInt("Age", age);
        tag.putInt("ForcedAge", forcedAge);
    }
}
