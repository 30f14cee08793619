// Stand-in for Minecraft's ClientLanguage: the translations of the chosen languages, read from the client's resources.
package net.minecraft.client.resources.language;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class ClientLanguage extends Language {
    private ClientLanguage(Map<String, String> entries) {
        super(entries);
    }

    /** {@code lang/<code>.json} of every namespace and pack; a later language and a higher pack override a key. */
    public static ClientLanguage loadFrom(ResourceManager manager, List<String> codes, boolean defaultRightToLeft) {
        Map<String, String> entries = new HashMap<>();
        for (String code : codes) {
            for (String namespace : manager.getNamespaces()) {
                for (Resource resource : manager.getResourceStack(ResourceLocation.fromNamespaceAndPath(namespace, "lang/" + code + ".json"))) {
                    try (Reader reader = resource.openAsReader()) {
                        for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                            entries.put(e.getKey(), e.getValue().getAsString());
                        }
                    } catch (IOException | RuntimeException e) {
                        org.slf4j.LoggerFactory.getLogger(ClientLanguage.class).warn("Skipped language file {} from {}: {}", code, resource.sourcePackId(), e.toString());
                    }
                }
            }
        }
        // defaultRightToLeft is dropped here, whereas Minecraft's ClientLanguage keeps it and
        // answers isDefaultRightToLeft with it.
        return new ClientLanguage(entries);
    }
}
