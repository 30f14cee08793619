/*
 * Turns curse changes, deaths, rite packets and swarm packets into client-side particles, sounds
 * and ghost renders. entityTick runs for each observed living entity and keeps a State per entity
 * id in STATES; it detects newly added curses and the crossing to three curses, and queues a Death
 * record once a dying entity's animation is old enough. onRites and onSwarm spawn immediate
 * effects and queue Rite and Swarm records, which clientTick later plays out: rites burst after
 * IMPLODE_TICKS, swarms advance each tick, queued deaths share one particle budget, ghosts expire
 * and stale states are reaped. render draws the queued ghosts every frame, and clientTick empties
 * every collection when no level is loaded.
 */
package com.selberio.blightcaller.client.fx;

import com.selberio.blightcaller.client.CurseParticles;
import com.selberio.blightcaller.client.display.CurseDisplay;
import com.selberio.blightcaller.client.sound.MomentSounds;
import com.selberio.blightcaller.config.BlightcallerClientConfig;
import com.selberio.blightcaller.curse.CurseEffects;
import com.selberio.blightcaller.curse.CurseView;
import com.selberio.blightcaller.fx.BlightParticleType;
import com.selberio.blightcaller.fx.BlightcallerParticles;
import com.selberio.blightcaller.fx.MomentPackets;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.spell_engine.api.spell.fx.ParticleGroup;
import net.spell_engine.fx.ParticleGroupType;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side curse moments.
 *
 * <p>Rites ({@link MomentPackets.Rites}): each target in range implodes, then
 * bursts after {@link #IMPLODE_TICKS} with skulls, embers, soul fire and signs
 * for the rite's mask; one bell per rite. Swarms ({@link MomentPackets.Swarm}):
 * a spore bolt flying along an arc, then a swirl around the target.</p>
 *
 * <p>Newly added {@code ENFEEBLE} blooms a rune circle on the ground and a
 * sagging {@link EntityGhost}; three or more curses ring the name tag with
 * embers. Dying cursed entities leave per-curse particles, all deaths of a
 * tick sharing one budget. Nothing shows for the own body in first person.</p>
 */
public final class Moments {

    /** Burst split: 6 skulls + 12 signs. */
    private static final int RITES_SKULLS = 6;
    /**
     * burst divides these signs among the rite mask's kinds; with all four kinds set, each gets 3.
     */
    private static final int RITES_SIGNS = 12;

    /** Embers drawn inward per rite target. */
    private static final int RITES_IMPLODE = 6;
    /** Ticks between a rite's implosion and its burst. */
    public static final int IMPLODE_TICKS = 5;

    /** Range for local effects, in blocks from the camera. */
    private static final double RANGE = 32.0;

    /** Swarm travel and swirl, in ticks. */
    private static final int SWARM_FLIGHT = 12;
    /**
     * A swarm lives while its age is 0 to 22 ticks: ages 0–11 fly, ages 12–22 swirl, and swarm
     * returns false from age 23.
     */
    private static final int SWARM_WRAP = 10;

    /** Death-animation age at which the death burst fires, and the longer
     *  age once a rite branded the victim. */
    private static final int DEATH_AT = 4;
    /**
     * A rite counts as recent for this purpose when State.ritesAt lies less than 30 ticks before
     * the current tick.
     */
    private static final int DEATH_AFTER_RITES = 12;

    /** Death recall: curses seen within this many ticks of dying leave their mark. */
    private static final int DEATH_MEMORY = 30;

    /** Death particles past this many in one tick are scaled down evenly. */
    private static final int DEATH_BUDGET = 70;

    /** Ghost lifetime and tint. */
    private static final int GHOST_TICKS = 20;
    /**
     * RGB tint handed to EntityGhost.Style; the ghost's k runs from 0 to 1 across GHOST_TICKS.
     */
    private static final float[] GHOST = {0.62F, 0.56F, 0.78F};

    /**
     * Colour values handed to particle appearances; VIOLET_LIGHT marks every third level-ring
     * ember, the inner ritual ring and the embers for the OTHER sign.
     */
    private static final long VIOLET = 0x6F5BE8FFL;
    private static final long VIOLET_LIGHT = 0x9C8BF5FFL;

    /**
     * Looked up in the particle registry on each burst; when no matching type is registered, the
     * skulls are left out.
     */
    private static final ResourceLocation MAGIC_SKULL =
            ResourceLocation.fromNamespaceAndPath("spell_engine", "magic_skull");

    // ---- event records ----------------------------------------------------

    private record Rite(int entity, int mask, boolean main, boolean bell, long start,
                        Vec3 at, float width, float height) {}
    /**
     * fromAt is the starting point used when the source entity is no longer loaded; seed is a
     * random starting angle for the swirl.
     */
    private record Swarm(int from, int to, Vec3 fromAt, long start, float seed) {}
    /**
     * Dropped by clientTick once more than GHOST_TICKS have passed since start.
     */
    private record Ghost(int entity, long start) {}

    // ---- per-entity state ---------------------------------------------------

    private static final class State {
        /**
         * Replaced as a whole with each living tick's curse set, so a curse missing from this set
         * but in the next one counts as added.
         */
        Set<MobEffect> present = new HashSet<>();
        /** Curse → tick last seen — for death recall. */
        final Map<MobEffect, Long> seen = new HashMap<>();
        /**
         * Refreshed on every entityTick call; clientTick removes the state once this is more than
         * 40 ticks behind.
         */
        long lastTick;
        /** Curses present on first sight do not bloom. */
        boolean newcomer;
        /**
         * -1 until the first dying tick; after that it anchors the DEATH_MEMORY window for
         * recalled curses.
         */
        long dyingSince = -1;
        /**
         * Set the first time the death-age threshold is reached, so each state queues a death
         * burst at most once.
         */
        boolean deathDone;
        /**
         * Written by onRites for tracked targets; a rite less than 30 ticks before death raises
         * the death-age threshold to DEATH_AFTER_RITES.
         */
        long ritesAt = -1;
        /** Tick the player's own curses were last seen on this entity. */
        long ownSeen = -1;
    }

    /**
     * Keyed by entity id; an entry is only created when an entity is first seen with a non-empty
     * curse view.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();
    /**
     * Capped at 128 pending rites by onRites and emptied as clientTick bursts them.
     */
    private static final List<Rite> RITES = new ArrayList<>();
    /**
     * Capped at 48 by onSwarm.
     */
    private static final List<Swarm> SWARMS = new ArrayList<>();
    /**
     * Capped at 32 by added.
     */
    private static final List<Ghost> GHOSTS = new ArrayList<>();
    /**
     * Capped at 64 by dying and emptied each tick by clientTick after the shared budget is spent.
     */
    private static final List<Death> DEATHS = new ArrayList<>();

    // ---- counters -----------------------------------------------------------

    public static int ritesReceived, swarmsReceived, levelRings, deaths,
            runeCircles;

    private Moments() {}

    // ---- entity observation -------------------------------------------------

    /**
     * Tracks a living entity's visible curses each tick: blooms for newly
     * added curses, the level ring at three curses, and death detection.
     *
     * @param view may be null
     */
    public static void entityTick(LivingEntity living, @Nullable CurseView view) {
        // Entities with no state and no visible curses are ignored entirely, so no State is kept
        // for them.
        int id = living.getId();
        State state = STATES.get(id);
        boolean cursed = view != null && !view.lines().isEmpty();
        if (state == null) {
            if (!cursed) return;
            state = new State();
            // An entity seen with curses within its first five ticks is a newcomer: its first tick
            // only records the curses, so they never bloom or ring.
            state.newcomer = living.tickCount < 5;
            STATES.put(id, state);
        }
        // The cast requires the entity to live in a client level.
        ClientLevel level = (ClientLevel) living.level();
        long now = level.getGameTime();
        state.lastTick = now;
        // Returning here skips the updates to present and seen, so seen keeps the ticks from the
        // last living tick for death recall.
        if (living.isDeadOrDying()) {
            dying(living, state, now);
            return;
        }
        Set<MobEffect> current = new HashSet<>();
        if (cursed) for (CurseView.Line line : view.lines()) current.add(line.curse().value());
        // Out-of-range or newcomer ticks still update present below, so a curse added out of range
        // does not bloom later when the entity comes close.
        if (!state.newcomer && inRange(living)) {
            for (MobEffect curse : current) {
                if (!state.present.contains(curse)) added(level, living, curse, now);
            }
            // Fires only on the crossing: 2 to 3 curses rings, 3 to 4 does not, and dropping to 2
            // and rising to 3 again rings again.
            if (current.size() >= 3 && state.present.size() < 3) {
                levelRing(level, living);
                MomentSounds.curseLevel(level, living, view);
            }
        }
        state.newcomer = false;
        state.present = current;
        // Entries are never removed; dying filters them by age through DEATH_MEMORY instead.
        for (MobEffect curse : current) state.seen.put(curse, now);
        // ownSeen advances only on ticks where MomentSounds.hasOwn accepts the view for the local
        // player's UUID.
        if (cursed && Minecraft.getInstance().player != null
                && MomentSounds.hasOwn(view, Minecraft.getInstance().player.getUUID())) {
            state.ownSeen = now;
        }
    }

    /** A curse's arrival; nothing shows for one's own first-person body.
     *  Only {@code ENFEEBLE} blooms here. */
    private static void added(ClientLevel level, LivingEntity living,
                              MobEffect curse, long now) {
        // The first-person check also skips the sound, the ghost and the rune counter.
        if (ownFirstPerson(living)) return;
        if (curse == CurseEffects.ENFEEBLE.value()) {
            runeCircle(level, living);
            MomentSounds.enfeebleSag(level, living);
            // At the ghost cap the rune circle and sound still play; only the ghost is left out.
            if (GHOSTS.size() < 32) GHOSTS.add(new Ghost(living.getId(), now));
            runeCircles++;
        }
    }

    /** A ring of runes on the ground that holds, then spreads outward. */
    private static void runeCircle(ClientLevel level, LivingEntity living) {
        // Width is capped at 6 blocks, so the radius never exceeds 3.55.
        float w = Math.min(living.getBbWidth(), 6.0F);
        Vec3 at = living.position();
        double r = w * 0.5 + 0.55;
        // Rune count is the circumference divided by a 0.42 spacing, clamped to 10–18; width 0.6
        // gives r = 0.85, circumference about 5.34 and 13 runes, while width 6 gives 53 before the
        // cap brings it to 18.
        int n = Math.max(10, Math.round((float) (Mth.TWO_PI * r / 0.42)));
        n = Math.min(n, 18);
        RandomSource random = level.random;
        // A random starting angle so successive circles do not line up.
        float spin = random.nextFloat() * Mth.TWO_PI;
        for (int i = 0; i < n; i++) {
            float a = spin + Mth.TWO_PI * i / n;
            double cos = Mth.cos(a), sin = Mth.sin(a);
            // Each rune sits a hair higher than the last (0.0005 blocks per index), so the flat
            // runes are not all at exactly the same height.
            BlightParticle p = BlightParticle.spawn(level, BlightParticle.Kind.RUNE,
                    at.x + cos * r, at.y + 0.03 + i * 0.0005, at.z + sin * r,
                    0, 0, 0, -1, 1.6F, true, ParticleGroup.Motion.STATIC);
            // spawn may return null, in which case there is nothing to orient or move.
            if (p != null) {
                double speed = 0.11 + random.nextFloat() * 0.03;
                // The angle is turned a quarter turn from the radial direction so each rune lies
                // along the circle; the velocity passed points radially outward at 0.11–0.14.
                p.flat(a + (float) (Math.PI / 2))
                 .holdThenMove(7, cos * speed, 0, sin * speed, 11);
            }
        }
    }

    /** Three-plus curses: a ring of embers above the name tag, drawing inward. */
    private static void levelRing(ClientLevel level, LivingEntity living) {
        if (ownFirstPerson(living)) return;
        levelRings++;
        // Height and width are capped at 8 and 6 blocks, as for the other effects.
        float h = Math.min(living.getBbHeight(), 8.0F), w = Math.min(living.getBbWidth(), 6.0F);
        Vec3 pos = living.position();
        Vec3 tag = living.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0,
                living.getYRot());
        // Ring height is the name-tag attachment's y, or the capped height when there is none,
        // plus 0.72 blocks.
        double cy = pos.y + (tag != null ? tag.y : h) + 0.5 + 0.22;
        double r0 = 0.95, r1 = 0.12;
        RandomSource random = level.random;
        BlightParticleType ember = BlightcallerParticles.HEX_EMBER.get();
        int n = 18;
        float spin = random.nextFloat() * Mth.TWO_PI;
        for (int i = 0; i < n; i++) {
            float a = spin + Mth.TWO_PI * i / n;
            double cos = Mth.cos(a), sin = Mth.sin(a);
            // Inward drift + tangential spin.
            double in = (r0 - r1) / 4.2; // ~4.2-tick travel
            // Radial speed is (0.95 - 0.12) / 4.2, about 0.198 per tick; at angle 0 this gives vx
            // = -0.198 and vz = 0.025, inward plus a sideways turn.
            double vx = -cos * in - sin * 0.025, vz = -sin * in + cos * 0.025;
            // i % 3 == 0 picks indices 0, 3, …, 15: six light embers among the 18.
            add(level, ember.with(i % 3 == 0 ? VIOLET_LIGHT : VIOLET, 0.85F, true),
                    pos.x + cos * r0, cy, pos.z + sin * r0, vx, 0, vz);
        }
    }

    // ---- death detection ----------------------------------------------------

    /** Queues the death burst once the death animation reaches its age
     *  (longer shortly after a rite). */
    private static void dying(LivingEntity living, State state, long now) {
        // Only the first dying tick is stored, so the recall window stays fixed while the
        // animation runs.
        if (state.dyingSince < 0) state.dyingSince = now;
        boolean afterRites = state.ritesAt >= 0 && now - state.ritesAt < 30;
        // Example: with a rite at tick 100 and death at tick 110 the burst waits for deathTime 12;
        // with no recent rite it fires at deathTime 4.
        if (!state.deathDone
                && living.deathTime >= (afterRites ? DEATH_AFTER_RITES : DEATH_AT)) {
            // Marked done before the config and range checks, so a death that is out of range or
            // disabled at this moment is never queued afterwards.
            state.deathDone = true;
            if (BlightcallerClientConfig.deathRot() && inRange(living)) {
                Set<MobEffect> curses = new HashSet<>();
                // With dyingSince 500, curses last seen at tick 470 or later are recalled.
                for (var e : state.seen.entrySet())
                    if (e.getValue() >= state.dyingSince - DEATH_MEMORY) curses.add(e.getKey());
                // No recalled curse, or a full DEATHS queue, means no burst, no bell and no count
                // for this death.
                if (!curses.isEmpty() && DEATHS.size() < 64) {
                    // Only deaths that carried the player's own curses toll the bell.
                    boolean own = state.ownSeen >= 0
                            && state.ownSeen >= state.dyingSince - DEATH_MEMORY;
                    DEATHS.add(new Death(living.position(),
                            Math.min(living.getBbWidth(), 6.0F),
                            Math.min(living.getBbHeight(), 8.0F), curses,
                            living.yBodyRot, own));
                    deaths++;
                }
            }
        }
    }

    // ---- the rites and swarms -------------------------------------------------

    /**
     * Rites: each target in range implodes now and bursts after
     * {@link #IMPLODE_TICKS}. One bell per rite: the main target's, or the
     * first target's when the main one is out of range.
     */
    public static void onRites(MomentPackets.Rites rites) {
        // Packets arriving with no level loaded are dropped before being counted.
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        ritesReceived++;
        long now = level.getGameTime();
        boolean mainInRange = false;
        // A first pass settles whether the main target is in range, so the bell decision below
        // does not depend on the main target's position in the array.
        for (int i = 0; i < rites.targets().length; i++) {
            Entity e = level.getEntity(rites.targets()[i]);
            if (rites.targets()[i] == rites.main() && e instanceof LivingEntity
                    && inRange(e)) mainInRange = true;
        }
        boolean bellPlaced = false;
        for (int i = 0; i < rites.targets().length; i++) {
            Entity e = level.getEntity(rites.targets()[i]);
            if (!(e instanceof LivingEntity living)) continue;
            // Targets out of range, or past the 128-rite cap, get no implosion, no circle and no
            // queued burst.
            if (!inRange(living) || RITES.size() >= 128) continue;
            boolean main = rites.targets()[i] == rites.main();
            float w = Math.min(living.getBbWidth(), 6.0F);
            float h = Math.min(living.getBbHeight(), 8.0F);
            // Example: targets [A, M, B] with M main and in range puts the bell on M only; with M
            // out of range it goes to A, the first placed target; bellPlaced keeps it to one.
            boolean bell = !bellPlaced && (main || !mainInRange);
            bellPlaced |= bell;
            // masks is read at the same index as targets and cut to its low 8 bits.
            RITES.add(new Rite(living.getId(), rites.masks()[i] & 0xff, main, bell, now,
                    living.position(), w, h));
            State state = STATES.get(living.getId());
            // Only entities that already have a State remember the rite for death timing.
            if (state != null) state.ritesAt = now;
            // The entity holds its breath: the display implodes.
            CurseDisplay.implode(living.getId(), now);
            implosion(level, living.position(), w, h, RITES_IMPLODE);
            // Only the main target gets the ritual circle.
            if (main) ritualCircle(level, living.position(), w);
        }
    }

    /** Swarm: queues a spore flight towards a target in range. */
    public static void onSwarm(MomentPackets.Swarm swarm) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        // Counted even when nothing is shown.
        swarmsReceived++;
        Entity from = level.getEntity(swarm.from());
        Entity to = level.getEntity(swarm.to());
        // The target must be a loaded living entity; the source may be missing.
        if (!(to instanceof LivingEntity target)) return;
        if (!inRange(target) || SWARMS.size() >= 48) return;
        // Without a known source, the flight starts a block above the target.
        Vec3 start = from != null ? middle(from) : middle(target).add(0, 1, 0);
        // The start tick drives flight progress; the random seed sets the swirl's starting angle.
        SWARMS.add(new Swarm(swarm.from(), swarm.to(), start, level.getGameTime(),
                level.random.nextFloat() * Mth.TWO_PI));
    }

    /**
     * Snapshot of a dying body at queue time, with width and height capped at 6 and 8 blocks.
     */
    private record Death(Vec3 at, float width, float height,
                         Set<MobEffect> curses, float yaw, boolean own) {}

    /** Per-curse particles over a dead body, scaled by the shared budget share. */
    private static void death(ClientLevel level, Death d, float share) {
        RandomSource random = level.random;
        Vec3 pos = d.at();
        float w = d.width(), h = d.height();
        // For a body of width 0.6 and height 1.95 this gives 0.975.
        float lie = Math.max(w, h * 0.5F); // body length
        for (MobEffect curse : d.curses()) {
            // Each curse gets about 4 times the share, never fewer than 1; curses without a branch
            // below draw nothing.
            int n = count(4, share, random);
            if (curse == CurseEffects.SOULBURN.value()) {
                for (int i = 0; i < n; i++)
                    if (!BlightParticle.skipBySetting(level)) {
                        Vec3 p = onBody(pos, w, lie, random);
                        add(level, ParticleTypes.SCULK_SOUL, p.x, p.y, p.z,
                                0, 0.07 + random.nextFloat() * 0.04, 0);
                    }
            } else if (curse == CurseEffects.SOUL_ROT.value()) {
                BlightParticleType drip = BlightcallerParticles.ROT_DRIP.get();
                for (int i = 0; i < n; i++) {
                    Vec3 p = onBody(pos, w, lie, random).add(0, 0.15, 0);
                    // The first particle of each batch is a smoke puff; the rest are drips whose
                    // vertical speed is made upward-only.
                    if (i == 0) {
                        add(level, BlightcallerParticles.ROT_SMOKE.get()
                                        .with(CurseParticles.ROT_GREEN_SOFT, 1.1F, true, ParticleGroup.Motion.DECELERATE),
                                p.x, p.y, p.z, 0, 0.02, 0);
                    } else {
                        Vec3 v = randomDirection(random).scale(0.08);
                        add(level, drip.with(CurseParticles.ROT_GREEN, 1.6F, true, ParticleGroup.Motion.BURST),
                                p.x, p.y, p.z, v.x, Math.abs(v.y), v.z);
                    }
                }
            } else if (curse == CurseEffects.ENFEEBLE.value()) {
                for (int i = 0; i < n; i++) {
                    Vec3 p = onBody(pos, w, lie, random).add(0, 0.2, 0);
                    // Runes sink at 0.03 per tick while drifting sideways up to 0.04.
                    Vec3 v = randomDirection(random).scale(0.04);
                    add(level, BlightcallerParticles.RUNE.get()
                                    .with(-1L, 1.4F, true),
                            p.x, p.y, p.z, v.x, -0.03, v.z);
                }
            } else if (curse == CurseEffects.SOUL_REND.value()) {
                for (int i = 0; i < n; i++) {
                    Vec3 p = onBody(pos, w, lie, random);
                    // Shreds fly out horizontally in a random direction at 0.09 with a slight
                    // lift.
                    double a = random.nextFloat() * Mth.TWO_PI;
                    add(level, BlightcallerParticles.SOUL_SHRED.get()
                                    .with(CurseParticles.SHRED_PALE, 1.0F, true),
                            p.x, p.y + 0.2, p.z, Math.cos(a) * 0.09, 0.02, Math.sin(a) * 0.09);
                }
            } else if (curse == CurseEffects.PESTILENCE.value()) {
                BlightParticleType spore = BlightcallerParticles.SPORE.get();
                for (int i = 0; i < n; i++) {
                    Vec3 p = onBody(pos, w, lie, random);
                    // Spores spread up to 0.2 per tick, with upward speed cut to 40% of the
                    // absolute vertical part.
                    Vec3 v = randomDirection(random).scale(0.2);
                    add(level, spore.with(CurseParticles.PLAGUE_SPORE, 1.15F, null), p.x, p.y,
                            p.z, v.x, Math.abs(v.y) * 0.4, v.z);
                }
            }
        }
    }

    /** Attenuated count: floor plus one more with the fractional chance, at least one. */
    private static int count(int base, float share, RandomSource random) {
        // Example: share 0.7 gives f = 2.8, so 2 plus a third with 80% chance; share 0.1 gives
        // 0.4, which the floor of one raises to 1.
        float f = base * share;
        int n = (int) f;
        if (random.nextFloat() < f - n) n++;
        // Because of this floor every counted curse draws at least one particle, so many deaths
        // can exceed DEATH_BUDGET.
        return Math.max(1, n);
    }

    /**
     * Like count but without the floor of one: 1.68 yields 1, or 2 with 68% chance, and 0.3 may
     * yield 0.
     */
    private static int chances(float f, RandomSource random) {
        int n = (int) f;
        return random.nextFloat() < f - n ? n + 1 : n;
    }

    /** A random point around the body, up to its length in height. */
    private static Vec3 onBody(Vec3 pos, float w, float lie, RandomSource random) {
        double a = random.nextFloat() * Mth.TWO_PI;
        // The radius is uniform in [0, lie/2], so points cluster towards the centre; height runs
        // from 0.15 to 0.15 plus the larger of 0.4 and 1.1 times lie.
        double r = lie * 0.5 * random.nextFloat();
        return pos.add(Math.cos(a) * r, 0.15 + random.nextFloat() * Math.max(0.4, lie * 1.1),
                Math.sin(a) * r);
    }

    /** A ring of embers at the main target's feet. */
    private static void ritualCircle(ClientLevel level, Vec3 pos, float w) {
        RandomSource random = level.random;
        BlightParticleType ember = BlightcallerParticles.HEX_EMBER.get();
        // Width 0.6 gives max(1.6, 1.5) = 1.6; the ring only widens for bodies wider than 0.8.
        double r = Math.max(1.6, w * 0.5 + 1.2);
        float spin = random.nextFloat() * Mth.TWO_PI;
        for (int i = 0; i < 30; i++) {
            // Two rings turning against each other.
            boolean outer = i < 20;
            // Indices 0–19 form the outer ring; 20–29 form the inner ring, offset by half a step
            // so its embers sit between outer angles.
            float a = spin + Mth.TWO_PI * (outer ? i / 20.0F : (i - 20 + 0.5F) / 10.0F);
            double rr = outer ? r : r * 0.55;
            // The tangential velocity -sin, cos times turn moves the outer ring one way and the
            // inner ring the other.
            double turn = outer ? 0.02 : -0.02;
            double cos = Mth.cos(a), sin = Mth.sin(a);
            add(level, ember.with(outer ? VIOLET : VIOLET_LIGHT, outer ? 1.5F : 1.2F, true,
                            ParticleGroup.Motion.STATIC),
                    pos.x + cos * rr, pos.y + 0.08, pos.z + sin * rr, -sin * turn, 0, cos * turn);
        }
    }

    private static void implosion(ClientLevel level, Vec3 pos, float w, float h, int n) {
        RandomSource random = level.random;
        // Embers start on a sphere around 55% of the body height.
        Vec3 c = pos.add(0, h * 0.55, 0);
        // For width 0.6 and height 1.95, r = 1.775, giving an inward speed of about 0.44 per tick.
        double r = Math.max(w, h) * 0.5 + 0.8;
        BlightParticleType ember = BlightcallerParticles.HEX_EMBER.get();
        for (int i = 0; i < n; i++) {
            Vec3 d = randomDirection(random);
            Vec3 p = c.add(d.scale(r));
            Vec3 v = d.scale(-r / 4.0); // reaches the center in about four ticks
            add(level, ember.with(VIOLET, 0.8F, true), p.x, p.y, p.z, v.x, v.y, v.z);
        }
    }

    private static void burst(ClientLevel level, Rite rite) {
        Entity e = level.getEntity(rite.entity());
        // The burst follows the entity if it is still loaded, otherwise it uses the position
        // stored in the rite.
        Vec3 pos = e != null ? e.position() : rite.at();
        float w = rite.width(), h = rite.height();
        RandomSource random = level.random;
        Vec3 c = pos.add(0, h * 0.6, 0);
        if (rite.bell()) MomentSounds.ritesBurst(level, c);
        // Magic skulls, when spell_engine provides them.
        ParticleOptions skull = magicSkull();
        // A null skull ends the loop at once, so no skulls show.
        for (int i = 0; skull != null && i < RITES_SKULLS; i++) {
            if (BlightParticle.skipBySetting(level)) continue;
            Vec3 v = randomDirection(random).scale(0.15 + random.nextFloat() * 0.25);
            add(level, skull, c.x, c.y, c.z, v.x, v.y, v.z);
        }
        // Violet ember burst.
        BlightParticleType ember = BlightcallerParticles.HEX_EMBER.get();
        // These eight embers are not passed through skipBySetting.
        for (int i = 0; i < 8; i++) {
            Vec3 v = randomDirection(random).scale(0.2 + random.nextFloat() * 0.3);
            add(level, ember.with(VIOLET, 0.7F, null, ParticleGroup.Motion.BURST), c.x, c.y, c.z,
                    v.x, v.y, v.z);
        }
        // Slow soul fire.
        Vec3 f = pos.add(0, h * 0.5, 0);
        for (int i = 0; i < 10; i++) {
            if (BlightParticle.skipBySetting(level)) continue;
            Vec3 v = randomDirection(random).scale(0.05 + random.nextFloat() * 0.1);
            add(level, ParticleTypes.SOUL_FIRE_FLAME, f.x, f.y, f.z, v.x, v.y, v.z);
        }
        // Signs: spread evenly over the mask's set bits.
        List<Integer> kinds = new ArrayList<>();
        // Fixed order: SOULBURN, SOUL_ROT, PESTILENCE, OTHER; only set bits become sign kinds.
        for (int bit : new int[]{MomentPackets.SOULBURN, MomentPackets.SOUL_ROT, MomentPackets.PESTILENCE,
                MomentPackets.OTHER}) if ((rite.mask() & bit) != 0) kinds.add(bit);
        // A mask with none of these bits shows no signs.
        if (kinds.isEmpty()) return;
        for (int k = 0; k < kinds.size(); k++) {
            // With 1 to 4 kinds, 12 divides evenly (12, 6, 4, 3); the remainder term gives the
            // first kinds one extra only if the totals stop dividing.
            int n = RITES_SIGNS / kinds.size() + (k < RITES_SIGNS % kinds.size() ? 1 : 0);
            sign(level, kinds.get(k), pos, w, h, n, random);
        }
    }

    private static void sign(ClientLevel level, int kind, Vec3 pos, float w, float h,
                             int n, RandomSource random) {
        // Any kind other than SOULBURN, SOUL_ROT or PESTILENCE falls to the final ember branch.
        if (kind == MomentPackets.SOULBURN) { // wisps drifting up out of the body
            for (int i = 0; i < n; i++) {
                if (BlightParticle.skipBySetting(level)) continue;
                double a = random.nextFloat() * Mth.TWO_PI;
                // Wisps start within half the width of the body's centre line, between 50% and 80%
                // of its height.
                double r = w * 0.5 * random.nextFloat();
                add(level, ParticleTypes.SCULK_SOUL, pos.x + Math.cos(a) * r,
                        pos.y + h * (0.5 + 0.3 * random.nextFloat()), pos.z + Math.sin(a) * r,
                        Math.cos(a) * 0.02, 0.18 + random.nextFloat() * 0.12, Math.sin(a) * 0.02);
            }
        } else if (kind == MomentPackets.SOUL_ROT) { // rot drips and smoke
            BlightParticleType drip = BlightcallerParticles.ROT_DRIP.get();
            BlightParticleType smoke = BlightcallerParticles.ROT_SMOKE.get();
            Vec3 c = pos.add(0, h * 0.6, 0);
            for (int i = 0; i < n; i++) {
                Vec3 v = randomDirection(random);
                // For n = 3, indices 0 and 1 are drips and index 2 is smoke.
                if (i % 3 == 2) { // every third a smoke puff instead of a drip
                    v = v.scale(0.06 + random.nextFloat() * 0.05);
                    add(level, smoke.with(CurseParticles.ROT_GREEN_SOFT, 1.0F, true, ParticleGroup.Motion.DECELERATE),
                            c.x, c.y, c.z, v.x, Math.abs(v.y), v.z);
                    continue;
                }
                v = v.scale(0.14 + random.nextFloat() * 0.12);
                add(level, drip.with(CurseParticles.ROT_GREEN, 1.6F, true, ParticleGroup.Motion.BURST),
                        c.x, c.y, c.z, v.x, v.y, v.z);
            }
        } else if (kind == MomentPackets.PESTILENCE) { // spores drifting apart
            BlightParticleType spore = BlightcallerParticles.SPORE.get();
            // Spores start lower, at 35% of the height, and their vertical speed is halved.
            Vec3 c = pos.add(0, h * 0.35, 0);
            for (int i = 0; i < n; i++) {
                Vec3 v = randomDirection(random).scale(0.25 + random.nextFloat() * 0.2);
                add(level, spore.with(CurseParticles.PLAGUE_SPORE, 1.2F, null), c.x, c.y, c.z,
                        v.x, v.y * 0.5, v.z);
            }
        } else { // embers bursting outward
            BlightParticleType ember = BlightcallerParticles.HEX_EMBER.get();
            Vec3 c = pos.add(0, h * 0.6, 0);
            for (int i = 0; i < n; i++) {
                Vec3 v = randomDirection(random).scale(0.2 + random.nextFloat() * 0.2);
                add(level, ember.with(VIOLET_LIGHT, 0.8F, true, ParticleGroup.Motion.BURST),
                        c.x, c.y, c.z, v.x, v.y, v.z);
            }
        }
    }

    // ---- execution: impacts and swarms fire on their own ticks --------------

    public static void clientTick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no level loaded all queued effects and states are discarded.
        if (level == null) {
            STATES.clear();
            RITES.clear();
            SWARMS.clear();
            GHOSTS.clear();
            DEATHS.clear();
            return;
        }
        // Nothing advances while paused.
        if (mc.isPaused()) return;
        long now = level.getGameTime();
        Iterator<Rite> it = RITES.iterator();
        while (it.hasNext()) {
            Rite rite = it.next();
            long age = now - rite.start();
            // The burst fires on the first tick at which the rite is at least IMPLODE_TICKS old.
            if (age >= IMPLODE_TICKS) {
                burst(level, rite);
                it.remove();
            } else if (age < 0) it.remove(); // world time reset
        }
        // More swarms thin each one's particles.
        float thin = Math.max(0.35F, 1.0F / (1.0F + 0.15F * Math.max(0, SWARMS.size() - 1)));
        Iterator<Swarm> swarmIt = SWARMS.iterator();
        while (swarmIt.hasNext()) {
            // swarm returns false once a swarm is over or its target is gone, which removes it
            // here.
            if (!swarm(level, swarmIt.next(), now, thin)) swarmIt.remove();
        }
        // All deaths of the tick share one particle budget.
        if (!DEATHS.isEmpty()) {
            int total = 0;
            for (Death d : DEATHS) total += deathCount(d);
            // Example: ten deaths each counting 8 particles total 80, over the budget of 70, so
            // share = 0.875 and each curse draws 3 or 4.
            float share = total <= DEATH_BUDGET ? 1f : (float) DEATH_BUDGET / total;
            for (Death d : DEATHS) {
                death(level, d, share);
                // Each death carrying the player's own curses plays its own sound, at half its
                // body height.
                if (d.own()) {
                    MomentSounds.death(level, d.at().add(0, d.height() * 0.5, 0));
                }
            }
            DEATHS.clear();
        }
        // Ghosts also go if game time has jumped back before their start.
        GHOSTS.removeIf(g -> now - g.start() > GHOST_TICKS || now < g.start());
        // Reap states of mobs that vanished without ever dying here.
        if (now % 20 == 0) {
            // Runs every 20 ticks; a state not refreshed for over 40 ticks, or stamped after the
            // current tick, is removed.
            STATES.entrySet().removeIf(e -> now - e.getValue().lastTick > 40 || now < e.getValue().lastTick);
        }
    }

    /** Flies the spore bolt along an arc, then swirls around the target;
     *  false once the swarm is over. */
    private static boolean swarm(ClientLevel level, Swarm s, long now, float thin) {
        long age = now - s.start();
        Entity to = level.getEntity(s.to());
        // Ends when the swarm is past 22 ticks old, dated in the future, or its target is
        // unloaded.
        if (age > SWARM_FLIGHT + SWARM_WRAP || age < 0 || to == null) return false;
        RandomSource random = level.random;
        BlightParticleType spore = BlightcallerParticles.SPORE.get();
        Vec3 b = middle(to);
        if (age < SWARM_FLIGHT) {
            Entity from = level.getEntity(s.from());
            // The source is followed live while loaded; otherwise the start point stored at queue
            // time is used.
            Vec3 a = from != null ? middle(from) : s.fromAt();
            double distance = a.distanceTo(b);
            // The arc rises with distance, up to 1.2 blocks.
            double lift = Math.min(1.2, 0.5 + 0.12 * distance);
            // u samples the middle of each tick: age 0 gives about 0.042, age 11 about 0.958.
            float u = (age + 0.5F) / SWARM_FLIGHT;
            Vec3 head = point(a, b, lift, u);
            // The direction is the step to a point 0.08 further along the arc (clamped at the
            // target), and 1.2 times that step is used as velocity.
            Vec3 dir = point(a, b, lift, Math.min(1, u + 0.08F)).subtract(head);
            int n = chances(4.8F * thin, random);
            for (int i = 0; i < n; i++) {
                Vec3 j = randomDirection(random).scale(0.12 + random.nextFloat() * 0.12);
                Vec3 v = dir.scale(1.2).add(randomDirection(random).scale(0.01));
                add(level, spore.with(CurseParticles.PLAGUE_SPORE, 1.1F, null), head.x + j.x, head.y + j.y,
                        head.z + j.z, v.x, v.y, v.z);
            }
            return true;
        }
        float w = Math.min(to.getBbWidth(), 6.0F), h = Math.min(to.getBbHeight(), 8.0F);
        // Fewer particles per tick during the swirl: 2.2 before thinning against 4.8 in flight.
        int n = chances(2.2F * thin, random);
        for (int i = 0; i < n; i++) {
            // The angle advances 0.9 radians per tick from the seed, with up to 1.2 radians of
            // jitter.
            double a = s.seed() + age * 0.9 + random.nextFloat() * 1.2;
            double r = w * 0.5 + 0.25 + random.nextFloat() * 0.2;
            double y = to.getY() + h * (0.25 + 0.55 * random.nextFloat());
            // Tangential drift sells the orbit.
            double cos = Math.cos(a), sin = Math.sin(a);
            add(level, spore.with(CurseParticles.PLAGUE_SPORE, 1.1F, null), to.getX() + cos * r, y, to.getZ() + sin * r,
                    -sin * 0.08, -0.005, cos * 0.08);
        }
        return true;
    }

    private static int deathCount(Death d) {
        int n = 0;
        // Four per curse, matching count's base; GRAVEBIND adds nothing to the budget.
        for (MobEffect curse : d.curses()) n += curse == CurseEffects.GRAVEBIND.value() ? 0 : 4;
        return n;
    }

    private static Vec3 point(Vec3 a, Vec3 b, double lift, float u) {
        // 4u(1-u) is 0 at both ends and 1 at u = 0.5, so the arc peaks exactly lift blocks above
        // the straight line halfway.
        return a.lerp(b, u).add(0, lift * 4.0 * u * (1 - u), 0);
    }

    // ---- ghost rendering -----------------------------------------------------

    public static void render(PoseStack.Pose base, Vec3 cam,
                              MultiBufferSource.BufferSource buffers, float partialTick) {
        // Called per frame; it draws ghosts only, leaving timing to clientTick.
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        long tick = level.getGameTime();

        for (Ghost g : GHOSTS) {
            Entity e = level.getEntity(g.entity());
            if (!(e instanceof LivingEntity living) || ownFirstPerson(living)) continue;
            // partialTick smooths k between ticks; k near 1 means the ghost is at the end of its
            // life.
            float k = (tick - g.start() + partialTick) / GHOST_TICKS;
            ghost(base, cam, buffers, partialTick, living, k);
        }
    }

    /** A ghost of the entity that sags, widens and fades over its lifetime. */
    private static void ghost(PoseStack.Pose base, Vec3 cam,
                               MultiBufferSource.BufferSource buffers, float partialTick,
                               LivingEntity living, float k) {
        // Entity types EntityGhost does not support draw nothing.
        if (k < 0 || k > 1 || !EntityGhost.supported(living.getType())) return;
        float shown = Mth.clamp(k, 0f, 1f);
        // The sag grows quadratically: at k = 0.5, sag = 0.25, so height shrinks to 0.795 and
        // width grows to 1.0625.
        float sag = shown * shown;
        float sy = 1f - 0.82f * sag;
        float sx = 1f + 0.25f * sag;
        // Alpha ramps up over the first 10% of life, then falls by 1 - k^1.6; at k = 0.1 the base
        // is about 0.234 before multiplying by DrainSoulBeam.sizeFade.
        float alpha = 0.24f * Mth.clamp(shown / 0.1f, 0f, 1f) * (1f - (float) Math.pow(shown, 1.6))
                * DrainSoulBeam.sizeFade(living);
        // Nearly invisible ghosts are skipped instead of rendered.
        if (alpha < 0.01f) return;
        Vec3 at = GravebindChains.lerpPos(living, partialTick).subtract(cam);
        // A fresh PoseStack copied from base keeps the translate and scale out of the caller's
        // matrices.
        PoseStack pose = new PoseStack();
        pose.last().pose().set(base.pose());
        pose.last().normal().set(base.normal());
        // The translation places the origin at the entity's interpolated position relative to the
        // camera, so the scale sags it towards its feet.
        pose.translate(at.x, at.y, at.z);
        pose.scale(sx, sy, sx);
        EntityGhost.render(living, pose, partialTick, buffers,
                new EntityGhost.Style(GHOST[0], GHOST[1], GHOST[2], alpha, alpha * 0.35F));
    }

    // ---- shared helpers ------------------------------------------------------

    private static boolean inRange(Entity e) {
        Minecraft mc = Minecraft.getInstance();
        // Compares squared distance to the camera with 32² = 1024, avoiding a square root.
        return e.position().distanceToSqr(mc.gameRenderer.getMainCamera().getPosition())
                <= RANGE * RANGE;
    }

    private static boolean ownFirstPerson(Entity e) {
        Minecraft mc = Minecraft.getInstance();
        // True only for the camera entity in a first-person view.
        return e == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
    }

    private static Vec3 middle(Entity e) {
        // A point at 60% of the height, capped at 8 blocks.
        return e.position().add(0, Math.min(e.getBbHeight(), 8.0F) * 0.6, 0);
    }

    private static Vec3 randomDirection(RandomSource random) {
        // A uniform y with a uniform angle gives directions spread evenly over the unit sphere.
        double y = random.nextDouble() * 2 - 1;
        double a = random.nextDouble() * Mth.TWO_PI;
        double r = Math.sqrt(1 - y * y);
        return new Vec3(Math.cos(a) * r, y, Math.sin(a) * r);
    }

    /** The magic skull, or null when spell_engine does not register it. */
    @Nullable
    private static ParticleOptions magicSkull() {
        // A new Appearance is built on every call.
        if (BuiltInRegistries.PARTICLE_TYPE.get(MAGIC_SKULL) instanceof ParticleGroupType type) {
            var look = new ParticleGroup.Appearance();
            look.color = VIOLET;
            look.scale = 1.0F;
            look.glow = true;
            look.motion = ParticleGroup.Motion.BURST;
            return type.spawnable(look, null);
        }
        return null;
    }

    private static void add(ClientLevel level, ParticleOptions options, double x, double y,
                            double z, double vx, double vy, double vz) {
        // Uses the overload with the force flag set to true, which in vanilla lets particles spawn
        // beyond the usual distance limit.
        level.addParticle(options, true, x, y, z, vx, vy, vz);
    }
}
