// Stand-in for Minecraft's class net.minecraft.client.resources.language.LanguageManager, written for this project.
package net.minecraft.client.resources.language;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.locale.Language;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** The selected game language (a code such as en_us), loaded from the resources on a reload. */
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

    /**
     * As the game's reload listener: the lang/en_us.json files of every namespace, then those of the selected
     * language over them (keys it lacks stay English), become the current Language.
     */
    public void onResourceManagerReload(ResourceManager resources) {
        Map<String, String> translations = new LinkedHashMap<>();
        for (String code : selected.equals("en_us") ? List.of("en_us") : List.of("en_us", selected)) {
            for (Resource file : resources.listResources("lang", id -> id.getPath().equals("lang/" + code + ".json")).values()) {
                try (InputStream in = file.open()) {
                    Language.loadFromJson(in, translations::put);
                } catch (IOException failure) {
                    throw new UncheckedIOException(failure);
                }
            }
        }
        Language.inject(Language.fromMap(translations));
    }
}
