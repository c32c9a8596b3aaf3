// Stand-in for NeoForge's class net.neoforged.neoforge.common.NeoForge, written for this project.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

/** Holds the game bus: the real event bus of net.neoforged:bus. Whoever plays the game posts the game events on it. */
public final class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}
