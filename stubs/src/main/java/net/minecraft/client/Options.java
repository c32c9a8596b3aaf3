// Stand-in for Minecraft's class net.minecraft.client.Options, written for this project.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.io.File;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.sounds.SoundSource;

/** Client options: language, the key mappings (the game's own plus those added by mods) and sound volumes. */
public class Options {
    public String languageCode = "en_us";
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.KEY_LSHIFT, KeyMapping.Category.MOVEMENT);
    public KeyMapping[] keyMappings = {keyShift};
    private final OptionInstance<Boolean> operatorItemsTab = new OptionInstance<>(false);
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);
    private final File optionsFile;

    public Options(File gameDirectory) {
        this.optionsFile = new File(gameDirectory, "options.txt");
    }

    public OptionInstance<Boolean> operatorItemsTab() {
        return operatorItemsTab;
    }

    /** The category's volume times the master volume. */
    public float getFinalSoundSourceVolume(SoundSource source) {
        float master = volumes.getOrDefault(SoundSource.MASTER, 1.0F);
        return source == SoundSource.MASTER ? master : master * volumes.getOrDefault(source, 1.0F);
    }

    public void setSoundCategoryVolume(SoundSource source, float volume) {
        volumes.put(source, volume);
    }

    public File getFile() {
        return optionsFile;
    }
}
