/*
 * Registers the mod's sound events on a deferred register: casting, release and impact for each
 * listed spell, plus a few extra spell sounds and single-moment sounds. Each one is a
 * variable-range event whose id comes from Blightcaller.id of its name. Only the moment sounds are
 * kept in public holders for code to play; the rest exist by id for the spell definitions.
 * register(IEventBus) must be called with the mod bus before any of them exists.
 */
package com.selberio.blightcaller.fx;

import com.selberio.blightcaller.Blightcaller;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's sound events: the casting, release and impact sounds of its spells, plus the sounds
 * of single moments that code plays directly.
 */
public final class BlightcallerSounds {

    private BlightcallerSounds() {
    }

    /**
     * This field must stay above the static block, because static initialisers run in source order
     * and the block's calls to register need SOUNDS to be set already.
     */
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "blightcaller");

    public static final Holder<SoundEvent> LAST_RITES_BURST;
    public static final Holder<SoundEvent> CURSE_LEVEL;
    public static final Holder<SoundEvent> ENFEEBLE_SAG;
    public static final Holder<SoundEvent> PESTILENCE_JUMP;
    public static final Holder<SoundEvent> DEATH;

    static {
        // Spell sounds, played by id from the spell definitions.
        for (String spell : new String[]{"hex_bolt", "blight_burst", "soul_rot", "enfeeble", "gravebind", "pestilence",
                "drain_soul"}) {
            register("spell." + spell + ".casting");
            register("spell." + spell + ".release");
            register("spell." + spell + ".impact");
        }
        register("spell.drain_soul.start");
        register("spell.last_rites.release");
        register("spell.last_rites.impact");
        LAST_RITES_BURST = register("moment.last_rites.burst");
        CURSE_LEVEL = register("moment.curse_level");
        ENFEEBLE_SAG = register("moment.enfeeble.sag");
        PESTILENCE_JUMP = register("moment.pestilence.jump");
        DEATH = register("moment.death");
    }

    private static Holder<SoundEvent> register(String name) {
        // createVariableRangeEvent makes a sound whose hearing range grows with the volume it is
        // played at.
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(Blightcaller.id(name)));
    }

    public static void register(IEventBus modBus) {
        SOUNDS.register(modBus);
    }
}
