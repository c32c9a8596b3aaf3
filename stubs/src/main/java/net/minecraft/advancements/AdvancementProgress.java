// Stand-in for Minecraft's class net.minecraft.advancements.AdvancementProgress, written for this project.
package net.minecraft.advancements;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import org.jspecify.annotations.Nullable;

/** One player's progress on one advancement: a progress per criterion. Done when every criterion is done. */
public class AdvancementProgress {
    private final Map<String, CriterionProgress> criteria = new LinkedHashMap<>();

    /** Tracks the criteria named (keeping the progress of those already tracked, dropping the others). */
    public void update(Collection<String> names) {
        criteria.keySet().retainAll(names);
        for (String name : names) criteria.computeIfAbsent(name, n -> new CriterionProgress());
    }

    public boolean isDone() {
        return !criteria.isEmpty() && criteria.values().stream().allMatch(CriterionProgress::isDone);
    }

    public boolean hasProgress() {
        return criteria.values().stream().anyMatch(CriterionProgress::isDone);
    }

    public @Nullable CriterionProgress getCriterion(String name) {
        return criteria.get(name);
    }

    /** Marks the criterion done; false when it is unknown or already done. */
    public boolean grantProgress(String name) {
        CriterionProgress progress = criteria.get(name);
        if (progress == null || progress.isDone()) return false;
        progress.grant();
        return true;
    }

    /** Marks the criterion not done; false when it is unknown or not done. */
    public boolean revokeProgress(String name) {
        CriterionProgress progress = criteria.get(name);
        if (progress == null || !progress.isDone()) return false;
        progress.revoke();
        return true;
    }
}
