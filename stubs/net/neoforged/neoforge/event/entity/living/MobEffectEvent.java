// Stand-in for NeoForge's MobEffectEvent family: a living entity's effects are checked, added, removed or run out.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

import org.jetbrains.annotations.Nullable;

public abstract class MobEffectEvent extends LivingEvent {
    protected final @Nullable MobEffectInstance effectInstance;

    protected MobEffectEvent(LivingEntity living, @Nullable MobEffectInstance effectInstance) {
        super(living);
        this.effectInstance = effectInstance;
    }

    public @Nullable MobEffectInstance getEffectInstance() {
        return effectInstance;
    }

    /** An effect is about to be removed (not by running out); cancelling keeps it. */
    public static class Remove extends MobEffectEvent implements ICancellableEvent {
        private final Holder<MobEffect> effect;

        public Remove(LivingEntity living, Holder<MobEffect> effect) {
            super(living, living.getEffect(effect));
            this.effect = effect;
        }

        public Holder<MobEffect> getEffect() {
            return effect;
        }
    }

    /** Decides whether an effect may be applied at all. */
    public static class Applicable extends MobEffectEvent {
        public enum Result {
            APPLY,
            DEFAULT,
            DO_NOT_APPLY
        }

        private Result result = Result.DEFAULT;

        public Applicable(LivingEntity living, MobEffectInstance effectInstance) {
            super(living, effectInstance);
        }

        @Override
        public MobEffectInstance getEffectInstance() {
            return effectInstance;
        }

        public void setResult(Result result) {
            this.result = result;
        }

        public Result getResult() {
            return result;
        }

        /** APPLY and DO_NOT_APPLY decide; DEFAULT asks the entity whether the effect can affect it. */
        public boolean getApplicationResult() {
            return switch (result) {
                case APPLY -> true;
                case DO_NOT_APPLY -> false;
                case DEFAULT -> getEntity().canBeAffected(getEffectInstance());
            };
        }
    }

    /** An effect was added, or an existing one of the same kind was updated ({@code oldEffectInstance}). */
    public static class Added extends MobEffectEvent {
        private final @Nullable MobEffectInstance oldEffectInstance;
        private final @Nullable Entity effectSource;

        public Added(LivingEntity living, @Nullable MobEffectInstance oldEffectInstance, MobEffectInstance newEffectInstance,
                @Nullable Entity effectSource) {
            super(living, newEffectInstance);
            this.oldEffectInstance = oldEffectInstance;
            this.effectSource = effectSource;
        }

        @Override
        public MobEffectInstance getEffectInstance() {
            return effectInstance;
        }

        public @Nullable MobEffectInstance getOldEffectInstance() {
            return oldEffectInstance;
        }

        public @Nullable Entity getEffectSource() {
            return effectSource;
        }
    }

    /** An effect ran out; cancelling keeps it on the entity. */
    public static class Expired extends MobEffectEvent implements ICancellableEvent {
        public Expired(LivingEntity living, MobEffectInstance effectInstance) {
            super(living, effectInstance);
        }
    }
}
