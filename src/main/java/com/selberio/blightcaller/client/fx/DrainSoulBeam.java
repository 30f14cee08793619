package com.selberio.blightcaller.client.fx;

import com.selberio.blightcaller.Blightcaller;
import com.selberio.blightcaller.config.BlightcallerClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;
import net.spell_engine.api.spell.Spell;
import net.spell_engine.internals.casting.SpellCast;
import net.spell_engine.internals.casting.SpellCaster;
import net.spell_engine.utils.TargetHelper;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Drain Soul: a channelled beam from the caster's hand to the target. With a target the
 * beam is a weave of three twisting strands, a ghost of the target's soul sits at its chest
 * and, each pulse, a shrinking ghost travels along the beam to the caster. A glow marks the
 * beam's tip and flares when a soul arrives.
 *
 * <p>Every channelling player in range is drawn, not only the local player. The ghosts are
 * drawn by the shared {@link EntityGhost} renderer; targets it cannot draw shed particles
 * from their whole box instead.
 */
public final class DrainSoulBeam {

    public static final ResourceLocation SPELL =
        Blightcaller.id("drain_soul");

    public static final ResourceLocation SMOKE_TEXTURE =
        Blightcaller.id("textures/entity/drain_soul_smoke.png");

    public static final ResourceLocation GLOW_TEXTURE =
        Blightcaller.id("textures/entity/drain_soul_glow.png");

    /** Most channelling players collected per frame. */
    private static final int MAX_CASTERS = 16;

    /** Bright filament — the ribbon's spine and the tip glow. */
    private static final float[] CORE = {0.22f, 0.9f, 0.95f};

    /** Dark vein matrix. */
    private static final float[] HAZE = {0.17f, 0.04f, 0.26f};

    /** Torn soul — the ghost. */
    private static final float[] GHOST = {0.36f, 0.95f, 1.0f};

    /** Scale of the beam's upward arch. */
    private static final float LIFT = 1.0f;

    /** Third-person back view: how far the local caster's beam is pushed sideways out of
     *  the view, and how much extra it is lifted. */
    private static final double BEHIND_SIDE = 1.6;
    private static final double BEHIND_LIFT = 0.4;

    /** Scale of the strands' winding on the caster's own first-person beam. */
    static float firstPersonArc = 0.5f;

    /**
     * A beam as collected for one frame.
     *
     * <p>{@code frameTick} is the game tick the beam was last collected, so a beam that
     * stops appearing can be aged off {@link #LAST}.
     */
    record Beam(Player caster, @Nullable LivingEntity target, Path path,
                float channelTicks, int interval, long startedAt,
                boolean firstPerson, long frameTick) {}

    /** The beam's centre line: a straight run from start to end, lifted and pushed sideways
     *  into an arch that peaks before the middle. */
    record Path(Vec3 start, Vec3 end, double rise, Vec3 side) {
        Vec3 point(float u) {
            // h is sin(π·u^0.75), which is 0 at both ends, so the path starts exactly at start and
            // ends exactly at end. It peaks where u^0.75 = 0.5, at u ≈ 0.40, nearer the caster
            // than the target. The sideways push follows the same curve as the lift.
            float h = Mth.sin(Mth.PI * (float) Math.pow(Mth.clamp(u, 0, 1), 0.75f));
            return start.lerp(end, u).add(side.x * h, rise * h + side.y * h, side.z * h);
        }

        Vec3 tangent(float u) {
            float d = 0.01f;
            Vec3 t = point(Math.min(1, u + d)).subtract(point(Math.max(0, u - d)));
            return t.lengthSqr() < 1.0e-10 ? end.subtract(start).normalize() : t.normalize();
        }

        double length() { return start.distanceTo(end); }
    }

    private static final Map<Integer, Beam> LAST = new HashMap<>();

    /** When each caster's soul arrived (game time) — for the flare. */
    private static final Map<Integer, Float> ARRIVAL = new HashMap<>();

    /** Last pulse handled per caster, so each pulse bursts shreds only once. */
    private static final Map<Integer, Integer> PULSE_SEEN = new HashMap<>();

    /** Counts from the last rendered frame. */
    static int lastBeams;
    static int lastGhosts;

    private DrainSoulBeam() {}

    /** Client mirror of the channel for a player. */
    static boolean isDraining(Player player) {
        if (player instanceof SpellCaster.Entity caster) {
            SpellCast.Process process = caster.getSpellCastProcess();
            return process != null && process.spell().is(SPELL);
        }
        return false;
    }

    @Nullable
    static Beam beam(int casterId) {
        return LAST.get(casterId);
    }

    /** Marks a soul's arrival at the caster — the tip flares. */
    static void arrived(int casterId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            // Arrival is stored in whole ticks and compared against time that includes the partial
            // tick.
            ARRIVAL.put(casterId, (float) mc.level.getGameTime());
        }
    }

    // --- Timeline ------------------------------------------------------------

    /** {pulse (1..), proportion through it}; pulse 0 during the first half interval
     *  (lock-on), with the proportion through that. */
    static float[] cycle(float channelTicks, int interval) {
        // The first pulse opens half an interval in, after a lock-on phase. With interval 10: 3
        // ticks gives {0, 0.6}, 5 ticks gives {1, 0} and 17 ticks gives {2, 0.2}. interval must be
        // at least 1; collect guarantees this.
        float shifted = channelTicks - interval * 0.5f;
        if (shifted < 0) return new float[] {0, channelTicks / (interval * 0.5f)};
        int pulse = (int) Math.floor(shifted / interval) + 1;
        float p = (shifted - (pulse - 1) * interval) / interval;
        return new float[] {pulse, p};
    }

    /** Flight fraction of the soul in the current pulse, or negative if no soul is on the
     *  move: it eases away slowly, then speeds up towards the caster. */
    private static final float TRAVEL = 0.90f;

    static float travel(float pulse, float p) {
        // No soul moves in the last 10% of each pulse or during lock-on. Example: p = 0.45 gives q
        // = 0.5, so the soul has covered 0.5^1.7 ≈ 0.31 of the way.
        if (pulse < 1 || p > TRAVEL) return -1f;
        float q = p / TRAVEL;
        return (float) Math.pow(q, 1.7);
    }

    // --- Noise ---------------------------------------------------------------

    /** Bilinear, smoothstepped value noise. */
    static float noise(float x, float y, int seed) {
        int ix = Mth.floor(x), iy = Mth.floor(y);
        float fx = x - ix, fy = y - iy;
        // Smoothstep flattens the slope at each lattice point, so the noise has no visible
        // creases. The output stays in [0, 1].
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        float a = hash(ix, iy, seed), b = hash(ix + 1, iy, seed);
        float c = hash(ix, iy + 1, seed), d = hash(ix + 1, iy + 1, seed);
        return Mth.lerp(fy, Mth.lerp(fx, a, b), Mth.lerp(fx, c, d));
    }

    private static float hash(int x, int y, int seed) {
        // int multiplication wraps on overflow, and the hash relies on that. Only the low 24 bits
        // are kept, so the result lies in [0, 1] with 1 reachable.
        int h = x * 374761393 + y * 668265263 + seed * 1442695041;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= (h >>> 16);
        return (h & 0xFFFFFF) / 16777215f;
    }

    // --- Render --------------------------------------------------------------

    static void render(PoseStack.Pose base, Vec3 cam, Camera camera, Matrix4f projection,
                       MultiBufferSource.BufferSource buffers, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        long tick = level.getGameTime();
        float time = tick + partialTick;

        List<Beam> beams = collect(mc, level, cam, camera, projection, partialTick, tick);
        // A beam that has stopped appearing is done — drop it, or a vanished caster's beam
        // would stay in the map forever.
        LAST.values().removeIf(beam -> tick - beam.frameTick() > 5);
        for (Beam b : beams) LAST.put(b.caster().getId(), b);
        lastBeams = beams.size();
        lastGhosts = 0;
        if (beams.isEmpty()) return;

        // --- The torn soul on the target. ---
        for (Beam b : beams) {
            if (b.target() != null && ghost(base, cam, buffers, partialTick, b, time)) {
                lastGhosts++;
            }
        }

        List<Strand> strands = new ArrayList<>();
        for (Beam b : beams) strands(strands, b, cam, time);

        // The dark matrix: broad translucent ribbons.
        RenderType haze = RenderType.entityTranslucentEmissive(SMOKE_TEXTURE);
        VertexConsumer vc = buffers.getBuffer(haze);
        for (Strand s : strands) ribbon(vc, base, s, cam, true, time);
        // Each batch is ended before the next one is fetched, so the haze, filament and glow are
        // drawn in that order.
        buffers.endBatch(haze);

        // The bright filament down each strand.
        RenderType core = RenderType.eyes(SMOKE_TEXTURE);
        vc = buffers.getBuffer(core);
        for (Strand s : strands) ribbon(vc, base, s, cam, false, time);
        buffers.endBatch(core);

        // --- A glow at each beam's tip, flaring when a soul arrives. ---
        RenderType glow = RenderType.eyes(GLOW_TEXTURE);
        vc = buffers.getBuffer(glow);
        for (Beam b : beams) {
            Float arrival = ARRIVAL.get(b.caster().getId());
            float flare = arrival == null ? 0
                : Mth.clamp(1 - (time - arrival) / 6f, 0, 1);
            float size = (b.firstPerson() ? 0.07f : 0.15f) + (b.firstPerson() ? 0.12f : 0.3f) * flare;
            float bright = 0.4f + 0.6f * flare;
            billboard(vc, base, b.path().start().subtract(cam), camera, size,
                CORE[0] * bright + 0.25f * flare, CORE[1] * bright, CORE[2] * bright);
        }
        buffers.endBatch(glow);
    }

    // --- Collection ----------------------------------------------------------

    private static List<Beam> collect(Minecraft mc, ClientLevel level, Vec3 cam, Camera camera,
                                      Matrix4f projection, float partialTick, long tick) {
        List<Beam> beams = new ArrayList<>();
        for (Entity entity : level.entitiesForRendering()) {
            // The cap is checked before filtering, so at most 16 beams are collected per frame.
            if (beams.size() >= MAX_CASTERS) break;
            if (!(entity instanceof Player player)
                || !(entity instanceof SpellCaster.Entity caster)) continue;
            SpellCast.Process process = caster.getSpellCastProcess();
            if (process == null || !process.spell().is(SPELL)) continue;
            // Only casters within 64 blocks of the camera.
            if (player.position().distanceToSqr(cam) > 64 * 64) continue;

            Spell spell = process.spell().value();
            // A spell without a positive range uses 16 blocks.
            float range = spell.range > 0 ? spell.range : 16f;
            boolean firstPerson = player == mc.player && mc.options.getCameraType().isFirstPerson();
            Vec3 tip = HandTip.get(player, camera, projection);
            if (tip == null) tip = estimateTip(mc, player, partialTick, firstPerson);

            LivingEntity target = target(mc, player, range);
            // Clamped so a start time ahead of the client clock counts as 0 rather than negative.
            float channelTicks = Math.max(0, tick - process.startedAt() + partialTick);
            int pulses = spell.active != null && spell.active.cast != null
                && spell.active.cast.channelTicks() > 0 ? spell.active.cast.channelTicks() : 8;
            // Ticks per pulse, at least 1. Example: a cast length of 80 and 8 pulses gives an
            // interval of 10.
            int interval = Math.max(1, Math.round((float) process.length() / pulses));

            // With no target, the beam ends where a view raycast within range stops.
            Vec3 end = target != null
                ? chest(target, partialTick)
                : TargetHelper.castBeam(player, player.getViewVector(partialTick), range).end();
            // The lift scales with the path length, capped for long beams.
            double length = tip.distanceTo(end);
            // Example: a 5-block path rises 0.5. From 8 blocks on, the rise is capped at 0.8.
            double rise = LIFT * Math.min(0.1 * length, 0.8);
            Vec3 side = Vec3.ZERO;
            if (player == mc.player && mc.options.getCameraType() == CameraType.THIRD_PERSON_BACK) {
                // The caster's own third-person beam is pushed aside so it doesn't cover
                // the view.
                Vector3f left = camera.getLeftVector();
                // The push goes to the camera's right. Its size is 1.6 × min(0.08·length + 0.35,
                // 1). Example: 5 blocks gives 1.2; 8.125 blocks or more gives the full 1.6.
                side = new Vec3(-left.x(), -left.y(), -left.z())
                    .scale(BEHIND_SIDE * Math.min(0.08 * length + 0.35, 1.0));
                rise += BEHIND_LIFT * Math.min(0.1 * length, 0.8);
            }
            beams.add(new Beam(player, target, new Path(tip, end, rise, side), channelTicks,
                interval, process.startedAt(), firstPerson, tick));
        }
        return beams;
    }

    private static Vec3 chest(LivingEntity target, float partialTick) {
        // 60% up the box from the interpolated position. The beam end and the ghost both use this
        // point, so they meet.
        return GravebindChains.lerpPos(target, partialTick).add(0, target.getBbHeight() * 0.6, 0);
    }

    // --- Torn soul -----------------------------------------------------------

    /**
     * The target's torn soul: an idle ghost at its chest leaning towards the caster and,
     * while a pulse's soul is in flight, a shrinking ghost travelling along the beam to the
     * caster. Returns whether anything was drawn.
     */
    private static boolean ghost(PoseStack.Pose base, Vec3 cam, MultiBufferSource.BufferSource buffers,
                                 float partialTick, Beam b, float time) {
        LivingEntity target = b.target();
        if (!BlightcallerClientConfig.drainSoulTornSoul()
            || !EntityGhost.supported(target.getType())) return false;

        Path path = b.path();
        Vec3 chest = chest(target, partialTick);
        Vec3 toward = path.start().subtract(chest);
        // A tip at the chest gives no direction to face, so nothing is drawn.
        if (toward.lengthSqr() < 1.0e-6) return false;
        float chestHeight = target.getBbHeight() * 0.6f;
        float[] c = cycle(b.channelTicks(), b.interval());

        // Idle form at the chest, swaying towards the caster.
        float idle = 0.16f * sizeFade(target) * Mth.clamp(b.channelTicks() / (b.interval() * 0.5f), 0, 1);
        Vec3 sway = toward.normalize().scale(0.05f + 0.03f * Mth.sin(time * 0.3f));
        boolean drawn = drawGhost(base, cam, buffers, partialTick, target,
            chest.add(sway), toward, chestHeight, 1, 1, idle);

        // The soul loosed this pulse, if there is one on the move.
        float q = travel(c[0], c[1]);
        if (q >= 0) {
            // q = 0 puts the soul at the target end, u = 1, and it travels to the tip at u = 0.
            float u = 1 - q;
            Vec3 at = path.point(u);
            // The ghost shrinks linearly as it travels towards the caster.
            float endSize = Math.min(0.15f, 0.35f / Math.max(0.1f, target.getBbHeight()));
            float size = Mth.lerp(q, 1, endSize);
            // Stretch along the direction of travel early in the flight.
            float stretch = 1 + 0.6f * Mth.sin(Mth.PI * Math.min(1, q / 0.35f));
            // Alpha starts at 0.55 and falls to about 0.30 on arrival. It fades in over the first
            // 5% of the pulse.
            float alpha = 0.55f * (1 - 0.45f * q) * Mth.clamp(c[1] / 0.05f, 0, 1);
            // Only on the caster's own first-person beam: the ghost is hidden within 0.8 blocks of
            // the camera and fully visible from 3.3 blocks.
            if (b.firstPerson()) alpha *= (float) Mth.clamp((at.distanceTo(cam) - 0.8) / 2.5, 0, 1);
            drawn |= drawGhost(base, cam, buffers, partialTick, target,
                at, path.tangent(u).scale(-1), chestHeight, size, stretch, alpha);
        }
        return drawn;
    }

    /** Fades the ghost for large targets: 1 up to about twice a player's footprint size,
     *  falling off to 0.3 for the biggest. */
    public static float sizeFade(LivingEntity target) {
        // The footprint is measured against a player's box (0.6 × 1.95), with width capped at 6
        // and height at 8. Example: 1.2 × 3.9 gives size 2 and fade 1. A 4 × 8 target gives about
        // 0.21, which is clamped up to 0.3.
        float size = Mth.sqrt(Math.min(target.getBbWidth(), 6f) * Math.min(target.getBbHeight(), 8f)
            / (0.6f * 1.95f));
        return Mth.clamp((float) Math.pow(2.0f / Math.max(size, 2.0f), 1.6), 0.3f, 1);
    }

    private static boolean drawGhost(PoseStack.Pose base, Vec3 cam, MultiBufferSource.BufferSource buffers,
                                     float partialTick, LivingEntity target, Vec3 chest,
                                     Vec3 towards, float chestHeight, float size, float stretch, float alpha) {
        if (alpha <= 0.01f || size <= 0.01f) return false;

        float yaw = (float) Mth.atan2(towards.x, towards.z);
        // A fresh stack seeded from base, so these transforms never touch the caller's pose.
        PoseStack pose = new PoseStack();
        pose.last().pose().set(base.pose());
        pose.last().normal().set(base.normal());
        Vec3 at = chest.subtract(cam);
        pose.translate(at.x, at.y, at.z);
        pose.mulPose(Axis.YP.rotation(yaw));
        // z now runs along the direction of travel. The ghost is stretched along it and thinned
        // across it by √stretch. Rotating back keeps the model's own facing, so only the squash is
        // aligned. The later translate works in scaled space, so the chest lands on the point at
        // any size.
        pose.scale(size / (float) Math.sqrt(stretch), size, size * stretch);
        pose.mulPose(Axis.YP.rotation(-yaw));
        pose.translate(0, -chestHeight, 0);
        // Glow follows the ghost's opacity.
        float glow = 0.1f + 0.9f * Mth.clamp(alpha / 0.55f, 0, 1);
        return EntityGhost.render(target, pose, partialTick, buffers,
            new EntityGhost.Style(GHOST[0], GHOST[1], GHOST[2], alpha, glow * 0.6f));
    }

    // --- The weave -----------------------------------------------------------

    /** One vein of the weave: its own windings, its own swell, its own light. */
    private record Strand(Vec3[] points, float[] width, float[] intensity, float[] v, float strength) {}

    /** Per strand: the arc swing, the arc direction, the twist, the swell position. */
    private static final float[] ARC = {1.0f, 0.6f, 0.28f};
    private static final float[] DIRECTION = {0.4f, 2.0f, 4.6f};
    private static final float[] SPIN = {0.05f, -0.03f, 0.08f};
    private static final float[] PEAK = {0.85f, 1.15f, 0.7f};

    private static void strands(List<Strand> out, Beam b, Vec3 cam, float time) {
        Path path = b.path();
        double length = path.length();
        // About 7 segments per block, from 28 to 84. Example: a 6-block beam gets 42 segments.
        int segments = Mth.clamp((int) (length * 7), 28, 84);
        boolean target = b.target() != null;
        int count = target ? 3 : 1;
        // With a target the strands swing wider on longer beams; without one, a single
        // thin strand and no arc.
        float arc = target ? (float) Mth.clamp(0.30 + 0.10 * length, 0.30, 1.4) : 0f;
        if (b.firstPerson()) arc *= firstPersonArc;
        float width = target ? (float) Mth.clamp(0.035 + 0.004 * length, 0.035, 0.08) : 0.020f;

        // The soul in flight lights a bright knot that moves along the strands.
        float[] c = cycle(b.channelTicks(), b.interval());
        float q = travel(c[0], c[1]);
        float knot = q >= 0 ? 1 - q : -1;
        // Seeds differ per caster and per strand, so no two weaves move alike.
        int seedBase = b.caster().getId() * 31;

        for (int k = 0; k < count; k++) {
            int seed = seedBase + k * 7;
            Vec3[] points = new Vec3[segments + 1];
            float[] w = new float[segments + 1];
            float[] intensity = new float[segments + 1];
            float[] v = new float[segments + 1];
            double run = 0;
            for (int i = 0; i <= segments; i++) {
                float u = (float) i / segments;
                Vec3 p = path.point(u);
                Vec3 t = path.tangent(u);
                Vec3 n1 = t.cross(new Vec3(0, 1, 0));
                // Falls back to a fixed axis when the tangent is vertical and the cross product
                // vanishes.
                n1 = n1.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : n1.normalize();
                Vec3 n2 = t.cross(n1).normalize();

                // Each strand winds around the path, bulging mid-way and falling to nothing
                // at both ends, its angle spinning over time and wandering with noise.
                float env = Mth.sin(Mth.PI * (float) Math.pow(u, PEAK[k]));
                float wander = (noise(u * 1.7f, time * 0.020f, seed) - 0.5f) * 2.0f;
                float reach = arc * ARC[k] * env
                    * (0.65f + 0.70f * noise(u * 1.3f + 5, time * 0.015f, seed + 3));
                // The π·u term gives every strand half a turn along its length.
                float angle = DIRECTION[k] + SPIN[k] * time + 2.4f * wander + Mth.PI * u;
                Vec3 offset = n1.scale(Mth.cos(angle) * reach).add(n2.scale(Mth.sin(angle) * reach));
                // The winding flattens close to the camera, so it doesn't fill the view.
                float near = (float) Mth.clamp(p.distanceTo(cam) / (b.firstPerson() ? 3.5 : 1.8), 0.10, 1.0);
                points[i] = p.add(offset.scale(near));

                w[i] = width * near * (0.75f + 0.25f * env)
                    * (0.60f + 0.80f * noise(u * 3.0f, time * 0.04f, seed + 7));
                float bright = 0.45f + 0.4f * noise(u * 2.5f + 11, time * 0.05f, seed + 9);
                if (knot >= 0) {
                    // A Gaussian bump around the soul's position, about 0.08 of the beam long.
                    float d = (u - knot) / 0.08f;
                    bright += 0.8f * (float) Math.exp(-d * d);
                }
                // Fade in right at the tip.
                bright *= Mth.clamp(u / 0.05f, 0, 1);
                // Without a target, the lone strand is dimmed to 40%.
                intensity[i] = target ? bright : bright * 0.4f;

                if (i > 0) run += points[i].distanceTo(points[i - 1]);
                // Texture coordinate runs along the strand and scrolls over time.
                v[i] = (float) (run * 0.8) + time * 0.07f + k * 0.33f;
            }

            out.add(new Strand(points, w, intensity, v, 1f));
        }
    }

    private static void ribbon(VertexConsumer vc, PoseStack.Pose base, Strand s, Vec3 cam, boolean haze, float time) {
        Vec3[] p = s.points();
        int n = p.length;
        // Per-vertex side vectors, perpendicular to both the strand and the view, so the
        // ribbon faces the camera.
        Vec3[] sides = new Vec3[n];
        for (int i = 0; i < n; i++) {
            // Neighbouring samples give the tangent; at the ends the difference is one-sided.
            Vec3 t = p[Math.min(n - 1, i + 1)].subtract(p[Math.max(0, i - 1)]);
            Vec3 side = t.cross(p[i].subtract(cam));
            sides[i] = side.lengthSqr() < 1.0e-12 ? new Vec3(0, 1, 0) : side.normalize();
        }

        // The haze is broader than the filament.
        float factor = haze ? 3.2f : 1;
        Matrix4f m = base.pose();
        for (int i = 0; i < n - 1; i++) {
            Vec3 a = p[i].subtract(cam), b = p[i + 1].subtract(cam);
            Vec3 sa = sides[i].scale(s.width()[i] * factor);
            Vec3 sb = sides[i + 1].scale(s.width()[i + 1] * factor);

            // The haze fades where the strand runs towards the camera.
            float ia = s.intensity()[i], ib = s.intensity()[i + 1];
            if (haze) {
                ia *= sideways(p, i, cam);
                ib *= sideways(p, i + 1, cam);
            }

            // Each segment is its own quad. u runs 0 to 1 across the width and v follows the
            // strand.
            vertex(vc, m, base, a.add(sa), 0, s.v()[i], ia, haze);
            vertex(vc, m, base, a.subtract(sa), 1, s.v()[i], ia, haze);
            vertex(vc, m, base, b.subtract(sb), 1, s.v()[i + 1], ib, haze);
            vertex(vc, m, base, b.add(sb), 0, s.v()[i + 1], ib, haze);
        }
    }

    /** How much the strand at sample i runs across the view, 0..1: 0 when it points at the
     *  camera, full light unless it is turned close to that. */
    private static float sideways(Vec3[] p, int i, Vec3 cam) {
        Vec3 t = p[Math.min(p.length - 1, i + 1)].subtract(p[Math.max(0, i - 1)]);
        Vec3 view = p[i].subtract(cam);
        if (t.lengthSqr() < 1.0e-10 || view.lengthSqr() < 1.0e-10) return 0;
        float along = (float) Math.abs(t.normalize().dot(view.normalize()));
        // Full light while |cos| between strand and view is at most 0.8. Zero from about 0.967,
        // when the strand is nearly end-on.
        return Mth.clamp((1 - along) * 6 - 0.2f, 0, 1);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, PoseStack.Pose base, Vec3 p,
                               float u, float v, float intensity, boolean haze) {
        float r, g, b, a;
        if (haze) {
            r = HAZE[0]; g = HAZE[1]; b = HAZE[2];
            // Haze is translucent at half the intensity. The filament is opaque and carries its
            // intensity in the colour.
            a = Mth.clamp(0.5f * intensity, 0, 1);
        } else {
            float i = Mth.clamp(intensity, 0, 1);
            r = CORE[0] * i; g = CORE[1] * i; b = CORE[2] * i;
            a = 1;
        }
        vc.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
            .setColor(r, g, b, a)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(LightTexture.FULL_BRIGHT)
            .setNormal(base, 0, 1, 0);
    }

    private static void billboard(VertexConsumer vc, PoseStack.Pose base, Vec3 c, Camera camera,
                                  float size, float r, float g, float b) {
        Vec3 up = new Vec3(camera.getUpVector()).scale(size * 0.5f);
        Vec3 left = new Vec3(camera.getLeftVector()).scale(size * 0.5f);
        Matrix4f m = base.pose();
        float[][] uv = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};
        Vec3[] corners = {
            c.add(left).subtract(up), c.subtract(left).subtract(up),
            c.subtract(left).add(up), c.add(left).add(up)
        };
        for (int k = 0; k < 4; k++) {
            vc.addVertex(m, (float) corners[k].x, (float) corners[k].y, (float) corners[k].z)
                .setColor(Mth.clamp(r, 0, 1), Mth.clamp(g, 0, 1), Mth.clamp(b, 0, 1), 1)
                .setUv(uv[k][0], uv[k][1])
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(base, 0, 1, 0);
        }
    }

    // --- The shredding soul --------------------------------------------------

    /**
     * Soul shred particles: a burst torn from the target at each pulse, and a slow trickle
     * between pulses.
     */
    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.isPaused()) return;
        long tick = level.getGameTime();

        // Forget pulses of casters no longer tracked.
        PULSE_SEEN.keySet().removeIf(id -> !LAST.containsKey(id));

        // The loop iterates a copy, so it is unaffected if LAST changes meanwhile.
        for (Beam b : List.copyOf(LAST.values())) {
            LivingEntity target = b.target();
            // Beams not collected in the last 2 ticks shed no particles, although LAST keeps them
            // longer.
            if (target == null || tick - b.frameTick() > 2) continue;
            int casterId = b.caster().getId();
            // Whole ticks only, so the pulse number changes on a tick boundary.
            int pulse = (int) cycle(tick - b.startedAt(), b.interval())[0];
            RandomSource random = level.getRandom();
            // Where the ghost cannot be drawn, the particles stand in for it, spread across
            // the target's bounding box.
            boolean fallback = BlightcallerClientConfig.drainSoulTornSoul()
                && !EntityGhost.supported(target.getType());

            // A pulse just opened: tear shreds free of the target.
            Integer seen = PULSE_SEEN.get(casterId);
            // Pulse 0, the lock-on, never bursts. Each new pulse number bursts once per caster. A
            // tick that bursts skips the trickle.
            if (pulse >= 1 && (seen == null || seen != pulse)) {
                PULSE_SEEN.put(casterId, pulse);
                // More shreds when they stand in for the ghost.
                int shreds = fallback ? 8 : 3;
                for (int n = 0; n < shreds; n++) {
                    Vec3 offset = fallback
                        ? inBox(target, random)
                        : new Vec3((random.nextFloat() - 0.5f) * target.getBbWidth() * 0.4f,
                                   target.getBbHeight() * (0.45f + random.nextFloat() * 0.3f),
                                   (random.nextFloat() - 0.5f) * target.getBbWidth() * 0.4f);
                    mc.particleEngine.add(new SoulShredParticle(level, casterId, target,
                        offset, 2 + n % 3, 9 + random.nextInt(3),
                        0.4f + random.nextFloat() * 0.08f, random.nextFloat() * Mth.PI * 2));
                }
                continue;
            }

            // Between bursts: a slow trickle of shreds (offset by caster id so it doesn't
            // pulse in lockstep for every draining player).
            if (tick % 5 == casterId % 5) {
                Vec3 offset = fallback ? inBox(target, random) : new Vec3(0, target.getBbHeight() * 0.6, 0);
                mc.particleEngine.add(new SoulShredParticle(level, casterId, target,
                    offset, 0, 11 + random.nextInt(3),
                    0.26f + random.nextFloat() * 0.06f, random.nextFloat() * Mth.PI * 2));
            }
        }
    }

    /** A random offset from the target's feet within its (capped) box, so a large target
     *  sheds from its whole body rather than one point. */
    private static Vec3 inBox(LivingEntity target, RandomSource random) {
        float w = Math.min(target.getBbWidth(), 6f), h = Math.min(target.getBbHeight(), 8f);
        // x and z stay within ±40% of the capped width. y runs from 5% to 95% of the capped
        // height.
        return new Vec3((random.nextFloat() - 0.5f) * w * 0.8f, random.nextFloat() * h * 0.9f + h * 0.05f,
            (random.nextFloat() - 0.5f) * w * 0.8f);
    }

    // --- Tip estimates (fallback when HandTip has none) ----------------------

    private static Vec3 estimateTip(Minecraft mc, Player player, float partialTick, boolean firstPerson) {
        if (firstPerson) {
            Vec3 eye = player.getEyePosition(partialTick);
            Vec3 look = player.getViewVector(partialTick);
            // A point in front of the eye, off to the right and a little down.
            Vec3 right = look.cross(new Vec3(0, 1, 0));
            // Falls back to a fixed axis when looking straight up or down.
            right = right.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : right.normalize();
            return eye.add(look.scale(0.8)).add(right.scale(0.3)).add(0, -0.12, 0);
        }
        // These are the body's yaw vectors: forward = (−sin, 0, cos) and right = (−cos, 0, −sin).
        float yaw = Mth.lerp(partialTick, player.yBodyRotO, player.yBodyRot) * Mth.DEG_TO_RAD;
        Vec3 forward = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        // In front of the body, at hand height, off to one side.
        return GravebindChains.lerpPos(player, partialTick)
            .add(0, player.getBbHeight() * 0.72, 0)
            .add(forward.scale(0.7))
            .add(right.scale(0.3));
    }

    // --- Target --------------------------------------------------------------

    @Nullable
    private static LivingEntity target(Minecraft mc, Player player, float range) {
        // The local player uses the spell engine's current targets and takes the first living one.
        // Other casters are raycast.
        if (player == mc.player && player instanceof SpellCaster.Client client) {
            for (Entity e : client.getCurrentTargets()) {
                LivingEntity living = living(e);
                if (living != null && living.isAlive()) return living;
            }
            return null;
        }
        // Another caster: raycast along their view.
        Entity hit = TargetHelper.targetFromRaycast(player, range, candidate ->
            candidate != player && !candidate.isSpectator() && living(candidate) != null
                && living(candidate).isAlive() && living(candidate) != player);
        return living(hit);
    }

    @Nullable
    private static LivingEntity living(@Nullable Entity e) {
        if (e instanceof LivingEntity living) return living;
        // A part of a multipart entity counts as its living parent.
        if (e instanceof PartEntity<?> part
            && part.getParent() instanceof LivingEntity living) return living;
        return null;
    }

    private static float easeOut(float t) {
        float u = 1 - Mth.clamp(t, 0, 1);
        return 1 - u * u * u;
    }
}
