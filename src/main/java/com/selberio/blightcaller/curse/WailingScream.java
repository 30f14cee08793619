/*
 * Registers a Spell Engine custom impact under HANDLER that passes every impact to
 * SkillMarkers.plainEnfeeble with false as its second argument; register must run before any spell
 * uses that id.
 */
package com.selberio.blightcaller.curse;

import com.selberio.blightcaller.Blightcaller;

import net.minecraft.resources.ResourceLocation;
import net.spell_engine.api.spell.event.SpellHandlers;

/**
 * Wailing Scream: a custom impact that applies a plain enfeeble.
 */
public final class WailingScream {

    public static final String HANDLER = "blightcaller:wailing_scream";

    private WailingScream() {
    }

    public static void register() {
        SpellHandlers.registerCustomImpact(ResourceLocation.parse(HANDLER),
                (action, impact, caster, target, ctx) -> {
                    try {
                        return SkillMarkers.plainEnfeeble(HANDLER, false, action, impact, caster, target, ctx);
                    } catch (Exception e) {
                        Blightcaller.LOGGER.error("Blightcaller: Wailing Scream failed", e);
                        // A thrown exception is logged and reported as an impact with both result
                        // flags false, so it never reaches the spell engine.
                        return new SpellHandlers.ImpactResult(false, false);
                    }
                });
    }
}
