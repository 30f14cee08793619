// Stand-in for Spell Engine's SpellExecution: only the impact context that impact handlers receive.
package net.spell_engine.internals;

import net.minecraft.core.Holder;
import net.spell_engine.api.spell.Spell;
import net.spell_power.api.SpellPower;

import org.jetbrains.annotations.Nullable;

public final class SpellExecution {
    private SpellExecution() {}

    /**
     * What an impact is part of: the channel multiplier, the distance falloff, the charge modifier of the
     * cast, the index of the channel tick and the caster's power snapshot.
     */
    public static class ImpactContext {
        private final float channel;
        private final float distance;
        @Nullable private final Spell.Modifier chargeModifier;
        private final int channelTickIndex;
        @Nullable private final SpellPower.Result power;

        public ImpactContext() {
            this(1F, 1F, null, 0, null);
        }

        public ImpactContext(float channel, float distance, @Nullable Spell.Modifier chargeModifier,
                             int channelTickIndex, @Nullable SpellPower.Result power) {
            this.channel = channel;
            this.distance = distance;
            this.chargeModifier = chargeModifier;
            this.channelTickIndex = channelTickIndex;
            this.power = power;
        }

        /** A copy with the distance falloff multiplier (1 = full). */
        public ImpactContext distance(float distance) {
            return new ImpactContext(channel, distance, chargeModifier, channelTickIndex, power);
        }

        public ImpactContext channeled(float channel, int channelTickIndex) {
            return new ImpactContext(channel, distance, chargeModifier, channelTickIndex, power);
        }

        public ImpactContext power(@Nullable SpellPower.Result power) {
            return new ImpactContext(channel, distance, chargeModifier, channelTickIndex, power);
        }

        public ImpactContext chargeModifier(@Nullable Spell.Modifier chargeModifier) {
            return new ImpactContext(channel, distance, chargeModifier, channelTickIndex, power);
        }

        /**
         * The total multiplier of an impact: channel times distance times the charge modifier's power
         * multiplier (1 + power_multiplier).
         */
        public float total(Holder<Spell> spell) {
            float charge = 1F;
            if (chargeModifier != null && chargeModifier.power_modifier != null) {
                charge += chargeModifier.power_modifier.power_multiplier;
            }
            return channel * distance * charge;
        }

        @Nullable
        public Spell.Modifier chargeModifier() {
            return chargeModifier;
        }

        public int channelTickIndex() {
            return channelTickIndex;
        }

        @Nullable
        public SpellPower.Result power() {
            return power;
        }

        public float distance() {
            return distance;
        }
    }
}
