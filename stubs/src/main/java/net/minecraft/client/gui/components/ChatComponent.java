// Stand-in for Minecraft's class net.minecraft.client.gui.components.ChatComponent, written for this project.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

/** The chat: messages shown are kept in order and passed to a listener (stand-in: for the host to print). */
public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();
    private Consumer<Component> listener = message -> {
    };

    public void addClientSystemMessage(Component message) {
        messages.add(message);
        listener.accept(message);
    }

    public void addMessage(Component message) {
        addClientSystemMessage(message);
    }

    public List<Component> messages() {
        return List.copyOf(messages);
    }

    public void setListener(Consumer<Component> listener) {
        this.listener = listener;
    }
}
