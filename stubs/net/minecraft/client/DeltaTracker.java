// Stand-in for Minecraft's DeltaTracker: the share of the current tick that has passed.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    DeltaTracker ZERO = paused -> 0f;
    DeltaTracker ONE = paused -> 1f;

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    static DeltaTracker of(float partialTick) {
        return paused -> partialTick;
    }
}
