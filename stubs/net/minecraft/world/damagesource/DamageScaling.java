// Stand-in for Minecraft's DamageScaling: the names a damage_type JSON may carry under "scaling".
package net.minecraft.world.damagesource;

import java.util.Locale;

import com.mojang.serialization.Codec;

public enum DamageScaling {
    NEVER,
    WHEN_CAUSED_BY_LIVING_NON_PLAYER,
    ALWAYS;

    /**
     * Unknown names throw; Minecraft's codec returns a parse error.
     */
    public static final Codec<DamageScaling> CODEC = Codec.STRING.xmap(
            name -> DamageScaling.valueOf(name.toUpperCase(Locale.ROOT)),
            scaling -> scaling.getSerializedName());

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
