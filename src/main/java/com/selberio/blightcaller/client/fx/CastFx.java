package com.selberio.blightcaller.client.fx;

import com.selberio.blightcaller.Blightcaller;
import com.selberio.blightcaller.config.BlightcallerClientConfig;
import com.selberio.blightcaller.fx.BlightParticleType;
import com.selberio.blightcaller.fx.BlightcallerParticles;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.spell_engine.api.spell.fx.ParticleGroup;
import net.spell_engine.fx.ParticleGroupType;
import net.spell_engine.internals.casting.SpellCaster;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Client-side casting particles at the tip of the caster's held item, picked per spell:
 * <ul>
 *   <li>Hex Bolt, Enfeeble, Gravebind — violet embers rise, and now and then a small magic
 *       skull floats up (third person only).</li>
 *   <li>Soul Rot — green drips plus rot smoke; from a book in first person, only the smoke.</li>
 *   <li>Blight Burst — slime drops.</li>
 *   <li>Pestilence — drifting spores.</li>
 * </ul>
 * The tip position comes from {@link HandTip}.
 */
public final class CastFx {
    private CastFx() {}

    /** Players farther than this from the camera get no particles. */
    private static final double RANGE = 48.0;

    /** The chosen look. Drives both particle type and colour. */
    enum Look {
        HEX,
        ROT,
        SLIME,
        SPORE
    }

    /** Each hand-cast spell's look; spells not listed here get no particles. */
    private static final Map<ResourceLocation, Look> SPELLS = Map.of(
            Blightcaller.id("hex_bolt"), Look.HEX,
            Blightcaller.id("enfeeble"), Look.HEX,
            Blightcaller.id("gravebind"), Look.HEX,
            Blightcaller.id("soul_rot"), Look.ROT,
            Blightcaller.id("blight_burst"), Look.SLIME,
            Blightcaller.id("pestilence"), Look.SPORE);

    private static final long VIOLET = 0x6F5BE8FFL;

    private static final long ROT_GREEN = 0x5FBF5AFFL;
    private static final long ROT_SMOKE = 0x5FBF5A99L;

    private static final long SPORE = 0xC4D445FFL;

    // Spawn chances per tick; a value of 1 or more spawns every tick.
    static final float EMBERS = 1.8f;
    static final float SKULLS = 0.04f;
    static final float DRIPS = 1.05f;
    static final float SMOKE = 0.375f;

    static final float SPORES = 1.8f;
    static final float SLIME_DROPS = 1.4f;

    private static final ResourceLocation MAGIC_SKULL =
            ResourceLocation.fromNamespaceAndPath("spell_engine", "magic_skull");

    // ---- first person ----

    /** Spawn-rate factor in first person. */
    static final float FIRST_PERSON_SHARE = 1f / 3f;
    /** Extra upward speed for particles rising out of a book held in first person. */
    static final double BOOK_RISE = 0.06;
    /** Particle size factor in first person. */
    static final float FIRST_PERSON_SCALE = 0.75f;
    /**
     * Half-angle, in degrees, of the cone around the view direction in which first-person
     * particles are not spawned, so they stay out of the middle of the view.
     */
    static final float FIRST_PERSON_FREE_ANGLE = 14f;

    /** Game tick in which each player (by entity id) last spawned particles. */
    private static final Map<Integer, Long> LAST_TICK = new HashMap<>();

    static @Nullable Look look(Player player) {
        if (!(player instanceof SpellCaster.Entity caster)) return null;
        var process = caster.getSpellCastProcess();
        if (process == null) return null;
        // Null when the spell holder has no registry key or its id is not in SPELLS.
        return process.spell().unwrapKey().map(key -> SPELLS.get(key.location())).orElse(null);
    }

    static boolean wantsTip(Player player) {
        return BlightcallerClientConfig.castWeaponParticles() && look(player) != null;
    }

    static void render(Camera camera, Matrix4f projection, float partialTick) {
        var mc = Minecraft.getInstance();
        var level = mc.level;
        if (level == null || !BlightcallerClientConfig.castWeaponParticles()) {
            // Clearing here keeps stale ticks from carrying over into another level, or into the
            // time after the setting is switched back on.
            LAST_TICK.clear();
            return;
        }
        long tick = level.getGameTime();

        // Prune entries of players not seen for a while.
        if (tick % 200 == 0) LAST_TICK.values().removeIf(seen -> tick - seen > 100);

        for (Player holder : level.players()) {
            Look look = look(holder);
            if (look == null || holder.isInvisible()) continue;
            // Squared distances are compared, so the limit is 48 * 48 = 2304.
            if (holder.position().distanceToSqr(camera.getPosition()) > RANGE * RANGE) continue;
            Long last = LAST_TICK.get(holder.getId());
            // render runs once per frame, but the rates are per tick, so every frame after the
            // first within a tick is skipped.
            if (last != null && last == tick) continue; // at most one batch per player and tick
            // This is stored before the tip lookup, so a tick whose tip comes back null still
            // counts as used.
            LAST_TICK.put(holder.getId(), tick);

            // Only the local player with a first-person camera counts as first person; everyone
            // else takes the third-person path.
            boolean viewer = holder == mc.player && mc.options.getCameraType().isFirstPerson();
            Vec3 tip = HandTip.get(holder, camera, projection);
            if (tip == null) continue;

            boolean book = viewer && HandTip.isBook(holder.getMainHandItem());
            spawn(level, look, tip, viewer, book, holder, partialTick);
        }
    }

    private static void spawn(ClientLevel level, Look look, Vec3 tip, boolean viewer,
                              boolean book, Player holder, float partialTick) {
        var random = level.random;
        // share scales the per-tick chance and magnitude scales the size; both are 1 outside first
        // person.
        float share = viewer ? FIRST_PERSON_SHARE : 1;
        float magnitude = viewer ? FIRST_PERSON_SCALE : 1;
        double rise = book ? BOOK_RISE : 0;

        switch (look) {
            case HEX -> {
                if (chance(random, EMBERS * share)) {
                    add(level, BlightcallerParticles.HEX_EMBER.get(), VIOLET, 0.7f * magnitude, tip,
                            random, 0.012, 0.012 + rise, 0.025 + rise, viewer, holder, partialTick);
                }
                // No skull in first person.
                if (!viewer && chance(random, SKULLS)) {
                    var skull = magicSkull(0.5f);
                    // Only the skull and slime paths check this here; the BlightParticleType
                    // particles are added without it.
                    if (skull != null && !BlightParticle.skipBySetting(level)) {
                        add(level, skull, tip, random, 0.006, 0.01, 0.02, false, holder, partialTick);
                    }
                }
            }
            case ROT -> {
                // Rising out of a book only the smoke is shown, at the combined rate.
                if (rise != 0) {
                    if (chance(random, (DRIPS + SMOKE) * share)) {
                        add(level, BlightcallerParticles.ROT_SMOKE.get(), ROT_SMOKE, 0.45f * magnitude,
                            tip, random, 0.008, 0.008 + rise, 0.015 + rise, true, holder, partialTick);
                    }
                    return;
                }
                if (chance(random, DRIPS * share)) {
                    add(level, BlightcallerParticles.ROT_DRIP.get(), ROT_GREEN, 1.1f * magnitude,
                        tip, random, 0.006, 0d, 0d, viewer, holder, partialTick);
                }
                if (chance(random, SMOKE * share)) {
                    add(level, BlightcallerParticles.ROT_SMOKE.get(), ROT_SMOKE, 0.45f * magnitude,
                        tip, random, 0.008, 0.008, 0.015, viewer, holder, partialTick);
                }
            }
            case SLIME -> {
                if (chance(random, SLIME_DROPS * share)) {
                    // This leaves spawn entirely; nothing else follows for this look.
                    if (BlightParticle.skipBySetting(level)) return;
                    add(level, ParticleTypes.ITEM_SLIME, tip, random, 0.02, 0d + rise, 0.03 + rise,
                            viewer, holder, partialTick);
                }
            }
            case SPORE -> {
                if (chance(random, SPORES * share)) {
                    add(level, BlightcallerParticles.SPORE.get(), SPORE, 1.1f * magnitude, tip, random,
                        0.012, -0.004 + rise, 0.008 + rise, viewer, holder, partialTick);
                }
            }
        }
    }

    /**
     * Fires on every tick when perTick is 1 or more, and otherwise with probability equal to its
     * fraction. It never yields more than one particle per call. For example, EMBERS 1.8 always
     * fires, but in first person 1.8 * 1/3 = 0.6 fires on 60% of ticks. Zero or a negative rate
     * never fires.
     */
    private static boolean chance(RandomSource random, float perTick) {
        int whole = (int) perTick;
        return whole > 0 || random.nextFloat() < perTick - whole;
    }

    /**
     * Spell Engine's floating magic skull in violet, or null if that particle type is not
     * registered.
     */
    private static @Nullable ParticleOptions magicSkull(float scale) {
        var type = BuiltInRegistries.PARTICLE_TYPE.get(MAGIC_SKULL);
        // Also null when the id is absent from the registry, because instanceof fails on null.
        if (!(type instanceof ParticleGroupType group)) return null;
        var look = new ParticleGroup.Appearance();
        look.color = VIOLET;
        look.scale = scale;
        look.motion = ParticleGroup.Motion.FLOAT;
        return group.spawnable(look, null);
    }

    /** Number of particles spawned so far. */
    static int spawned;

    private static void add(ClientLevel level, BlightParticleType type, long color, float scale,
                            Vec3 tip, RandomSource random, double speedXZ, double speedYMin, double speedYMax,
                            boolean firstPerson, Player holder, float partialTick) {
        add(level, type.with(color, scale, null), tip, random, speedXZ, speedYMin, speedYMax,
            firstPerson, holder, partialTick);
    }

    private static void add(ClientLevel level, ParticleOptions options, Vec3 tip,
                            RandomSource random, double speedXZ, double speedYMin, double speedYMax,
                            boolean firstPerson, Player holder, float partialTick) {
        // Small random scatter around the tip.
        double jitter = firstPerson ? 0.015 : 0.04;
        // Scatter per axis is ±0.015 in first person and ±0.04 otherwise.
        Vec3 at = tip.add(
                (random.nextDouble() - 0.5) * 2 * jitter,
                (random.nextDouble() - 0.5) * 2 * jitter,
                (random.nextDouble() - 0.5) * 2 * jitter);

        // In first person, drop particles that would appear within the cone around the view direction.
        if (firstPerson) {
            Vec3 eye = holder.getEyePosition(partialTick);
            Vec3 look = holder.getViewVector(partialTick);
            Vec3 to = at.subtract(eye);
            double reach = to.length();
            // Drops the particle when its direction from the eye lies within
            // FIRST_PERSON_FREE_ANGLE of the view direction, that is, when the cosine exceeds
            // cos(14°) ≈ 0.970. A particle at the eye itself is also dropped, which avoids
            // dividing by zero.
            if (reach < 1.0e-4 || to.dot(look) / reach > Math.cos(Math.toRadians(FIRST_PERSON_FREE_ANGLE))) {
                return;
            }
        }

        double vx = (random.nextDouble() - 0.5) * 2 * speedXZ;
        double vz = (random.nextDouble() - 0.5) * 2 * speedXZ;
        // vy is uniform in [speedYMin, speedYMax), while vx and vz are uniform in [-speedXZ,
        // speedXZ).
        double vy = speedYMin + random.nextDouble() * (speedYMax - speedYMin);
        // The spawn is forced (second argument true), so RANGE rather than the level's own cutoff
        // limits the distance.
        level.addParticle(options, true, at.x, at.y, at.z, vx, vy, vz);
        spawned++;
    }
}
