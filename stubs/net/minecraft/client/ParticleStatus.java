// Stand-in for Minecraft's ParticleStatus: the particle amount setting.
package net.minecraft.client;

public enum ParticleStatus {
    ALL,
    DECREASED,
    MINIMAL
}
