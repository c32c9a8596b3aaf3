// Stand-in for Minecraft's class net.minecraft.client.resources.language.LanguageManager, written for this project.
package net.minecraft.client.resources.language;

/** The selected game language (a code such as en_us). */
public class LanguageManager {
    private String selected;

    public LanguageManager(String selected) {
        this.selected = selected;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String code) {
        this.selected = code;
    }
}
