// Stand-in for FML's ModFileInfo: one discovered mod file, known here only by the mod id it provides.
package net.neoforged.fml.loading.moddiscovery;

public class ModFileInfo {
    private final String modId;

    public ModFileInfo(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }
}
