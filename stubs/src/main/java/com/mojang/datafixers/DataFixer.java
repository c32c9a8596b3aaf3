// Stand-in for Mojang's interface com.mojang.datafixers.DataFixer, written for this project.
package com.mojang.datafixers;

import com.mojang.serialization.Dynamic;

/** Upgrades saved data of one kind from an older data version to a newer one. */
public interface DataFixer {
    <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion);
}
