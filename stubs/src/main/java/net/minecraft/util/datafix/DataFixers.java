// Stand-in for Minecraft's class net.minecraft.util.datafix.DataFixers, written for this project.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;
import net.minecraft.SharedConstants;

/**
 * The game's data fixer. This stand-in knows no upgrade rules: data from any version up to the
 * current one is handed back unchanged; a target newer than the current version is refused.
 */
public final class DataFixers {
    private static final DataFixer FIXER = new DataFixer() {
        @Override
        public <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion) {
            int current = SharedConstants.getCurrentVersion().dataVersion().version();
            if (newVersion > current) {
                throw new IllegalArgumentException("Cannot update " + type.typeName() + " to data version " + newVersion + " (current is " + current + ")");
            }
            return input;
        }
    };

    private DataFixers() {
    }

    public static DataFixer getDataFixer() {
        return FIXER;
    }
}
