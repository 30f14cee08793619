/*
 * Spawns client-side particles around living entities for the curses they carry. tick runs once
 * per entity with a CurseView and skips entities the local player cannot see, the camera entity in
 * first person, and anything more than 32 blocks from the camera. It then sends each curse line to
 * an emitter whose cadence comes from game time plus entity id. clientTick must run once per
 * client tick, because soulburn counts neighbours from the previous tick's position list to thin
 * its emission in crowds.
 */
package com.selberio.blightcaller.client;

import com.selberio.blightcaller.client.fx.BlightParticle;
import com.selberio.blightcaller.curse.CurseEffects;
import com.selberio.blightcaller.curse.CurseView;
import com.selberio.blightcaller.fx.BlightcallerParticles;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.spell_engine.api.spell.fx.ParticleGroup;

public final class CurseParticles {

    public static final long ROT_GREEN = 0x5FBF5AFFL;

    public static final long ROT_GREEN_SOFT = 0x5FBF5A99L;

    public static final long PLAGUE_SPORE = 0xC4D445FFL;

    public static final long SHRED_PALE = 0xD6F5F2FFL;

    private static final double RANGE = 32;
    private static final double GROUP_RADIUS = 2.5;

    /**
     * The soulburn thinning factor is 1 / (1 + 0.4 * neighbours), floored at 0.5, so two
     * neighbours give about 0.56 and three or more hit the floor.
     */
    private static final float GROUP_THINNING = 0.4f;
    private static final float GROUP_MIN_SHARE = 0.5f;

    private static final float SOULS_PER_TICK = 0.25f;
    private static final float SOUL_TOP = 0.45f;
    private static final float SOUL_RISE_FACTOR = 20.8f;

    // Soulburn positions of the previous and current client tick, used to thin out grouped emitters
    private static List<Vec3> burnedLast = new ArrayList<>();
    private static List<Vec3> burnedNow = new ArrayList<>();
    /**
     * Caps the positions recorded per tick; entities past the cap still emit but are not counted
     * as anyone's neighbour.
     */
    private static final int MAX_BURNED = 96;

    private CurseParticles() {}

    public static void clientTick() {
        // Swapping reuses both lists: burnedLast becomes the positions recorded during the tick
        // that just ended, and the older list is cleared for reuse.
        List<Vec3> swap = burnedLast;
        burnedLast = burnedNow;
        burnedNow = swap;
        burnedNow.clear();
    }

    public static void tick(LivingEntity living, CurseView view) {
        var mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null || living.isInvisibleTo(mc.player)) {
            return;
        }
        if (living == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
            return;
        }
        if (living.position().distanceToSqr(mc.gameRenderer.getMainCamera().getPosition()) > RANGE * RANGE) {
            return;
        }
        RandomSource random = level.random;
        // Adding the entity id staggers emitters between entities: id 7 at game time 100 gives t =
        // 107, so t % 4 = 3.
        long t = level.getGameTime() + living.getId();
        for (CurseView.Line line : view.lines()) {
            MobEffect curse = line.curse().value();
            // dense is 1 plus the deepening share; it scales soulburn's chance and the extra ticks
            // in due, while enfeeble and soul rend ignore it.
            float dense = 1.0f + line.deepeningShare();
            if (curse == CurseEffects.SOULBURN.value()) {
                soulburn(level, living, random, dense);
            } else if (curse == CurseEffects.SOUL_ROT.value()) {
                if (due(t, 0, dense, random)) soulRot(level, living, random);
            } else if (curse == CurseEffects.ENFEEBLE.value()) {
                if (t % 5 == 0) enfeeble(level, living, random);
            } else if (curse == CurseEffects.SOUL_REND.value()) {
                if (t % 4 == 1) soulRend(level, living, random);
            } else if (curse == CurseEffects.PESTILENCE.value()) {
                if (due(t, 2, dense, random)) pestilence(level, living, random);
            }
        }
    }

    /**
     * Fires every fourth tick at the given phase, and when dense exceeds 1 it also fires on the
     * opposite phase with chance dense - 1. For phase 0 and dense 1.5, it always fires at t % 4 =
     * 0 and fires half the time at 2.
     */
    private static boolean due(long t, int phase, float dense, RandomSource random) {
        long k = t % 4;
        return k == phase || (dense > 1.0f && k == (phase + 2) % 4 && random.nextFloat() < (dense - 1.0f));
    }

    private static void soulburn(ClientLevel level, LivingEntity living, RandomSource random, float dense) {
        Vec3 at = living.position();
        int neighbours = 0;
        for (var other : burnedLast) {
            double dx = other.x - at.x;
            double dz = other.z - at.z;
            double d = dx * dx + dz * dz;
            // The 1.0e-4 floor skips a position at essentially the same x and z, such as this
            // entity's own unmoved spot from last tick; only entities within 2.5 blocks
            // horizontally and under 3 vertically count.
            if (d > 1.0e-4 && d < GROUP_RADIUS * GROUP_RADIUS && Math.abs(other.y - at.y) < 3.0) {
                neighbours++;
            }
        }
        // The position is recorded before the chance roll, so every burning entity counts as a
        // neighbour next tick, whether or not it emitted.
        if (burnedNow.size() < MAX_BURNED) burnedNow.add(at);
        // With dense 1 and no neighbours the chance is 0.25 per tick; two neighbours drop it to
        // about 0.25 * 0.56 = 0.14.
        float chance = SOULS_PER_TICK * dense
                * Math.max(GROUP_MIN_SHARE, 1.0f / (1.0f + GROUP_THINNING * neighbours));
        if (random.nextFloat() >= chance || BlightParticle.skipBySetting(level)) {
            return;
        }
        // Sizes are clamped to 8 high and 6 wide so that offsets stay bounded on very large mobs.
        float h = Math.min(living.getBbHeight(), 8.0f);
        float w = Math.min(living.getBbWidth(), 6.0f);
        double r = w * 0.5 + 0.05 + random.nextFloat() * 0.15;
        double a = random.nextFloat() * Mth.TWO_PI;
        double y = h * (SOUL_TOP + random.nextFloat() * 0.15f);
        // With h = 1.8 and y = 0.81, vy = (1.8 + 0.45 - 0.81) / 20.8, which is about 0.069, and vy
        // never drops below 0.01.
        double vy = Math.max(0.01, (h + SOUL_TOP - y) / SOUL_RISE_FACTOR);
        add(level, ParticleTypes.SCULK_SOUL,
                at.x + Math.cos(a) * r, at.y + y, at.z + Math.sin(a) * r,
                0.0, vy, 0.0);
    }

    private static void soulRot(ClientLevel level, LivingEntity living, RandomSource random) {
        float h = Math.min(living.getBbHeight(), 8.0f);
        float w = Math.min(living.getBbWidth(), 6.0f);

        var drip = BlightcallerParticles.ROT_DRIP.get();
        for (int n = 0; n < 3; n++) {
            Vec3 p = around(living, random, w * 0.5f, h * (0.62f + random.nextFloat() * 0.25f));
            // The static flag is raised only around each drip's add call and cleared right after
            // it, so the smoke particle below and other emitters see it false.
            BlightParticle.stainNext = true;
            add(level, drip.with(ROT_GREEN, 1.8f, true), p.x, p.y, p.z, 0, 0, 0);
            BlightParticle.stainNext = false;
        }
        Vec3 p = around(living, random, w * 0.45f, h * (0.35f + random.nextFloat() * 0.25f));
        add(level, BlightcallerParticles.ROT_SMOKE.get().with(
                ROT_GREEN_SOFT, 0.7f, true, ParticleGroup.Motion.DECELERATE),
                p.x, p.y, p.z, 0, 0, 0);
    }

    private static void enfeeble(ClientLevel level, LivingEntity living, RandomSource random) {
        float h = Math.min(living.getBbHeight(), 8.0f);
        float w = Math.min(living.getBbWidth(), 6.0f);
        float head = Math.min(0.5f, h * 0.25f);

        for (int n = 0; n < 2; n++) {
            // Runes sit in the top band of the body: head = min(0.5, h / 4), so for h = 1.8 head
            // is 0.45 and y falls between 1.35 and 1.71.
            Vec3 p = around(living, random, w * 0.5f + 0.25f, h - head * (0.2f + random.nextFloat() * 0.8f));
            add(level, BlightcallerParticles.RUNE.get().with(
                    -1L, 1.7f, true, ParticleGroup.Motion.STATIC),
                    p.x, p.y, p.z, 0, 0, 0);
        }
    }

    private static void soulRend(ClientLevel level, LivingEntity living, RandomSource random) {
        float h = Math.min(living.getBbHeight(), 8.0f);
        float w = Math.min(living.getBbWidth(), 6.0f);
        double a = random.nextFloat() * Mth.TWO_PI;
        double cos = Math.cos(a);
        double sin = Math.sin(a);
        Vec3 at = living.position();
        // Shreds start at 0.78 to 0.88 of the height on the bounding circle and fly outward along
        // the same angle at 0.07 to 0.10 per tick with a slight lift.
        double y = at.y + h * (0.78f + random.nextFloat() * 0.10f);
        double speed = 0.07 + random.nextFloat() * 0.03;
        add(level, BlightcallerParticles.SOUL_SHRED.get().with(
                SHRED_PALE, 1.0f, true),
                at.x + cos * w * 0.5, y, at.z + sin * w * 0.5,
                cos * speed, 0.01, sin * speed);
    }

    private static void pestilence(ClientLevel level, LivingEntity living, RandomSource random) {
        float h = Math.min(living.getBbHeight(), 8.0f);
        float w = Math.min(living.getBbWidth(), 6.0f);
        var spore = BlightcallerParticles.SPORE.get();
        for (int n = random.nextFloat() < 0.5f ? 2 : 3; n > 0; n--) {
            double a = random.nextFloat() * Mth.TWO_PI;
            double r = w * 0.35 + random.nextFloat() * 0.35;
            Vec3 at = living.position();
            double y = at.y + h * (0.08f + random.nextFloat() * 0.32f);
            add(level, spore.with(PLAGUE_SPORE, 1.15f, null),
                    at.x + Math.cos(a) * r, y, at.z + Math.sin(a) * r,
                    Math.cos(a) * 0.01, -0.004, Math.sin(a) * 0.01);
        }
    }

    private static Vec3 around(LivingEntity living, RandomSource random, float r, float y) {
        double a = random.nextFloat() * Mth.TWO_PI;
        // The radius varies between 0.7r and r, and y is an offset added to the entity's feet
        // position rather than an absolute height.
        double rr = r * (0.7 + 0.3 * random.nextFloat());
        return living.position().add(Math.cos(a) * rr, y, Math.sin(a) * rr);
    }

    private static void add(ClientLevel level, ParticleOptions options,
            double x, double y, double z, double vx, double vy, double vz) {
        level.addParticle(options, true, x, y, z, vx, vy, vz);
    }
}
