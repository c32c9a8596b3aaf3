/*
 * Flattens a component patch into one list of type and value pairs: added components come first
 * with their value in a present Optional, removed types follow. Callers can then walk both kinds
 * of change in a single loop.
 */
package dev.pellano.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.TypedDataComponent;

/** Lists the added and removed entries of a DataComponentPatch; removed types map to an empty Optional. */
public final class ComponentPatches {
  private ComponentPatches() {}

  public static List<Map.Entry<DataComponentType<?>, Optional<?>>> entries(DataComponentPatch patch) {
    var out = new ArrayList<Map.Entry<DataComponentType<?>, Optional<?>>>();
    var split = patch.split();
    for (TypedDataComponent<?> typed : split.added()) out.add(Map.entry(typed.type(), Optional.of(typed.value())));
    for (var removed : split.removed()) out.add(Map.entry(removed, Optional.empty()));
    return out;
  }
}
