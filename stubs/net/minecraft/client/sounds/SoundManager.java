// Stand-in for Minecraft's SoundManager: posts PlaySoundEvent, records the ids of played sounds and keeps looping and
// tickable ones active until they stop; a sound that is no registered sound event is unknown and stays silent. Nothing is heard.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.LoggerFactory;

public class SoundManager {
    /** Every sound id played, in order. */
    public final List<ResourceLocation> played = new ArrayList<>();
    private final List<SoundInstance> active = new ArrayList<>();
    private final Set<ResourceLocation> unknown = new HashSet<>();

    /** Posts PlaySoundEvent first; a listener may replace the sound or drop it (null). */
    public void play(SoundInstance original) {
        SoundInstance sound = NeoForge.EVENT_BUS.post(new PlaySoundEvent(original)).getSound();
        if (sound == null) return;
        if (!BuiltInRegistries.SOUND_EVENT.containsKey(sound.getLocation())) {
            if (unknown.add(sound.getLocation())) LoggerFactory.getLogger(SoundManager.class).warn("Unable to play unknown soundEvent: {}", sound.getLocation());
            return;
        }
        played.add(sound.getLocation());
        if (sound.isLooping() || sound instanceof TickableSoundInstance) active.add(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return active.contains(sound);
    }

    /** One client tick: tickable sounds tick, stopped ones end. */
    public void tick() {
        for (SoundInstance sound : List.copyOf(active)) {
            if (sound instanceof TickableSoundInstance t) {
                if (!t.isStopped()) t.tick();
                if (t.isStopped()) active.remove(sound);
            }
        }
    }
}
