// Stand-in for Minecraft's SoundSource: the sound categories the project plays on.
package net.minecraft.sounds;

public enum SoundSource {
    NEUTRAL,
    PLAYERS
}
