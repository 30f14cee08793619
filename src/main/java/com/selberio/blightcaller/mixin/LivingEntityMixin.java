/*
 * Reworks LivingEntity's hurt handling for damage sources tagged as curse damage and lets all
 * other damage through both hooks unchanged. The playHurtSound hook cancels curse sounds
 * everywhere. The handleDamageEvent hook cancels the vanilla body only on the client and redoes
 * part of it by hand, with the flash and the sound each checked against their own client config
 * switch.
 */
package com.selberio.blightcaller.mixin;

import com.selberio.blightcaller.config.BlightcallerClientConfig;
import com.selberio.blightcaller.curse.CurseDamage;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.WalkAnimationState;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Curse damage skips the vanilla hurt sound. On the client, the vanilla damage event handling is
 * replaced for curse damage: the hurt flash and hurt sound are each played only when enabled in
 * the client config.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {
    /**
     * These vanilla fields and methods are shadowed so the replacement handler below can write and
     * call them directly, as the cancelled vanilla body would have.
     */
    @Shadow @Final
    public WalkAnimationState walkAnimation;

    @Shadow
    public int hurtTime;

    @Shadow
    public int hurtDuration;

    @Shadow @Nullable
    private DamageSource lastDamageSource;

    @Shadow
    private long lastDamageStamp;

    @Shadow @Nullable
    protected abstract SoundEvent getHurtSound(DamageSource damageSource);

    @Shadow
    protected abstract float getSoundVolume();

    @Inject(method = "playHurtSound", at = @At("HEAD"), cancellable = true)
    private void blightcaller$curseTickSound(DamageSource damageSource, CallbackInfo ci) {
        // The tag check comes first, so any other damage source returns without cancelling and
        // vanilla plays its sound as usual.
        if (damageSource.is(CurseDamage.CURSE)) {
            ci.cancel();
        }
    }

    @Inject(method = "handleDamageEvent", at = @At("HEAD"), cancellable = true)
    private void blightcaller$curseTickFeedback(DamageSource damageSource, CallbackInfo ci) {
        if (!damageSource.is(CurseDamage.CURSE)) {
            return;
        }

        LivingEntity self = (LivingEntity) (Object) this;
        // On the server the vanilla handleDamageEvent still runs for curse damage; only the client
        // path is replaced.
        if (!self.level().isClientSide()) {
            return;
        }

        // After this cancel none of the vanilla method runs, so each effect it would have applied
        // either happens in the lines below or does not happen at all.
        ci.cancel();

        // Set before any config check, so the 20-tick value applies whether or not the flash or
        // sound is enabled.
        self.invulnerableTime = 20;

        if (BlightcallerClientConfig.curseTickFlash()) {
            this.walkAnimation.setSpeed(1.5F);
            this.hurtDuration = 10;
            // hurtTime starts equal to hurtDuration (10), so the flash begins at its full length
            // and counts down from there.
            this.hurtTime = this.hurtDuration;
        }

        if (BlightcallerClientConfig.curseTickSound() && !self.isSilent() && !self.isDeadOrDying()) {
            SoundEvent sound = this.getHurtSound(damageSource);
            // getHurtSound may return null for entities without a hurt sound; nothing is played
            // then.
            if (sound != null) {
                // playLocalSound plays on this client only and sends nothing to other players, and
                // the final false turns off the distance delay.
                self.level().playLocalSound(
                    self.getX(), self.getY(), self.getZ(),
                    sound, self.getSoundSource(),
                    this.getSoundVolume(), self.getVoicePitch(),
                    false);
            }
        }

        // Record the damage as the vanilla handling would.
        this.lastDamageSource = damageSource;
        this.lastDamageStamp = self.level().getGameTime();
    }
}
