package com.selberio.blightcaller.curse;

import com.selberio.blightcaller.Blightcaller;
import com.selberio.blightcaller.config.BlightcallerConfig;
import com.selberio.blightcaller.fx.BlightParticleType;
import com.selberio.blightcaller.fx.BlightcallerParticles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Soul Migration: when a cursed entity dies, the still-running curses of every caster that has
 * the passive move to the nearest eligible target within range instead of expiring. Each caster's
 * curses migrate on their own, keeping caster, power and jump count; the move happens on the next
 * tick and is shown as a short particle flight from the corpse to the new host.
 */
public final class SoulMigration {

    private SoulMigration() {
    }

    /**
     * The stop listener empties both static queues, so deaths and flights that hold a level and
     * entities from one server run are never carried into the next one started in the same
     * process.
     */
    public static void register() {
        // LOWEST: runs after the other death listeners have had their say.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LivingDeathEvent.class, SoulMigration::onDeath);
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, SoulMigration::onServerTick);
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> {
            PENDING.clear();
            FLIGHTS.clear();
        });
    }

    /**
     * Whether the curses of this caster migrate: always when the config switches it on, otherwise
     * only for players with the Soul Migration passive.
     */
    public static boolean enabledFor(@Nullable LivingEntity caster) {
        if (caster == null) {
            return false;
        }
        // The config switch is checked first, so when it is on, non-player casters migrate too,
        // not just players with the passive.
        if (BlightcallerConfig.get(BlightcallerConfig.SOUL_MIGRATION_ALWAYS_ON)) {
            return true;
        }
        return caster instanceof Player player && SkillMarkers.hasPassive(player, "blightcaller:soul_migration");
    }

    // === Death ===

    private record Moving(Holder<MobEffect> curse, CurseEntry entry, int amplifier, long since) {
    }

    /**
     * One Death per caster per dead entity. from is the point on the corpse where flights start,
     * and tick is the game time of the death.
     */
    private record Death(ServerLevel level, LivingEntity dead, Vec3 from, @Nullable UUID caster,
                         List<Moving> curses, long tick) {

        /**
         * Never null in practice: entries without a caster are skipped before a Death is created.
         */
        @Nullable
        public UUID caster() {
            return caster;
        }
    }

    /** A flight's travel time in ticks. */
    private static final int FLIGHT_TICKS = 10;

    /**
     * Deaths waiting for a game tick strictly after their own. Each one is removed before it is
     * moved, so it is moved at most once.
     */
    private static final List<Death> PENDING = new ArrayList<>();
    /** The particle flights currently travelling. */
    private static final List<Flight> FLIGHTS = new ArrayList<>();

    /**
     * Failures are logged and never thrown back into the death event.
     */
    private static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        try {
            // Skips cancelled deaths, client levels and entities without curse data.
            if (event.isCanceled() || !(dead.level() instanceof ServerLevel level)
                    || !CurseData.present(dead)) {
                return;
            }
            Optional<CurseData> optional = Curses.data(dead);
            if (optional.isEmpty()) {
                return;
            }
            CurseData data = optional.get();
            long now = level.getGameTime();
            int maxJumps = BlightcallerConfig.get(BlightcallerConfig.SOUL_MIGRATION_MAX_JUMPS);

            // Read once, while the corpse still holds it: since when each caster's curse has been shown.
            CurseView view = CurseView.of(dead).orElse(null);

            List<Death> deaths = new ArrayList<>();
            for (Map.Entry<ResourceLocation, List<CurseEntry>> e : data.all().entrySet()) {
                Optional<Holder.Reference<MobEffect>> holder = BuiltInRegistries.MOB_EFFECT.getHolder(e.getKey());
                if (holder.isEmpty() || !Curses.isCurse(holder.get())) {
                    continue;
                }
                for (CurseEntry entry : e.getValue()) {
                    // Only entries with at least one tick left move. For example, with end = now +
                    // 1 the entry moves, but with end = now it stays behind.
                    if (entry.caster == null
                            || entry.end - now < 1.0) {
                        continue; // it would have expired anyway
                    }
                    // enabledFor returns false for a caster that cannot be resolved, so its
                    // entries stay behind.
                    LivingEntity caster = CurseDamage.resolveCaster(level, entry.caster);
                    // Per entry: only casters with the passive take their curses along, and only
                    // while the entry still has jumps left.
                    if (!enabledFor(caster)
                            || entry.jumps >= maxJumps) {
                        continue;
                    }
                    // Groups entries by caster, so all of one caster's curses share a single
                    // Death.
                    Death death = deaths.stream()
                            .filter(d -> entry.caster.equals(d.caster()))
                            .findFirst().orElse(null);
                    if (death == null) {
                        // The start point is 60% of the corpse's height, e.g. 1.08 above the feet
                        // for a body 1.8 tall.
                        death = new Death(level, dead,
                                dead.position().add(0, dead.getBbHeight() * 0.6, 0), entry.caster,
                                new ArrayList<>(), now);
                        deaths.add(death);
                    }
                    // The entry is copied and the amplifier is read now, while the corpse still
                    // holds its data. Later changes to the corpse's entry do not reach the pending
                    // move.
                    death.curses().add(new Moving(holder.get(), copy(entry), data.amplifier(e.getKey()),
                            since(view, holder.get(), entry, now)));
                }
            }
            // Queued only after the whole loop, so a failure partway through queues nothing from
            // this death.
            PENDING.addAll(deaths);
        } catch (Exception e) {
            Blightcaller.LOGGER.error("Blightcaller: Soul Migration from {} failed", dead, e);
        }
    }

    /**
     * The start time shown for this caster's line on the corpse. Falls back to now when there is
     * no view, no line for the curse, or no matching caster.
     */
    private static long since(@Nullable CurseView view, Holder<MobEffect> curse, CurseEntry entry, long now) {
        if (view != null) {
            CurseView.Line line = view.line(curse);
            if (line != null) {
                for (CurseView.Caster c : line.casters()) {
                    if (c.caster().isPresent() && c.caster().get().equals(entry.caster)) {
                        return c.since();
                    }
                }
            }
        }
        return now;
    }

    /**
     * enervation is not a constructor argument, so it is set separately. A new CurseEntry field
     * must be added here as well.
     */
    private static CurseEntry copy(CurseEntry e) {
        CurseEntry out = new CurseEntry(
                e.caster, e.power, e.factor, e.critical, e.criticalDamage, e.nextTick, e.end,
                e.jumps, e.chain, e.ticks, e.transferred);
        out.enervation = e.enervation;
        return out;
    }

    // === Settling and flight ===

    private static void onServerTick(ServerTickEvent.Post event) {
        if (!PENDING.isEmpty()) {
            // Applied on a later tick, not inside the death frame: the dying host is still on its
            // way out and the event has not finished dispatching.
            List<Death> due = new ArrayList<>();
            Iterator<Death> it = PENDING.iterator();
            while (it.hasNext()) {
                Death d = it.next();
                // Strictly later: a death is never applied during the tick it happened in.
                if (d.level().getGameTime() > d.tick()) {
                    due.add(d);
                    it.remove();
                }
            }
            for (Death d : due) {
                try {
                    // A failed move is logged and not retried, because the death is already off
                    // the queue.
                    move(d);
                } catch (Exception e) {
                    Blightcaller.LOGGER.error("Blightcaller: Soul Migration from {} failed", d.dead(), e);
                }
            }
        }
        Blightbloom.process(event.getServer());

        if (!FLIGHTS.isEmpty()) {
            FLIGHTS.removeIf(SoulMigration::fly);
        }
    }

    /**
     * Advances one flight by a tick: a few particles along an arc from the corpse to the target.
     *
     * @return true once it has arrived or its target is gone, so the caller can drop it.
     */
    private static boolean fly(Flight f) {
        // The age lives in an int[] because record fields are final. The first call gives age 1.
        int age = ++f.age()[0];
        LivingEntity to = f.to();
        // A target that is gone ends the flight without the arrival burst.
        if (!to.isAlive()) {
            return true;
        }
        // The end point is recomputed each tick, so the flight follows a moving target.
        Vec3 end = to.position().add(0, to.getBbHeight() * 0.6, 0);
        // t runs from 0.1 to 1.0 over FLIGHT_TICKS. At age 5, t = 0.5 and the arc lifts by 4 × 0.5
        // × 0.5 = 1 block. It adds nothing at either end.
        double t = Math.min(1.0, age / (double) FLIGHT_TICKS);
        Vec3 p = f.from().lerp(end, t).add(0, 4.0 * t * (1.0 - t), 0); // a small arc, not a laser
        f.level().sendParticles(ParticleTypes.SCULK_SOUL, p.x, p.y, p.z, 2, 0.08, 0.08, 0.08, 0.01);
        if (age == 1) {
            f.level().playSound(null, f.from().x, f.from().y, f.from().z,
                    SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 0.8f, 0.8f);
        }
        // Reached at age FLIGHT_TICKS, when the flight is dropped after its burst.
        if (t >= 1.0) {
            // Arrival burst on the target.
            f.level().sendParticles(BlightcallerParticles.HEX_EMBER.get().with(0x6F5BE8FFL, 0.8f, true),
                    end.x, end.y, end.z, 10, 0.25, 0.3, 0.25, 0.04);
            f.level().playSound(null, end.x, end.y, end.z,
                    SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 0.5f, 1.2f);
            return true;
        }
        return false;
    }

    private record Flight(ServerLevel level, Vec3 from, LivingEntity to, int[] age) {
    }

    private static void move(Death d) {
        ServerLevel level = d.level();
        // The caster is resolved again because it can be gone since the death. If it is gone, the
        // whole Death is dropped.
        LivingEntity caster = CurseDamage.resolveCaster(level, d.caster());
        if (caster == null) {
            return;
        }
        double range = BlightcallerConfig.get(BlightcallerConfig.SOUL_MIGRATION_RANGE);
        long now = level.getGameTime();
        List<LivingEntity> reached = new ArrayList<>();

        for (Moving m : d.curses()) {
            // Measured against the current time, so the ticks spent pending count against the
            // curse's duration.
            double remaining = m.entry().end - now;
            if (remaining < 1.0) {
                continue;
            }
            CurseEntry e = m.entry();
            // Each curse picks its own target.
            LivingEntity target = SkillMarkers.nearest(level, d.dead(), range, caster, d.caster(),
                    candidate -> candidate.isAlive()
                            && SkillMarkers.benefits(candidate, m.curse(), d.caster(), e.end));
            // With no eligible target in range, this curse is lost.
            if (target == null) {
                continue;
            }
            // Read before applying, to tell whether the target already carried this caster's
            // curse.
            CurseEntry existing = SkillMarkers.own(target, m.curse(), d.caster());
            CurseApplication app = new CurseApplication(m.curse(), e.caster,
                    e.power, e.critical, e.criticalDamage, e.factor,
                    remaining, false, e.jumps + 1, e.chain, true, m.amplifier());
            CurseEntry placed = Curses.apply(target, app);
            // Curses.apply may return null, and the curse is then dropped.
            if (placed == null) {
                continue;
            }
            // The migrating curse keeps its own enervation.
            placed.enervation = Math.max(placed.enervation, e.enervation);

            if (existing == null) {
                // A curse the receiver already carried keeps its own start.
                placed.viewSince = m.since();
            }
            if (Pestilence.isPestilence(m.curse())) {
                Pestilence.afterMigration(target, placed);
            }
            // Deduplicated, so each target is synced once and gets one flight even when several
            // curses land on it.
            if (!reached.contains(target)) {
                reached.add(target);
            }
        }

        // Synced after all of this caster's curses are placed.
        for (LivingEntity target : reached) {
            Curses.data(target).ifPresent(data -> Curses.syncView(target, data));
            FLIGHTS.add(new Flight(level, d.from(), target, new int[]{0}));
        }
    }
}
