package com.selberio.blightcaller.curse;

import com.selberio.blightcaller.Blightcaller;
import com.selberio.blightcaller.config.BlightcallerConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.spell_power.api.SpellPower;
import net.spell_power.api.SpellSchools;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Blightbloom: when a cursed entity dies, every caster of a still-running curse on it who has the
 * Blightbloom passive sets off a Soulburn burst around the death point. The bursts are queued and
 * fired on a later tick, a limited number per tick.
 */
public final class Blightbloom {

    /** A queued detonation: everything needed to replay the burst a tick later. */
    private record Bloom(ServerLevel level, Vec3 at, UUID caster, UUID dead, long tick) {}

    /**
     * One queue shared by every level, filled on death and drained by process. Entries hold
     * ServerLevel references, so it is cleared when the server stops.
     */
    private static final Deque<Bloom> PENDING = new ArrayDeque<>();

    private Blightbloom() {}

    public static void register() {
        // LOWEST priority lets other handlers cancel the death first; onDeath ignores canceled
        // events.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LivingDeathEvent.class, Blightbloom::onDeath);
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> PENDING.clear());
    }

    /**
     * Reads the Blightbloom values of a caster, or {@code null} without them
     * ({@link SkillMarkers#passiveValues}): {@code [0] radius, [1] duration in seconds,
     * [2] damage factor}.
     */
    @Nullable
    public static double[] values(@Nullable LivingEntity caster) {
        if (!(caster instanceof Player player)) return null;
        double[] v = SkillMarkers.passiveValues(player, "blightcaller:blightbloom/");
        // Fewer than three values counts as no passive, so burst can read indexes 0 to 2 without a
        // length check.
        return v != null && v.length >= 3 ? v : null;
    }

    private static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        try {
            if (event.isCanceled() || !(dead.level() instanceof ServerLevel level)) return;
            // An entity without the attachment leaves here, before Curses.data is called.
            if (!CurseData.present(dead)) return; // nothing cursed, nothing can detonate
            Optional<CurseData> data = Curses.data(dead);
            if (data.isEmpty()) return;

            long now = level.getGameTime();
            // Distinct casters among the dying entity's still-running curse entries.
            List<UUID> casters = new ArrayList<>();
            // Each caster is taken once, however many curses they hold on the target, so one death
            // gives at most one bloom per caster. An entry whose end equals now counts as expired.
            for (List<CurseEntry> entries : data.get().all().values())
                for (CurseEntry entry : entries)
                    if (entry.caster != null && !casters.contains(entry.caster)
                            && entry.end > now)
                        casters.add(entry.caster);

            // The burst centre is the body's mid-height, not its feet.
            Vec3 at = dead.position().add(0, dead.getBbHeight() * 0.5, 0);
            for (UUID caster : casters) {
                // The passive is checked at death time, and burst checks it again when the bloom
                // fires.
                if (values(CurseDamage.resolveCaster(level, caster)) != null)
                    PENDING.addLast(new Bloom(level, at, caster, dead.getUUID(), now));
            }
        } catch (Exception e) {
            logError(dead, e);
        }
    }

    private static void logError(Object what, Exception e) {
        Blightcaller.LOGGER.error("Blightcaller: Blightbloom of {} failed", what, e);
    }

    /** Fires the queued detonations whose tick has come, up to the per-tick budget. */
    static void process(MinecraftServer server) {
        if (PENDING.isEmpty()) return;
        // A budget of zero or less fires nothing, and the queue keeps growing.
        int budget = BlightcallerConfig.get(BlightcallerConfig.BLIGHTBLOOM_MAX_PER_TICK);
        int done = 0;
        while (!PENDING.isEmpty() && done < budget) {
            Bloom bloom = PENDING.peekFirst();
            // Only the head is tested, so a bloom that is not yet due holds back everything behind
            // it. A bloom queued at tick T fires at T+1 at the earliest.
            if (bloom.level().getGameTime() <= bloom.tick()) break; // next detonations later
            // The bloom is removed before it runs, so a burst that throws is logged once and not
            // retried.
            PENDING.pollFirst();
            done++;
            try {
                burst(bloom);
            } catch (Exception e) {
                logError(bloom.at(), e);
            }
        }
    }

    /** One detonation: Soulburn from the caster on every valid target within radius. */
    private static void burst(Bloom bloom) {
        ServerLevel level = bloom.level();
        LivingEntity caster = CurseDamage.resolveCaster(level, bloom.caster());
        double[] v = values(caster);
        // A caster who left or lost the passive since the death sets off nothing.
        if (caster == null || v == null) return;

        double radius = v[0];
        // Seconds to ticks, for example 2.5 s becomes 50 ticks.
        int ticks = (int) Math.round(v[1] * 20.0);
        double factor = v[2];
        SpellPower.Result power = SpellPower.getSpellPower(SpellSchools.SOUL, caster);

        Vec3 at = bloom.at();
        // The box is a cube of side 2 × radius. The filter trims it to a sphere widened by half
        // the target's width, for example radius 4 and width 0.6 reach 4.3.
        AABB box = new AABB(at, at).inflate(radius);
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, box,
                e -> !e.getUUID().equals(bloom.dead())
                        && e.getBoundingBox().getCenter().distanceTo(at) <= radius + e.getBbWidth() * 0.5
                        && Pestilence.validTarget(e, caster, bloom.caster()));
        int hit = 0;
        for (LivingEntity target : targets) {
            // A new application per target, so each target rolls its own critical.
            var app = CurseApplication.cast(CurseEffects.SOULBURN, caster, power, factor, ticks,
                    caster.getRandom());
            if (Curses.apply(target, app) != null) hit++;
        }
        effects(level, at, radius);
    }

    private static final Vector3f ROT_COLOR = new Vector3f(0.373f, 0.749f, 0.353f);
    private static final Vector3f DARK_COLOR = new Vector3f(0.35f, 0.2f, 0.5f);

    /** Ring of rot particles around the death point, plus sounds. */
    private static void effects(ServerLevel level, Vec3 at, double radius) {
        DustParticleOptions rot = new DustParticleOptions(ROT_COLOR, 1.4f);
        DustParticleOptions dark = new DustParticleOptions(DARK_COLOR, 1.8f);
        int points = 20;
        for (int i = 0; i < points; i++) {
            double a = Math.PI * 2 * i / points;
            // Rings start at 0.6 and step by radius/3, for example radius 3 gives 0.6, 1.6 and
            // 2.6. A radius below 0.6 draws no ring, and a zero radius cannot loop forever.
            for (double r = 0.6; r <= radius; r += radius / 3.0) {
                double x = at.x + Math.cos(a) * r;
                double z = at.z + Math.sin(a) * r;
                level.sendParticles(i % 2 == 0 ? rot : dark, x, at.y - 0.3, z, 1, 0.08, 0.15, 0.08, 0);
            }
        }
        level.sendParticles(ParticleTypes.SCULK_SOUL, at.x, at.y, at.z, 8, 0.4, 0.4, 0.4, 0.06);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.SLIME_DEATH, SoundSource.PLAYERS, 1.0f, 0.5f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.PLAYERS, 1.0f, 0.8f);
    }
}
