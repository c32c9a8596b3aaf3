// Stand-in for Minecraft's interface net.minecraft.network.chat.HoverEvent, written for this project.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.resources.Identifier;
import net.minecraft.util.StringRepresentable;

/** What hovering over a piece of text shows. */
public interface HoverEvent {
    Action action();

    enum Action implements StringRepresentable {
        SHOW_TEXT("show_text"),
        SHOW_ITEM("show_item"),
        SHOW_ENTITY("show_entity");

        private final String name;

        Action(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    record ShowText(Component value) implements HoverEvent {
        @Override
        public Action action() {
            return Action.SHOW_TEXT;
        }
    }

    /** An item tooltip; this stand-in keeps the item's fields (id, count, components) as JSON. */
    record ShowItem(JsonObject item) implements HoverEvent {
        @Override
        public Action action() {
            return Action.SHOW_ITEM;
        }
    }

    record ShowEntity(Identifier id, UUID uuid, Optional<Component> name) implements HoverEvent {
        @Override
        public Action action() {
            return Action.SHOW_ENTITY;
        }
    }
}
