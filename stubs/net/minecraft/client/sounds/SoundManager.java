// Stand-in for Minecraft's SoundManager: posts PlaySoundEvent, records the ids of played sounds and keeps looping and
// tickable ones active until they stop. Nothing is heard; a sound without a sounds.json entry (for vanilla ones: that
// is no registered sound event) is unknown and stays silent.
package net.minecraft.client.sounds;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

public class SoundManager {
    private static final org.slf4j.Logger LOGGER = LogUtils.getLogger();
    /** Every sound id played, in order. */
    public final List<ResourceLocation> played = new ArrayList<>();
    private final List<SoundInstance> active = new ArrayList<>();
    /** The event names in each namespace's sounds.json (all packs); vanilla's is not shipped, so its registry stands in. */
    private final Map<String, Set<String>> known = new HashMap<>();
    private final Set<ResourceLocation> unknown = new HashSet<>();

    /** Posts PlaySoundEvent first; a listener may replace the sound or drop it (null). */
    public void play(SoundInstance original) {
        SoundInstance sound = NeoForge.EVENT_BUS.post(new PlaySoundEvent(original)).getSound();
        if (sound == null || !known(sound.getLocation())) return;
        played.add(sound.getLocation());
        if (sound.isLooping() || sound instanceof TickableSoundInstance) active.add(sound);
    }

    private boolean known(ResourceLocation id) {
        if (id.getNamespace().equals("minecraft")) return BuiltInRegistries.SOUND_EVENT.containsKey(id) || warnUnknown(id);
        // Each namespace's sounds.json stack is read once and cached; Minecraft rebuilds its sound
        // list on every resource reload, while this cache never clears.
        return known.computeIfAbsent(id.getNamespace(), ns -> {
            Set<String> names = new HashSet<>();
            for (Resource file : Minecraft.getInstance().getResourceManager().getResourceStack(ResourceLocation.fromNamespaceAndPath(ns, "sounds.json"))) {
                try (var reader = new InputStreamReader(file.open(), StandardCharsets.UTF_8)) {
                    names.addAll(JsonParser.parseReader(reader).getAsJsonObject().keySet());
                } catch (Exception e) {
                    LOGGER.warn("Invalid sounds.json in {}", file.sourcePackId(), e);
                }
            }
            return names;
        }).contains(id.getPath()) || warnUnknown(id);
    }

    private boolean warnUnknown(ResourceLocation id) {
        if (unknown.add(id)) LOGGER.warn("Unable to play unknown soundEvent: {}", id);
        return false;
    }

    public boolean isActive(SoundInstance sound) {
        return active.contains(sound);
    }

    /** One client tick: tickable sounds tick, stopped ones end. */
    public void tick() {
        // Non-tickable looping sounds are never removed here, as this class has no stop call;
        // Minecraft's SoundManager can stop them.
        for (SoundInstance sound : List.copyOf(active)) {
            if (sound instanceof TickableSoundInstance t) {
                if (!t.isStopped()) t.tick();
                if (t.isStopped()) active.remove(sound);
            }
        }
    }
}
