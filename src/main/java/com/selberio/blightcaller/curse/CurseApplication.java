package com.selberio.blightcaller.curse;

import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.spell_power.api.SpellPower;

import org.jetbrains.annotations.Nullable;

/**
 * The description of one curse application — a pure value, no behaviour. It is handed to
 * {@link Curses#apply}: the effect, who caused it, the combat stats ({@code power} is the
 * <em>base</em> value), the factor, the base duration, whether a re-cast extends, and how many
 * jumps may still follow.
 */
public record CurseApplication(
        Holder<MobEffect> curse,
        @Nullable UUID caster,
        double power,
        boolean critical,
        double criticalDamage,
        double factor,
        double durationTicks,
        boolean extend,
        int jumps,
        @Nullable UUID chain,
        boolean transferred,
        int amplifier) {

    /** Sentinel amplifier meaning "use {@link CurseEffect#defaultAmplifier}". */
    public static final int DEFAULT_AMPLIFIER = -1;

    /** Convenience constructor with the default amplifier. */
    public CurseApplication(Holder<MobEffect> curse, @Nullable UUID caster, double power,
                            boolean critical, double criticalDamage, double factor,
                            double durationTicks, boolean extend, int jumps,
                            @Nullable UUID chain, boolean transferred) {
        // DEFAULT_AMPLIFIER is the sentinel for "ask the effect for its default amplifier".
        this(curse, caster, power, critical, criticalDamage, factor, durationTicks, extend,
                jumps, chain, transferred, DEFAULT_AMPLIFIER);
    }

    /** Shared constructor for every cast: no chain, no jumps left, amplifier default. */
    public static CurseApplication cast(Holder<MobEffect> curse, @Nullable LivingEntity caster,
                                        SpellPower.Result power, double factor,
                                        double durationTicks, RandomSource random) {
        // A null caster gives an application with no caster. Only the base power is stored, and it
        // always extends, has 0 jumps, no chain and is not transferred.
        return new CurseApplication(curse,
                caster == null ? null : caster.getUUID(),
                power.baseValue(),
                rollCritical(power.criticalChance(), random),
                power.criticalDamage(),
                factor,
                durationTicks,
                true, 0, null, false);
    }

    /**
     * The critical-strike roll for curse casts. A positive chance is required before consuming
     * randomness.
     */
    public static boolean rollCritical(double criticalChance, RandomSource random) {
        // A chance of zero or less draws no random number, so the random sequence is unchanged. A
        // chance of 1 or more always crits.
        return criticalChance > 0 && random.nextDouble() < criticalChance;
    }

    /** A copy with an explicit amplifier. */
    public CurseApplication withAmplifier(int value) {
        // Each with-method returns a new record with one field changed and every other field
        // copied.
        return new CurseApplication(curse, caster, power, critical, criticalDamage, factor,
                durationTicks, extend, jumps, chain, transferred, value);
    }

    /** A copy that does not extend on re-cast. */
    public CurseApplication withoutExtension() {
        return new CurseApplication(curse, caster, power, critical, criticalDamage, factor,
                durationTicks, false, jumps, chain, transferred, amplifier);
    }

    /** A copy with the given chain id. */
    public CurseApplication withChain(@Nullable UUID id) {
        return new CurseApplication(curse, caster, power, critical, criticalDamage, factor,
                durationTicks, extend, jumps, id, transferred, amplifier);
    }

    public @Nullable UUID caster() { return caster; }

    public @Nullable UUID chain() { return chain; }
}
