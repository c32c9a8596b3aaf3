// Stand-in for FML's interface net.neoforged.fml.event.IModBusEvent, written for this project.
package net.neoforged.fml.event;

/** Marks the events that are posted on a mod's own bus (the bus its entry class is constructed with). */
public interface IModBusEvent {
}
