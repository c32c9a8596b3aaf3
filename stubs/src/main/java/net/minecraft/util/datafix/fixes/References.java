// Stand-in for Minecraft's class net.minecraft.util.datafix.fixes.References, written for this project.
package net.minecraft.util.datafix.fixes;

import com.mojang.datafixers.DSL;

/** The kinds of data the data fixer knows. */
public final class References {
    /**
     * The game's class has many more kinds than the fifteen listed here.
     */
    public static final DSL.TypeReference LEVEL = reference("level");
    public static final DSL.TypeReference PLAYER = reference("player");
    public static final DSL.TypeReference CHUNK = reference("chunk");
    public static final DSL.TypeReference HOTBAR = reference("hotbar");
    public static final DSL.TypeReference OPTIONS = reference("options");
    public static final DSL.TypeReference STRUCTURE = reference("structure");
    public static final DSL.TypeReference STATS = reference("stats");
    public static final DSL.TypeReference SAVED_DATA_COMMAND_STORAGE = reference("saved_data/command_storage");
    public static final DSL.TypeReference ADVANCEMENTS = reference("advancements");
    public static final DSL.TypeReference ENTITY_CHUNK = reference("entity_chunk");
    public static final DSL.TypeReference BLOCK_ENTITY = reference("block_entity");
    public static final DSL.TypeReference ITEM_STACK = reference("item_stack");
    public static final DSL.TypeReference DATA_COMPONENTS = reference("data_components");
    public static final DSL.TypeReference ENTITY = reference("entity");
    public static final DSL.TypeReference TEXT_COMPONENT = reference("text_component");

    private References() {
    }

    private static DSL.TypeReference reference(String name) {
        return new DSL.TypeReference() {
            @Override
            public String typeName() {
                return name;
            }

            @Override
            public String toString() {
                return "@" + name;
            }
        };
    }
}
