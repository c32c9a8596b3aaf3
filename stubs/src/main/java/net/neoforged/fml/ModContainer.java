// Stand-in for FML's class net.neoforged.fml.ModContainer, written for this project.
package net.neoforged.fml;

import net.neoforged.neoforgespi.language.IModInfo;

/** A loaded mod. */
public class ModContainer {
    private final IModInfo modInfo;

    public ModContainer(IModInfo modInfo) {
        this.modInfo = modInfo;
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    public String getModId() {
        return modInfo.getModId();
    }
}
