// Stand-in for Mojang's class com.mojang.datafixers.DSL (only TypeReference), written for this project.
package com.mojang.datafixers;

/** Names of the kinds of data a data fixer knows. */
public interface DSL {
    /** The name of one kind of data, such as an item stack. */
    interface TypeReference {
        String typeName();
    }
}
