// Stand-in for NeoForge's PlaySoundEvent: a sound about to play; listeners may replace or drop it.
package net.neoforged.neoforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.neoforged.bus.api.Event;

import org.jetbrains.annotations.Nullable;

public class PlaySoundEvent extends Event {
    private final SoundInstance originalSound;
    private @Nullable SoundInstance sound;

    public PlaySoundEvent(SoundInstance sound) {
        this.originalSound = sound;
        this.sound = sound;
    }

    /** The sound that will play; null when a listener dropped it. */
    public @Nullable SoundInstance getSound() {
        // Without NeoForge's setSound, this always returns the given sound.
        return sound;
    }
}
