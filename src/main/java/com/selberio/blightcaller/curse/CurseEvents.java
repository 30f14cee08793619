/*
 * Connects NeoForge game-bus events to the curse logic in Curses, CurseData and CurseModifiers,
 * and register must be called for any of it to run. Every listener except the applicability check
 * returns early on the client, so curse state changes only on the server. Every handler except
 * onLeave catches, logs and swallows exceptions, so a failing curse never escapes into the event
 * bus or the entity's tick. The removal, expiry and death listeners run at LOWEST priority and
 * skip cancelled events, so they only act on outcomes that the other listeners let stand.
 */
package com.selberio.blightcaller.curse;

import com.selberio.blightcaller.Blightcaller;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Drives all curses centrally: ticks the {@link CurseEntry entries} on the server, drops them
 * when their effect is removed, blocks curses on immune entities and restores or forgets them
 * when entities join or leave a level.
 */
public final class CurseEvents {
    private CurseEvents() {}

    /**
     * Adds seven listeners, all to NeoForge.EVENT_BUS and none to the mod bus.
     */
    public static void register() {
        // Ticks the curse entries of every living entity that has any.
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, CurseEvents::onEntityTick);
        // Cleans up after all other listeners, so cancellations are already known.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, MobEffectEvent.Remove.class, CurseEvents::onRemove);
        // Expiry goes to displayExpired rather than dropEntries, so the two paths are handled
        // differently.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, MobEffectEvent.Expired.class, CurseEvents::onExpired);
        // HIGH priority sets the veto before lower-priority Applicable listeners run, and this
        // check runs on both sides.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, MobEffectEvent.Applicable.class, CurseEvents::onApplicable);
        NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, CurseEvents::onJoin);
        NeoForge.EVENT_BUS.addListener(EntityLeaveLevelEvent.class, CurseEvents::onLeave);
        // Removes the curse attribute modifiers on death.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LivingDeathEvent.class, CurseEvents::onDeath);
    }

    private static void onEntityTick(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        // The CurseData.present check keeps entities without curse data from reaching tickAll on
        // every tick.
        if (!(entity instanceof LivingEntity living) || entity.level().isClientSide() || !CurseData.present(entity)) {
            return;
        }
        try {
            Curses.tickAll(living);
        } catch (Exception e) {
            Blightcaller.LOGGER.error("Blightcaller: curse tick on {} failed", entity, e);
        }
    }

    private static void onRemove(MobEffectEvent.Remove event) {
        Holder<MobEffect> effect = event.getEffect();
        LivingEntity entity = event.getEntity();
        try {
            // Server side only.
            if (!event.isCanceled() && !entity.level().isClientSide() && Curses.isCurse(effect)) {
                // Only the entries of this one removed effect are dropped; other curses on the
                // entity keep theirs.
                Curses.dropEntries(entity, effect);
            }
        } catch (Exception e) {
            Blightcaller.LOGGER.error("Blightcaller: clean-up of curse {} on {} failed", effect, entity, e);
        }
    }

    private static void onExpired(MobEffectEvent.Expired event) {
        // The instance can be null on this event, so it is checked before its effect is read.
        MobEffectInstance instance = event.getEffectInstance();
        LivingEntity entity = event.getEntity();
        try {
            // Server side only.
            if (instance != null && !event.isCanceled() && !entity.level().isClientSide()
                    && Curses.isCurse(instance.getEffect())) {
                Curses.displayExpired(entity, instance.getEffect());
            }
        } catch (Exception e) {
            Blightcaller.LOGGER.error("Blightcaller: expiry of curse effect on {} failed", entity, e);
        }
    }

    private static void onApplicable(MobEffectEvent.Applicable event) {
        try {
            MobEffectInstance instance = event.getEffectInstance();
            // Both conditions are needed: non-curse effects and curses on entities that are not
            // immune pass through untouched.
            if (instance != null && Curses.isCurse(instance.getEffect()) && Curses.isImmune(event.getEntity())) {
                // DO_NOT_APPLY keeps the curse effect instance from being added to the entity.
                event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
            }
        } catch (Exception e) {
            Blightcaller.LOGGER.error("Blightcaller: curse immunity check on {} failed", event.getEntity(), e);
        }
    }

    private static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof LivingEntity living) || event.getLevel().isClientSide()) {
            return;
        }
        try {
            // Runs on every server-side join of a living entity, whether or not it carries curse
            // data; Curses.onLoaded decides.
            Curses.onLoaded(living);
        } catch (Exception e) {
            Blightcaller.LOGGER.error("Blightcaller: restoring curses of {} failed", living, e);
        }
    }

    private static void onLeave(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof LivingEntity living) || event.getLevel().isClientSide()) {
            return;
        }
        Curses.forget(living);
    }

    private static void onDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        try {
            // removeAll calls sync with null data, which strips the modifiers of every registered
            // curse that has any, not only of curses with entries.
            if (!event.isCanceled() && !entity.level().isClientSide() && CurseData.present(entity)) {
                CurseModifiers.removeAll(entity);
            }
        } catch (Exception e) {
            Blightcaller.LOGGER.error("Blightcaller: removing curse modifiers of {} failed", entity, e);
        }
    }
}
