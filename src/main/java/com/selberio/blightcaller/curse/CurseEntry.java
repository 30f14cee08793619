package com.selberio.blightcaller.curse;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

import org.jetbrains.annotations.Nullable;

/**
 * One active curse application on one target. Multiple entries stack; {@code power} is the
 * caster's spell power at cast time and {@code factor} the share of it that the curse deals.
 *
 * <p>{@link #end} is fractional and only floored by {@link #expires()}.
 */
public final class CurseEntry {
    /**
     * The caster and chain fields are optional, so a null value is left out of the data. Fields
     * with defaults still decode when absent, as false, 1.0, 0 or 0.0. viewSince and viewDeepening
     * are not encoded, so they come back as -1 and 0.
     */
    public static final Codec<CurseEntry> CODEC = RecordCodecBuilder.create(i -> i
            .group(
                    UUIDUtil.CODEC.optionalFieldOf("caster").forGetter(e -> Optional.ofNullable(e.caster)),
                    Codec.DOUBLE.fieldOf("power").forGetter(e -> e.power),
                    Codec.DOUBLE.fieldOf("factor").forGetter(e -> e.factor),
                    Codec.BOOL.optionalFieldOf("critical", false).forGetter(e -> e.critical),
                    Codec.DOUBLE.optionalFieldOf("critical_damage", 1.0D).forGetter(e -> e.criticalDamage),
                    Codec.LONG.fieldOf("next_tick").forGetter(e -> e.nextTick),
                    Codec.DOUBLE.fieldOf("end").forGetter(e -> e.end),
                    Codec.INT.optionalFieldOf("jumps", 0).forGetter(e -> e.jumps),
                    UUIDUtil.CODEC.optionalFieldOf("chain").forGetter(e -> Optional.ofNullable(e.chain)),
                    Codec.INT.optionalFieldOf("ticks", 0).forGetter(e -> e.ticks),
                    Codec.BOOL.optionalFieldOf("transferred", false).forGetter(e -> e.transferred),
                    Codec.LONG.optionalFieldOf("next_spread", 0L).forGetter(e -> e.nextSpread),
                    Codec.DOUBLE.optionalFieldOf("enervation", 0.0D).forGetter(e -> e.enervation),
                    Codec.DOUBLE.optionalFieldOf("full", 0.0D).forGetter(e -> e.full)
            )
            .apply(i, (caster, power, factor, critical, criticalDamage, nextTick, end, jumps, chain, ticks, transferred, nextSpread, enervation, full) -> {
                // nextSpread, enervation and full are not constructor parameters, so they are set
                // on the new entry afterwards.
                CurseEntry e = new CurseEntry(caster.orElse(null), power, factor, critical, criticalDamage, nextTick, end, jumps, chain.orElse(null), ticks, transferred);
                e.nextSpread = nextSpread;
                e.enervation = enervation;
                e.full = full;
                return e;
            })
    );

    /** The caster, {@code null} if there is none. */
    public final @Nullable UUID caster;

    public final double power;

    public final double factor;

    /** Whether the cast was a critical strike. */
    public final boolean critical;

    /**
     * This decodes as 1.0 when the field is absent.
     */
    public final double criticalDamage;

    /** The tick at which this entry ticks next. */
    public long nextTick;

    /** End tick of the curse, fractional. */
    public double end;

    /** Chain depth. */
    public final int jumps;

    /** The chain this entry belongs to, {@code null} if none. */
    public final @Nullable UUID chain;

    /** Ticks this entry has run. */
    public int ticks;

    /** Whether this entry has been transferred. */
    public final boolean transferred;

    /** Game time at which the next spread becomes due. */
    public long nextSpread;

    public double enervation;

    public double full;

    /** Not saved. */
    public long viewSince = -1L;

    /** Not saved. */
    public int viewDeepening;

    /**
     * nextSpread, enervation and full start at 0, and viewSince starts at -1.
     */
    public CurseEntry(@Nullable UUID caster, double power, double factor, boolean critical, double criticalDamage, long nextTick, double end,
                      int jumps, @Nullable UUID chain, int ticks, boolean transferred) {
        this.caster = caster;
        this.power = power;
        this.factor = factor;
        this.critical = critical;
        this.criticalDamage = criticalDamage;
        this.nextTick = nextTick;
        this.end = end;
        this.jumps = jumps;
        this.chain = chain;
        this.ticks = ticks;
        this.transferred = transferred;
    }

    /**
     * The end tick of this entry, floored.
     */
    public long expires() {
        // Floor before the cast, because a bare long cast truncates toward zero. For example, end
        // 120.75 gives 120, but end -0.5 gives -1 rather than 0.
        return (long) Math.floor(end);
    }

    /** {@code null}-safe caster equality. */
    public boolean sameCaster(@Nullable UUID other) {
        // Two absent casters count as the same caster. A null caster never matches a non-null
        // UUID.
        return caster == null ? other == null : caster.equals(other);
    }

    @Override
    public String toString() {
        return "CurseEntry{"
                + "caster=" + caster
                + ", power=" + power
                + ", factor=" + factor
                + ", critical=" + critical
                + ", criticalDamage=" + criticalDamage
                + ", nextTick=" + nextTick
                + ", end=" + end
                + ", jumps=" + jumps
                + ", chain=" + chain
                + ", ticks=" + ticks
                + ", transferred=" + transferred
                + ", nextSpread=" + nextSpread
                + ", enervation=" + enervation
                + ", full=" + full
                + '}';
    }
}
