// Stand-in for Minecraft's LanguageManager: the selected language code; on each resource reload it injects
// en_us with the selected language over it.
package net.minecraft.client.resources.language;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.locale.Language;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public class LanguageManager implements ResourceManagerReloadListener {
    private String selected = "en_us";

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    @Override
    public void onResourceManagerReload(ResourceManager resourceManager) {
        List<String> codes = new ArrayList<>(List.of("en_us"));
        if (!selected.equals("en_us")) codes.add(selected);
        // Always passes false for right-to-left; Minecraft passes the selected language's
        // bidirectional flag.
        Language.inject(ClientLanguage.loadFrom(resourceManager, codes, false));
    }
}
