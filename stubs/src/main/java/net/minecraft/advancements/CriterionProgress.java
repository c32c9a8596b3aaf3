// Stand-in for Minecraft's class net.minecraft.advancements.CriterionProgress, written for this project.
package net.minecraft.advancements;

import java.time.Instant;
import org.jspecify.annotations.Nullable;

/** Whether one criterion is done, and when. */
public class CriterionProgress {
    private @Nullable Instant obtained;

    public boolean isDone() {
        return obtained != null;
    }

    public void grant() {
        obtained = Instant.now();
    }

    public void revoke() {
        obtained = null;
    }

    public @Nullable Instant getObtained() {
        return obtained;
    }
}
