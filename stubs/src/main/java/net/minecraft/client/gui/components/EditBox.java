// Stand-in for Minecraft's class net.minecraft.client.gui.components.EditBox, written for this project.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.components.events.GuiEventListener;

/** A text field. It takes key input while it is visible, editable and focused. */
public class EditBox implements GuiEventListener {
    private String value = "";
    private boolean focused;
    private boolean editable = true;
    private boolean visible = true;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean canConsumeInput() {
        return visible && focused && editable;
    }
}
