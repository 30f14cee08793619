package com.selberio.blightcaller.mixin.client;

import net.minecraft.client.resources.sounds.AbstractSoundInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read access to a sound instance's volume and pitch fields. */
@Mixin(AbstractSoundInstance.class)
public interface AbstractSoundInstanceAccessor {
    /**
     * Field names must match AbstractSoundInstance exactly. This gives read-only access, with no
     * setters.
     */
    @Accessor("volume")
    float blightcaller$volume();

    @Accessor("pitch")
    float blightcaller$pitch();
}
