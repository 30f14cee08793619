package com.selberio.blightcaller.curse;

import com.selberio.blightcaller.Blightcaller;
import com.selberio.blightcaller.attribute.BlightcallerAttributes;
import com.selberio.blightcaller.config.BlightcallerConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.entity.PartEntity;
import net.spell_engine.compat.MultipartEntityCompat;

import org.jetbrains.annotations.Nullable;

/**
 * Runtime of the curse effects: applying, ticking, sap, extension, removal,
 * cleanup and the synced view. The curse entries live in the curse data
 * attachment; a vanilla effect only displays them.
 */
public final class Curses {
    /**
     * Cap for curseLevel only. curseCount can exceed it, so a count of 5 gives level 3. An entity
     * without data gives 0 for both.
     */
    public static final int MAX_CURSE_LEVEL = 3;

    private Curses() {
    }

    public static boolean isCurse(Holder<MobEffect> effect) {
        return effect.is(CurseEffects.CURSES);
    }

    public static boolean isImmune(LivingEntity entity) {
        return entity.getType().is(CurseEffects.CURSE_IMMUNE);
    }

    /**
     * The living entity behind a target — the target itself, or the owner of
     * a multipart entity.
     */
    @Nullable
    public static LivingEntity living(@Nullable Entity target) {
        if (target instanceof LivingEntity living) {
            return living;
        }
        if (target == null) {
            return null;
        }
        // Spell Engine's multipart owner is tried first, and the NeoForge part parent is the
        // fallback. An owner that is not living yields null.
        var owner = MultipartEntityCompat.getOwner(target);
        if (owner == null && target instanceof PartEntity<?> part) {
            owner = part.getParent();
        }
        return owner instanceof LivingEntity living ? living : null;
    }

    /**
     * Does this effect deal curse damage at all? Effects that are not curse
     * effects count as damaging.
     */
    public static boolean dealsDamage(MobEffect effect) {
        // Only a CurseEffect can opt out of damage, so any other effect is treated as damaging.
        return !(effect instanceof CurseEffect curse) || curse.dealsDamage();
    }

    // --- status queries ---

    public static int curseLevel(LivingEntity entity) {
        return Math.min(MAX_CURSE_LEVEL, curseCount(entity));
    }

    /**
     * The actually present curse count (uncapped) — in contrast to
     * {@link #curseLevel}, which is capped at {@link #MAX_CURSE_LEVEL}.
     */
    public static int curseCount(LivingEntity entity) {
        return data(entity).map(CurseData::curseCount).orElse(0);
    }

    public static boolean hasCurse(LivingEntity entity, Holder<MobEffect> curse) {
        return !entries(entity, curse).isEmpty();
    }

    /**
     * Same check by registry ID rather than by holder — for callers that only
     * have the effect.
     */
    public static boolean hasEntries(LivingEntity entity, MobEffect effect) {
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(effect);
        // An effect with no registry key yields false rather than looking up a null id.
        return id != null && data(entity).map(data -> !data.entries(id).isEmpty()).orElse(false);
    }

    public static Optional<CurseData> data(LivingEntity entity) {
        return entity.getExistingData(CurseData.TYPE);
    }

    public static List<CurseEntry> entries(LivingEntity entity, Holder<MobEffect> curse) {
        ResourceLocation id = id(curse);
        // Returns a copy, so callers cannot change the stored list. Without data this is an empty
        // list.
        return data(entity).map(data -> List.copyOf(data.entries(id))).orElse(List.of());
    }

    public static int amplifier(LivingEntity entity, Holder<MobEffect> curse) {
        ResourceLocation id = id(curse);
        return data(entity).map(data -> data.amplifier(id)).orElse(0);
    }

    // --- application ---

    /**
     * Effective duration for a new curse entry. Extending applications that
     * were not transferred get the caster's curse duration bonus; all others
     * keep the plain duration.
     */
    public static double finalDuration(
            CurseApplication app,
            @Nullable LivingEntity casterEntity) {
        // Transferred applications never get the bonus, so passing a curse on does not stretch it
        // again. Example: 100 ticks with a bonus of 0.25 gives 125.0.
        if (app.extend() && !app.transferred()) {
            double bonus = BlightcallerAttributes.curseDurationBonus(casterEntity);
            return app.durationTicks() * (1.0 + bonus);
        }
        return app.durationTicks();
    }

    /**
     * Applies a curse with caster provenance; returns the entry or {@code
     * null} (immune, wrong effect, dead, too short). The effect display
     * follows the entries (latest expiry, ticks clipped to the int range).
     */
    @Nullable
    public static CurseEntry apply(
            LivingEntity target,
            CurseApplication app) {
        // Only the server applies curses. Dead, immune and non-curse targets get nothing and
        // return null.
        if (!(target.level() instanceof ServerLevel serverLevel)
                || target.isDeadOrDying()
                || !isCurse(app.curse()) || isImmune(target)) {
            return null;
        }
        LivingEntity casterEntity = CurseDamage.resolveCaster(serverLevel, app.caster());
        double duration = finalDuration(app, casterEntity);
        // Anything shorter than one tick after the bonus is refused, so a large negative bonus can
        // cancel an application.
        if (duration < 1.0) {
            return null;
        }
        long now = serverLevel.getGameTime();
        int interval = BlightcallerConfig.get(BlightcallerConfig.CURSE_TICK_INTERVAL);
        ResourceLocation id = id(app.curse());
        CurseData data = target.getData(CurseData.TYPE);
        // Stale entries are dropped first, so a curse whose effect was removed counts as fresh
        // again below.
        dropMissingDisplays(target, data);
        List<CurseEntry> entries = data.entriesForWrite(id);
        // Decided before the new entry is added. It controls the amplifier rule and whether a
        // start is recorded.
        boolean fresh = entries.isEmpty();
        CurseEntry existing = null;
        for (CurseEntry entry : entries) {
            // Each caster has at most one entry per curse; only the first match is replaced.
            if (entry.sameCaster(app.caster())) {
                existing = entry;
                break;
            }
        }
        double end = now + duration;
        CurseEntry entry;
        if (existing != null) {
            // same caster: keeps tick grid, tick count and spread timer, end keeps the longer one
            entry = new CurseEntry(app.caster(), app.power(),
                    app.factor(), app.critical(), app.criticalDamage(),
                    existing.nextTick, Math.max(existing.end, end),
                    app.jumps(), app.chain(), existing.ticks, app.transferred());
            // The spread timer is carried over by hand because the constructor does not take it.
            entry.nextSpread = existing.nextSpread;
            // Replaced in place, so the entry order stays the same.
            entries.set(entries.indexOf(existing), entry);
        } else {
            // The first damage comes one interval after application, not at once. Example:
            // interval 20, applied at tick 1000, first tick at 1020.
            entry = new CurseEntry(app.caster(), app.power(),
                    app.factor(), app.critical(), app.criticalDamage(),
                    now + interval, end, app.jumps(), app.chain(), 0, app.transferred());
            entries.add(entry);
        }
        // Full span from now; caps later extensions of this entry.
        entry.full = entry.end - now;
        // Amplifier: the explicit one, else the effect's default; a running
        // curse keeps the higher one.
        int requested = app.amplifier() >= 0 ? app.amplifier()
                : app.curse().value() instanceof CurseEffect curseEffect
                        ? curseEffect.defaultAmplifier(target) : 0;
        // A fresh curse takes the requested amplifier even if lower. A running curse never drops
        // its amplifier.
        int amplifier = fresh ? requested : Math.max(data.amplifier(id), requested);
        data.setAmplifier(id, amplifier);
        if (fresh) {
            // The start is recorded only for the first application, so reapplying keeps the view's
            // start.
            STARTS.computeIfAbsent(target.getUUID(), key -> new HashMap<>()).put(id, now);
        }
        // Display follows the latest expiry of all entries.
        data.setShown(id, showEffect(target, app.curse(), entries, now, amplifier,
                casterEntity));
        finishChange(target, data);
        return entry;
    }

    /**
     * Shows a curse as a vanilla effect lasting until the latest expiry of
     * its entries. Longer durations refresh by a plain add; if the entries
     * expire sooner than the effect, or the amplifier differs, the effect is
     * force-added with the correct values.
     *
     * @return whether the effect is shown
     */
    static boolean showEffect(LivingEntity target, Holder<MobEffect> curse,
            List<CurseEntry> entries, long now, int amplifier,
            @Nullable LivingEntity source) {
        // Starting at now keeps the remaining time from going negative.
        long latest = now;
        for (CurseEntry entry : entries) {
            latest = Math.max(latest, entry.expires());
        }
        // remaining runtime, clipped to the int range
        int wanted = (int) Math.min(Integer.MAX_VALUE - 1L, latest - now) + 1;
        MobEffectInstance shown = target.getEffect(curse);
        if (shown == null) {
            // addEffect can be refused, so the result is checked against hasEffect.
            return target.addEffect(instance(curse, wanted, amplifier), source)
                    && target.hasEffect(curse);
        }
        // Entries never shorten or change an infinite effect; it counts as shown.
        if (shown.isInfiniteDuration()) {
            return true; // an infinite effect is left as it is
        }
        // Same amplifier and a longer wanted duration: a plain add is enough.
        if (shown.getAmplifier() == amplifier
                && shown.getDuration() < wanted) {
            target.addEffect(instance(curse, wanted, amplifier), source); // refreshes
        } else if (shown.getAmplifier() != amplifier
                || shown.getDuration() > wanted) {
            // vanilla addEffect keeps the longer duration — only a hard overwrite fits the entries
            target.forceAddEffect(instance(curse, wanted, amplifier), source);
        }
        return target.hasEffect(curse);
    }

    private static MobEffectInstance instance(Holder<MobEffect> curse, int duration, int amplifier) {
        // not ambient, no particles, icon shown
        return new MobEffectInstance(curse, duration, amplifier, false, false, true);
    }

    // --- ticking ---

    /**
     * Advances all curses by one tick (damage at their intervals, expiry),
     * drops ended saps and keeps the modifiers and the view in sync.
     */
    static void tickAll(LivingEntity entity) {
        Optional<CurseData> optional = data(entity);
        // Runs only on the server, and only for entities that already have curse data.
        if (optional.isEmpty() || !(entity.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        CurseData data = optional.get();
        // Entries whose shown effect is gone are dropped
        boolean changed = dropMissingDisplays(entity, data);
        long now = serverLevel.getGameTime();
        // Ended saps are dropped
        changed |= data.dropEndedSaps(now);
        int interval = BlightcallerConfig.get(BlightcallerConfig.CURSE_TICK_INTERVAL);
        boolean spreads = false;
        // Reset before the loop; tickCurse sets it for any curse this tick.
        viewChanged = false;
        // snapshot of the ids (ticking may remove curses)
        for (ResourceLocation id : List.copyOf(data.all().keySet())) {
            List<CurseEntry> entries = data.entries(id);
            if (entries.isEmpty()) {
                continue;
            }
            var opt = BuiltInRegistries.MOB_EFFECT.getHolder(id);
            if (opt.isEmpty() || !isCurse(opt.get())) {
                data.remove(id); // unknown or no longer a curse
                changed = true;
                continue;
            }
            try {
                // tickCurse removes ended entries from this list in place, so the isEmpty check
                // below sees the result.
                changed |= tickCurse(entity, opt.get().value(), entries, now, interval);
                // Pestilence spreads after the loop — only while entries remain
                spreads |= Pestilence.isPestilence(opt.get()) && !entries.isEmpty();
            } catch (Exception e) {
                // A failing curse must not stop the tick of all others: log, drop it, continue.
                Blightcaller.LOGGER.error(
                        "Blightcaller: curse tick of {} on {} failed, curse removed",
                        id, entity, e);
                data.remove(id);
                changed = true;
            }
        }
        // Spreads once per tick, however many Pestilence entries exist, and only if the entity
        // survived the damage.
        if (spreads && entity.isAlive()) {
            Pestilence.spread(entity);
        }
        GravebindFlight.tick(entity, data);
        // finishChange also syncs the view, so the separate sync is only needed when nothing else
        // changed.
        if (changed) {
            finishChange(entity, data);
        } else if (viewChanged) {
            // only a deepening step changed: resync the view
            syncView(entity, data);
        }
    }

    /** Set by {@link #tickCurse} when a deepening step changed — the view is then resynced. */
    private static boolean viewChanged;

    /**
     * Advances a single kind of curse: deals the damage of the entries due
     * now (including a fractional last tick) and drops the expired ones.
     */
    private static boolean tickCurse(LivingEntity entity, MobEffect effect, List<CurseEntry> entries,
            long now, int interval) {
        boolean changed = false;
        boolean damaging = dealsDamage(effect);
        for (CurseEntry entry : List.copyOf(entries)) {
            // On the expiry tick itself the entry still deals damage; it is dropped only
            // afterwards.
            if (now > entry.expires()) {
                // already past its expiry
                entries.remove(entry);
                changed = true;
                continue;
            }
            double due = 0;
            boolean grid = false;
            // No grid tick lands after the end. The remainder is covered by the fractional last
            // tick.
            if (now >= entry.nextTick && entry.nextTick <= entry.end) {
                due = 1;
                grid = true;
                // The counter advances even for non-damaging curses and dead targets.
                entry.ticks++;
                long tick = entry.nextTick + interval;
                // Missed ticks are not paid out. Example: interval 20, nextTick 1000, now 1045:
                // 1020 is not after now, so the next tick is 1065.
                entry.nextTick = tick > now ? tick : now + interval; // covers catch-up
            }
            boolean expiring = now >= entry.expires();
            if (expiring) {
                // Fractional last tick: the share of an interval the entry ran
                // past its last full tick.
                double last = entry.nextTick - interval;
                // Example: interval 20, last grid tick 1180, end 1190 gives a factor of 0.5. A
                // factor of 1 or more is already covered by a grid tick. Shares under 1e-6 are
                // ignored.
                double factor = (entry.end - last) / interval;
                if (factor > 1e-6 && factor < 1) {
                    due += factor;
                }
            }
            if (damaging && due > 0 && entity.isAlive()) {
                // ticks = number of the current tick
                CurseDamage.tick(entity, entry, due, grid ? entry.ticks : entry.ticks + 1);
                // The view step is rechecked only on grid ticks, where the count changes.
                if (grid && entity.level() instanceof ServerLevel level) {
                    // deepening step changed → resync the view
                    int step = DeepeningRot.viewStep(level, entry);
                    if (step != entry.viewDeepening) {
                        entry.viewDeepening = step;
                        viewChanged = true;
                    }
                }
            }
            if (expiring) {
                entries.remove(entry);
                changed = true;
            }
        }
        return changed;
    }

    // --- sap ---

    /**
     * Stacks a sap. Not tied to a curse — so works on uncursed targets.
     * Refused for immune targets.
     */
    public static boolean sap(LivingEntity target, @Nullable UUID caster, double intensity, double durationTicks) {
        if (!(target.level() instanceof ServerLevel level) || target.isDeadOrDying()
                || isImmune(target) || intensity <= 0 || durationTicks < 1) {
            return false;
        }
        long now = level.getGameTime();
        // Intensity is capped at 1, so 2.5 is stored as 1. getData creates the attachment on an
        // uncursed target.
        target.getData(CurseData.TYPE).sap(caster, Math.min(1, intensity), now + durationTicks, now);
        return true;
    }

    // --- Extend own curses ---

    /**
     * Extends every running curse entry of the caster on the target, capped
     * at now plus the entry's full span; Pestilence is excluded.
     *
     * @param ticks tick amount to extend
     * @return the number of extended entries
     */
    public static int extendOwn(LivingEntity target, UUID caster, double ticks) {
        Optional<CurseData> optional = data(target);
        // A null caster extends nothing.
        if (optional.isEmpty() || caster == null || ticks <= 0
                || !(target.level() instanceof ServerLevel level) || target.isDeadOrDying()) {
            return 0;
        }
        CurseData data = optional.get();
        long now = level.getGameTime();
        CurseView myView = target.getExistingData(CurseView.type()).orElse(null);
        int extended = 0;
        for (var forId : data.all().entrySet()) {
            var opt = BuiltInRegistries.MOB_EFFECT.getHolder(forId.getKey());
            if (opt.isEmpty() || !isCurse(opt.get()) || Pestilence.isPestilence(opt.get())) {
                continue;
            }
            boolean touched = false;
            for (CurseEntry entry : forId.getValue()) {
                // Entries with no full span, or already expired, are never extended.
                if (!caster.equals(entry.caster) || entry.full <= 0 || now > entry.expires()) {
                    continue;
                }
                // Example: now 1100, end 1150, full 200. 100 ticks gives 1250. 300 ticks is capped
                // at 1300.
                double newEnd = Math.min(entry.end + ticks, now + entry.full);
                // The tolerance keeps rounding noise from counting as an extension.
                if (newEnd <= entry.end + 1e-9) {
                    continue; // no real extension (cap reached)
                }
                // Keep the start the view showed for this entry before its expiry changes.
                if (entry.viewSince < 0 && myView != null) {
                    var line = myView.line(opt.get());
                    if (line != null) {
                        for (var view : line.casters()) {
                            if (view.end() == entry.expires()
                                    && Objects.equals(view.caster().orElse(null), caster)) {
                                entry.viewSince = view.since();
                                break;
                            }
                        }
                    }
                }
                entry.end = newEnd;
                touched = true;
                extended++;
            }
            // Only shown curses are redisplayed; an unshown curse stays unshown.
            if (touched && data.shown(forId.getKey())) {
                data.setShown(forId.getKey(), showEffect(target, opt.get(), forId.getValue(), now,
                        data.amplifier(forId.getKey()), null));
            }
        }
        if (extended > 0) {
            finishChange(target, data);
        }
        return extended;
    }

    // --- removal for rules ---

    /**
     * Removes all entries of a caster from a curse. The effect display
     * follows the remaining entries, or is removed.
     *
     * @return the removed entries
     */
    public static List<CurseEntry> removeEntries(LivingEntity target, Holder<MobEffect> curse, @Nullable UUID caster) {
        Optional<CurseData> optional = data(target);
        if (optional.isEmpty() || !(target.level() instanceof ServerLevel level)) {
            return List.of();
        }
        CurseData data = optional.get();
        ResourceLocation id = id(curse);
        List<CurseEntry> entries = data.entries(id);
        List<CurseEntry> removed = new ArrayList<>();
        for (CurseEntry entry : List.copyOf(entries)) {
            if (entry.sameCaster(caster)) {
                entries.remove(entry);
                removed.add(entry);
            }
        }
        if (removed.isEmpty()) {
            return removed;
        }
        // Read before data.remove(id) drops the curse.
        boolean shown = data.shown(id);
        if (entries.isEmpty()) {
            data.remove(id);
            finishChange(target, data);
            // The entries are already gone when the effect is removed.
            if (shown) {
                target.removeEffect(curse);
            }
        } else {
            if (shown) {
                data.setShown(id, showEffect(target, curse, entries, level.getGameTime(),
                        data.amplifier(id), null));
            }
            finishChange(target, data);
        }
        return removed;
    }

    /**
     * Curse damage per second of an entry on this target: the damage of one
     * tick converted into a rate by the tick interval.
     */
    public static double damagePerSecond(LivingEntity target, Holder<MobEffect> curse, CurseEntry entry) {
        if (!dealsDamage(curse.value())) {
            return 0;
        }
        int interval = BlightcallerConfig.get(BlightcallerConfig.CURSE_TICK_INTERVAL);
        // 20 ticks per second. Example: 4 damage per tick at interval 40 gives 2.0 per second.
        return CurseDamage.amount(target, entry) * 20.0 / interval;
    }

    /** Removes all entries of a curse. */
    static void dropEntries(LivingEntity entity, Holder<MobEffect> curse) {
        data(entity).ifPresent(data -> {
            // finishChange runs only when something was actually removed.
            if (data.all().containsKey(id(curse))) {
                data.remove(id(curse));
                finishChange(entity, data);
            }
        });
    }

    /** Marks only the display as gone (entries keep ticking). */
    static void displayExpired(LivingEntity entity, Holder<MobEffect> curse) {
        data(entity).ifPresent(data -> {
            ResourceLocation id = id(curse);
            if (data.shown(id)) {
                // From now on dropMissingDisplays skips this curse, so removing its effect no
                // longer drops the entries.
                data.setShown(id, false);
            }
        });
    }

    // --- administrative cleanup ---

    /**
     * Removes all (or only one) curse effects and their entries. Returns the
     * number of removed curses. Both the entries and the active curse effects
     * are considered, since either side may exist without the other.
     */
    public static int clear(LivingEntity entity, @Nullable Holder<MobEffect> only) {
        List<Holder<MobEffect>> curses = new ArrayList<>();
        data(entity).ifPresent(data -> {
            for (ResourceLocation id : data.all().keySet()) {
                BuiltInRegistries.MOB_EFFECT.getHolder(id).ifPresent(curses::add);
            }
        });
        for (Holder<MobEffect> effect : entity.getActiveEffectsMap().keySet()) {
            // Deduplicated by id, so a curse with both entries and an active effect counts once.
            if (isCurse(effect) && curses.stream().noneMatch(c -> id(c).equals(id(effect)))) {
                curses.add(effect);
            }
        }
        int removed = 0;
        Optional<CurseData> data = data(entity);
        for (Holder<MobEffect> curse : curses) {
            // The filter compares ids, not holder identity.
            if (only != null && !id(curse).equals(id(only))) {
                continue;
            }
            data.ifPresent(d -> d.remove(id(curse)));
            entity.removeEffect(curse);
            // Counted even if the curse had only entries or only an effect.
            removed++;
        }
        data.ifPresent(d -> finishChange(entity, d));
        return removed;
    }

    // --- data invariant: no shown curse without its effect ---

    /**
     * Drops the entries of shown curses whose effect is no longer active (or
     * no longer registered). Curses that are not shown are left alone.
     *
     * @return whether anything was removed
     */
    private static boolean dropMissingDisplays(LivingEntity entity, CurseData data) {
        boolean dropped = false;
        for (ResourceLocation id : List.copyOf(data.all().keySet())) {
            if (!data.shown(id)) {
                continue; // not shown → nothing to check
            }
            Optional<Holder.Reference<MobEffect>> opt = BuiltInRegistries.MOB_EFFECT.getHolder(id);
            // A shown curse whose id is no longer registered is dropped as well.
            if (!opt.isEmpty() && entity.hasEffect(opt.get())) {
                continue; // effect still active
            }
            data.remove(id); // effect was removed → its entries go too
            dropped = true;
        }
        return dropped;
    }

    /**
     * After every data change: compact the data, sync the modifiers (strip
     * them when dying), sync the view and drop state that is no longer needed.
     */
    static void finishChange(LivingEntity entity, CurseData data) {
        // Compacting first lets isEmpty and isUnused below see the final state.
        data.compact();
        if (entity.isDeadOrDying()) {
            // A dying entity loses all curse modifiers instead of being resynced.
            CurseModifiers.removeAll(entity);
        } else {
            CurseModifiers.sync(entity, data);
        }
        syncView(entity, data);
        if (data.isEmpty()) {
            // Starts are kept only while curses run.
            STARTS.remove(entity.getUUID());
        }
        // An unused attachment is pure overhead — drop it.
        if (data.isUnused() && entity.hasData(CurseData.TYPE)) {
            entity.removeData(CurseData.TYPE);
        }
    }

    /**
     * Mirrors the curse data into the view attachment; removes the attachment
     * when nothing runs anymore. An entry without its own view start takes
     * the start of the matching caster row (same caster, same expiry) from the
     * previous view.
     */
    static void syncView(LivingEntity entity, @Nullable CurseData data) {
        // The view is written only on the server.
        if (entity.level().isClientSide()) {
            return;
        }
        List<CurseView.Line> lines = new ArrayList<>();
        var old = entity.getExistingData(CurseView.type()).orElse(null);
        if (data != null) {
            long now = entity.level().getGameTime();
            // May be null, for example after forget. Lines then start at now.
            var starts = STARTS.get(entity.getUUID());
            for (var entry : data.all().entrySet()) {
                if (entry.getValue().isEmpty()) {
                    continue;
                }
                var holder = BuiltInRegistries.MOB_EFFECT.getHolder(entry.getKey());
                if (holder.isEmpty()) {
                    continue;
                }
                long end = now;
                int deepening = 0;
                var oldLine = old == null ? null : old.line(holder.get());
                List<CurseView.Caster> casters = new ArrayList<>();
                for (CurseEntry curseEntry : entry.getValue()) {
                    end = Math.max(end, curseEntry.expires());
                    long since = curseEntry.viewSince >= 0 ? curseEntry.viewSince : now;
                    // Only entries without their own start inherit one from the previous view.
                    if (oldLine != null && curseEntry.viewSince < 0) {
                        for (var remembered : oldLine.casters()) {
                            if (remembered.end() == curseEntry.expires()
                                    && Objects.equals(remembered.caster().orElse(null), curseEntry.caster)) {
                                since = remembered.since();
                                break;
                            }
                        }
                    }
                    casters.add(new CurseView.Caster(
                            Optional.ofNullable(curseEntry.caster), since, curseEntry.expires()));
                    // refresh the deepening step shown in the view
                    if (dealsDamage(holder.get().value())
                            && entity.level() instanceof ServerLevel level) {
                        // Only damaging curses refresh the step; the line takes the highest step
                        // of its entries.
                        curseEntry.viewDeepening = DeepeningRot.viewStep(level, curseEntry);
                        deepening = Math.max(deepening, curseEntry.viewDeepening);
                    }
                }
                long since = starts == null ? now : starts.getOrDefault(entry.getKey(), now);
                lines.add(new CurseView.Line(
                        holder.get(), data.amplifier(entry.getKey()), since, end, List.copyOf(casters),
                        deepening));
            }
        }
        if (lines.isEmpty()) {
            if (entity.hasData(CurseView.type())) {
                entity.removeData(CurseView.type());
            }
            return;
        }
        var view = new CurseView(List.copyOf(lines));
        // Written only when it differs from the current view, so an unchanged tick leaves the
        // attachment alone.
        if (!view.equals(entity.getExistingData(CurseView.type())
                .orElse(null))) {
            entity.setData(CurseView.type(), view);
        }
    }

    /**
     * On load: resyncs the curse modifiers and, when curse data exists, the
     * view.
     */
    static void onLoaded(LivingEntity entity) {
        Optional<CurseData> data = data(entity);
        CurseModifiers.sync(entity, data.orElse(null));
        data.ifPresent(found -> {
            // a start map for this entity; loaded curses have no recorded start
            STARTS.computeIfAbsent(entity.getUUID(), key -> new HashMap<>());
            finishChange(entity, found);
        });
    }

    static void forget(LivingEntity entity) {
        STARTS.remove(entity.getUUID());
    }

    // --- identity ---

    /** The registry ID of a curse. */
    public static ResourceLocation id(Holder<MobEffect> effect) {
        // Falls back to a registry lookup for holders without a bound key.
        return effect.unwrapKey().map(ResourceKey::location)
                .orElseGet(() -> BuiltInRegistries.MOB_EFFECT.getKey(effect.value()));
    }

    /**
     * Per entity: the game tick of the first application of each curse, used
     * as the start of its view line. Not persisted.
     */
    private static final Map<UUID, Map<ResourceLocation, Long>> STARTS = new HashMap<>();
}
