// Stand-in for Minecraft's MobEffectInstance: one running effect with duration, amplifier and display flags.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance {
    public static final int INFINITE_DURATION = -1;

    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;
    /** Ticks this instance has run; stands in for the duration of an infinite effect. */
    private int elapsed;

    public MobEffectInstance(Holder<MobEffect> effect) {
        this(effect, 0, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient,
                             boolean visible, boolean showIcon) {
        this.effect = canonical(effect);
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    /**
     * The registry's own holder for the effect's value when it is registered, so instances and
     * effect maps use one holder per effect whichever holder (deferred or registry) a caller had.
     */
    public static Holder<MobEffect> canonical(Holder<MobEffect> effect) {
        return BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect.value());
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isInfiniteDuration() {
        return duration == INFINITE_DURATION;
    }

    public String getDescriptionId() {
        return effect.value().getDescriptionId();
    }

    /**
     * Merges a new application of the same effect into this one: a higher amplifier takes over
     * amplifier and duration; the same amplifier only lengthens the duration. True if anything changed.
     */
    public boolean update(MobEffectInstance other) {
        boolean changed = false;
        // Minecraft keeps the replaced weaker instance, or a weaker but longer new one, as a
        // hidden effect that resumes when the stronger one ends; this stub drops both.
        if (other.amplifier > this.amplifier) {
            this.amplifier = other.amplifier;
            this.duration = other.duration;
            changed = true;
        } else if (other.amplifier == this.amplifier && longer(other.duration, this.duration)) {
            this.duration = other.duration;
            changed = true;
        }
        if (other.ambient != this.ambient) {
            this.ambient = other.ambient;
            changed = true;
        }
        if (other.visible != this.visible) {
            this.visible = other.visible;
            changed = true;
        }
        if (other.showIcon != this.showIcon) {
            this.showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    private static boolean longer(int candidate, int current) {
        if (current == INFINITE_DURATION) return false;
        return candidate == INFINITE_DURATION || candidate > current;
    }

    /**
     * Runs one tick on the entity: the effect tick when due, then one tick off the duration.
     * Returns whether the instance is still running afterwards.
     */
    public boolean tick(LivingEntity entity) {
        if (!isInfiniteDuration() && duration <= 0) {
            return false;
        }
        int shownDuration = isInfiniteDuration() ? elapsed : duration;
        MobEffect value = effect.value();
        if (value.shouldApplyEffectTickThisTick(shownDuration, amplifier) && !value.applyEffectTick(entity, amplifier)) {
            return false;
        }
        elapsed++;
        if (!isInfiniteDuration()) {
            duration--;
        }
        return isInfiniteDuration() || duration > 0;
    }

    @Override
    public String toString() {
        return getDescriptionId() + " x " + (amplifier + 1) + ", Duration: "
                + (isInfiniteDuration() ? "infinite" : Integer.toString(duration));
    }
}
