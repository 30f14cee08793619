// Stand-in for Pufferfish's skills mod class: loads the skill categories from data packs (puffish_skills/config.json).
package net.puffish.skillsmod;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.puffish.skillsmod.api.Category;
import net.puffish.skillsmod.api.SkillsAPI;
import net.puffish.skillsmod.api.config.ConfigContext;
import net.puffish.skillsmod.api.util.Problem;
import net.puffish.skillsmod.api.util.Result;
import net.puffish.skillsmod.config.CategoryConfig;
import net.puffish.skillsmod.config.reader.PackConfigReader;
import net.puffish.skillsmod.util.VersionedConfigContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads skill categories once the server has started, reading each namespace's data pack
 * puffish_skills/config.json in alphabetical order, and sends them to online and joining players;
 * a namespace with a bad config is logged and skipped without stopping the others.
 */
public class SkillsMod {
    public static final String MOD_ID = "puffish_skills";
    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    private static final SkillsMod INSTANCE = new SkillsMod();

    public static SkillsMod getInstance() {
        return INSTANCE;
    }

    /**
     * Mod plumbing: the categories load when the server has started (the game's reload loads them again);
     * a joining player's client receives them.
     */
    public static void init() {
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class, event -> INSTANCE.loadModConfig(event.getServer()));
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class,
                event -> SkillsAPI.send((ServerPlayer) event.getEntity()));
    }

    /**
     * For each namespace of the server's resource manager (in alphabetical order) with
     * data/&lt;ns&gt;/puffish_skills/config.json ({"version": int,
     * "categories": [ids]}), reads the listed categories and makes them the loaded ones; categories are
     * numbered across namespaces. A namespace whose config or categories fail is logged and skipped.
     * Player unlocks and experience carry over for categories that load again (SkillsAPI.setCategories).
     */
    public void loadModConfig(MinecraftServer server) {
        List<Category> loaded = new ArrayList<>();
        int index = 0;
        ResourceManager resourceManager = server.getResourceManager();
        if (resourceManager != null) {
            for (String namespace : new TreeSet<>(resourceManager.getNamespaces())) {
                PackConfigReader reader = new PackConfigReader(resourceManager, namespace);
                Path configPath = Path.of("config.json");
                if (!reader.exists(configPath)) {
                    continue;
                }
                Result<net.puffish.skillsmod.api.json.JsonElement, Problem> config = reader.read(configPath);
                if (config.getFailure().isPresent()) {
                    LOGGER.error("Skills config of {} could not be read: {}", namespace, config.getFailure().get());
                    continue;
                }
                JsonElement json = config.getSuccess().orElseThrow().getJson();
                Integer version = null;
                List<String> ids = null;
                if (json.isJsonObject()) {
                    JsonObject object = json.getAsJsonObject();
                    if (object.has("version") && object.get("version").isJsonPrimitive()
                            && object.get("version").getAsJsonPrimitive().isNumber()) {
                        version = object.get("version").getAsInt();
                    }
                    if (object.has("categories") && object.get("categories").isJsonArray()) {
                        ids = new ArrayList<>();
                        for (JsonElement id : object.getAsJsonArray("categories")) {
                            ids.add(id.getAsString());
                        }
                    }
                }
                if (version == null || ids == null) {
                    LOGGER.error("Skills config of {} needs a numeric version and a categories list", namespace);
                    continue;
                }
                ConfigContext context = new VersionedConfigContext(new ConfigContext() {
                    @Override
                    public MinecraftServer getServer() {
                        return server;
                    }

                    @Override
                    public void emitWarning(String message) {
                        LOGGER.warn("Skills config of {}: {}", namespace, message);
                    }
                }, version);
                Result<Map<ResourceLocation, CategoryConfig>, Problem> categories =
                        reader.readCategories(namespace, ids, index, context);
                if (categories.getFailure().isPresent()) {
                    LOGGER.error("Skill categories of {} could not be loaded: {}", namespace, categories.getFailure().get());
                    continue;
                }
                for (CategoryConfig category : categories.getSuccess().orElseThrow().values()) {
                    loaded.add(new Category(category));
                    index++;
                }
            }
        }
        SkillsAPI.setCategories(loaded);
        server.getPlayerList().getPlayers().forEach(SkillsAPI::send);
    }
}
