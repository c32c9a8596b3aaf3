// Stand-in for NeoForge's class net.neoforged.neoforge.event.TagsUpdatedEvent, written for this project.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

/** Posted on the game bus after tags were (re)loaded, for example by a data reload. */
public class TagsUpdatedEvent extends Event {
}
