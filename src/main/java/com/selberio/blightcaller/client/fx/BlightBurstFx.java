package com.selberio.blightcaller.client.fx;

import com.selberio.blightcaller.Blightcaller;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.spell_engine.entity.SpellProjectile;

import org.joml.Matrix4f;

/**
 * Blight Burst: a wobbling, mottled slime ball with orbiting lumps, a glow around it
 * and a dripping slime ribbon behind it.
 *
 * Where it dies it bursts: a ring of fleeing globs plus a green flash.
 * Hex Bolt projectiles get a ghostly wisp trail. Presentation only.
 */
public final class BlightBurstFx {
    public static final ResourceLocation SPELL = Blightcaller.id("blight_burst");
    public static final ResourceLocation HEX_BOLT = Blightcaller.id("hex_bolt");
    private static final ResourceLocation WHITE = FxRenderTypes.WHITE;
    // Slime texture for the trail; the body uses plain white.
    private static final ResourceLocation TRAIL_TEXTURE = Blightcaller.id("textures/entity/slime_trail.png");

    // Ball size.
    private static final float RADIUS = 0.27f;
    private static final float STRETCH = 0.22f; // elongation along the flight direction
    // Ribbon trail.
    private static final double TRAIL_LENGTH = 2.4;
    private static final float TRAIL_WIDTH = 0.36f;
    // Sphere mesh resolution.
    private static final int RINGS = 10;
    private static final int SEGMENTS = 16;
    // Impact burst: flash + ring of fleeing globs.
    private static final int SPLASH_TICKS = 12;
    // Globs fleeing from the impact.
    private static final int DROPS = 9;
    // Hard caps; a barrage stays cheap.
    private static final int MAX_TRAILS = 32;

    // Body: bright saturated green.
    private static final float[] BODY = {0.42f, 0.78f, 0.30f};
    private static final float[] RIM = {0.16f, 0.36f, 0.12f};
    private static final float[] CORE = {0.80f, 1.00f, 0.62f};
    // Trail slime: same body color, deep-shadowed, so it reads as one object.
    private static final float[] TRAIL_DARK = {0.20f, 0.40f, 0.14f};
    // Ghostly bolt: only a hint, just a wisp behind.
    private static final double SOUL_LENGTH = 1.3;
    private static final float SOUL_WIDTH = 0.8f;
    private static final float[] SOUL_DARK = {0.18f, 0.12f, 0.42f};
    private static final float[] SOUL = {0.44f, 0.36f, 0.91f};

    private static final float[] SOUL_CORE = {0.55f, 0.50f, 0.80f};
    // Toxic-yellow mottling accents inside the body.
    private static final float[] YELLOW = {0.70f, 0.88f, 0.30f};
    private static final float[] LUMP = {0.14f, 0.30f, 0.10f};

    private static final class Trail {
        final ArrayDeque<Vec3> points = new ArrayDeque<>();
        boolean slime = true; // false = Hex Bolt, ghostly wisp trail
        Vec3 velocity = Vec3.ZERO;
        long lastSeen;
        /**
         * -1 marks a live trail; 0 and up count missed ticks.
         */
        int fading = -1;
    }

    /** One globule flying out from an impact (cosmetic own physics). */
    private record Drop(Vec3 from, Vec3 velocity, float size) {
    }

    private record Splash(Vec3 at, long start, List<Drop> drops) {
    }

    private static final Map<Integer, Trail> TRAILS = new HashMap<>();
    private static final List<Splash> SPLASHES = new ArrayList<>();
    static int lastBalls;

    private BlightBurstFx() {
    }

    static boolean isBlightBurst(Entity e) {
        return e instanceof SpellProjectile p && p.getSpellEntry() != null && p.getSpellEntry().is(SPELL);
    }

    static boolean isHexBolt(Entity e) {
        return e instanceof SpellProjectile p && p.getSpellEntry() != null && p.getSpellEntry().is(HEX_BOLT);
    }

    // ---- State (tick) ----
    // Visual center: the projectile's interpolated position raised by half its bounding box height.
    private static Vec3 center(Entity e, float partialTick) {
        // tick passes partialTick 1, which gives the current position.
        return e.getPosition(partialTick).add(0, e.getBbHeight() * 0.5, 0);
    }

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Without a level all state is dropped, so nothing carries into the next world.
        if (level == null) {
            TRAILS.clear();
            SPLASHES.clear();
            return;
        }
        // While paused no history is added or aged, so trails freeze.
        if (mc.isPaused()) return;
        long now = level.getGameTime();

        for (Entity e : level.entitiesForRendering()) {
            boolean slime = isBlightBurst(e);
            if (!slime && !isHexBolt(e)) continue;
            // Reads as !alive || (cap reached && id not tracked): at MAX_TRAILS, already tracked
            // projectiles keep updating and only new ones get no trail.
            if (!e.isAlive() || TRAILS.size() >= MAX_TRAILS && !TRAILS.containsKey(e.getId())) continue;
            Trail t = TRAILS.computeIfAbsent(e.getId(), k -> new Trail());
            t.slime = slime;
            Vec3 c = center(e, 1f);
            t.points.addFirst(c);
            t.velocity = e.getDeltaMovement();
            t.lastSeen = now;
            // History is kept 1.5 blocks longer than the drawn slime trail (3.9 blocks), so cut()
            // can still fill TRAIL_LENGTH after render drops points lying ahead of the head.
            trim(t.points, TRAIL_LENGTH + 1.5);
            // Only indices 1..size-1 are picked, never the head; size > 2 keeps the nextInt bound
            // at 2 or more.
            if (slime && t.points.size() > 2 && level.random.nextFloat() < 0.55f) {
                // Slime particle dripping from a random point along the trail.
                Vec3 p = t.points.stream().skip(1 + level.random.nextInt(t.points.size() - 1))
                        .findFirst().orElse(c);
                level.addParticle(ParticleTypes.ITEM_SLIME, p.x, p.y - 0.1, p.z, 0, -0.05, 0);
            }
        }
        Iterator<Map.Entry<Integer, Trail>> it = TRAILS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Trail> entry = it.next();
            Trail t = entry.getValue();
            // A trail whose projectile was found this tick is live; any other has lost its
            // projectile and starts or continues fading.
            if (t.lastSeen == now) continue;
            // The first missed tick switches the trail to fading and spawns the impact splash
            // once, for slime trails only; later missed ticks only shrink it.
            if (t.fading < 0) {
                t.fading = 0;
                // Impact point: last position pushed half a tick along the last velocity.
                Vec3 at = t.points.isEmpty() ? null : t.points.peekFirst().add(t.velocity.scale(0.5));
                if (at != null && t.slime) splash(level, at, t.velocity, now);
            }
            t.fading++;
            if (!t.points.isEmpty()) t.points.pollLast();
            // One tail point is dropped per missed tick, so a trail is gone after at most 7 missed
            // ticks, or sooner once fewer than 2 points remain.
            if (t.points.size() < 2 || t.fading > 6) it.remove();
        }
        // A splash is removed once more than 12 ticks have passed; by then its drop life has
        // reached 0.
        SPLASHES.removeIf(s -> now - s.start() > SPLASH_TICKS);
    }

    private static void splash(ClientLevel level, Vec3 at, Vec3 velocity, long now) {
        RandomSource r = level.random;
        List<Drop> drops = new ArrayList<>();
        // Drops spread in a ring around the impact, pushed slightly back against the flight direction.
        Vec3 back = velocity.lengthSqr() > 1.0E-6 ? velocity.normalize().scale(-0.06) : Vec3.ZERO;
        for (int i = 0; i < DROPS; i++) {
            // Drops sit 2π/9 (40°) apart plus up to 0.6 rad of jitter, so the ring stays roughly
            // even.
            double a = Mth.TWO_PI * i / DROPS + r.nextFloat() * 0.6;
            // Per-tick velocities are 0.10–0.26 up and 0.10–0.22 outward; drop sizes are
            // 0.06–0.12.
            double up = 0.10 + r.nextFloat() * 0.16;
            double out = 0.10 + r.nextFloat() * 0.12;
            drops.add(new Drop(at, new Vec3(Math.cos(a) * out, up, Math.sin(a) * out).add(back),
                    0.060f + r.nextFloat() * 0.060f));
        }
        SPLASHES.add(new Splash(at, now, drops));
        // Vanilla slime particles on top.
        for (int i = 0; i < 10; i++) {
            level.addParticle(ParticleTypes.ITEM_SLIME, at.x, at.y, at.z,
                    (r.nextFloat() - 0.5) * 0.3, r.nextFloat() * 0.25, (r.nextFloat() - 0.5) * 0.3);
        }
    }

    /**
     * Keeps points while the running length from the head stays within length, plus the first
     * point that overshoots. The kept chain is therefore at least length long whenever enough
     * history exists.
     */
    private static void trim(ArrayDeque<Vec3> points, double length) {
        double run = 0;
        Vec3 prev = null;
        int keep = 0;
        for (Vec3 p : points) {
            if (prev != null) run += p.distanceTo(prev);
            keep++;
            if (run > length) break;
            prev = p;
        }
        while (points.size() > keep) points.pollLast();
    }

    // ---- Render ----
    static void render(PoseStack.Pose base, Vec3 cam, Camera camera, Frustum frustum,
                       MultiBufferSource.BufferSource buffers, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        float time = level.getGameTime() + partialTick;

        List<Entity> balls = new ArrayList<>();
        for (Entity e : level.entitiesForRendering()) {
            if (isBlightBurst(e) && e.isAlive()
                    && frustum.isVisible(new AABB(e.position(), e.position()).inflate(3.4))) {
                balls.add(e);
            }
        }
        lastBalls = balls.size();
        if (balls.isEmpty() && TRAILS.isEmpty() && SPLASHES.isEmpty()) return;

        Matrix4f m = base.pose();

        // ---- Pass 1: translucent ribbon trails ----
        // Live trails start at the interpolated ball position; fading trails use their
        // remaining history and shrink from the tail.
        List<Vec3[]> paths = new ArrayList<>();
        List<Float> fades = new ArrayList<>();
        List<Vec3[]> souls = new ArrayList<>();
        List<Float> soulFades = new ArrayList<>();
        for (Map.Entry<Integer, Trail> entry : TRAILS.entrySet()) {
            Trail t = entry.getValue();
            Entity e = level.getEntity(entry.getKey());
            List<Vec3> pts = new ArrayList<>();
            if (e != null && e.isAlive() && nearCamera(e, cam)) continue;
            boolean flying = e != null && e.isAlive() && t.fading < 0;
            if (flying) pts.add(center(e, partialTick));
            // Keep only history points behind the ball along its flight direction, so a
            // sample ahead of the interpolated head cannot fold the ribbon back.
            if (flying) {
                Vec3 head = pts.get(0);
                Vec3 dir = e.getDeltaMovement().lengthSqr() > 1.0E-6 ? e.getDeltaMovement().normalize() : Vec3.ZERO;
                // Points more than 0.02 blocks ahead of the head along the flight are dropped. For
                // a stationary projectile dir is zero, every dot is 0 and all points pass.
                t.points.stream().skip(1).filter(q -> q.subtract(head).dot(dir) <= 0.02).forEach(pts::add);
            } else {
                pts.addAll(t.points);
            }
            if (pts.size() < 2) continue;
            // Live trails get full strength; fading ticks 1..6 map to 5/6 down to 0. For example,
            // fading 3 gives 0.5.
            float fade = t.fading < 0 ? 1f : Mth.clamp(1f - t.fading / 6f, 0f, 1f);
            if (t.slime) {
                // Both trails capped at a fixed length from the head so the fade
                // contracts instead of stretching.
                paths.add(cut(pts, TRAIL_LENGTH));
                fades.add(fade);
            } else {
                souls.add(cut(pts, SOUL_LENGTH));
                soulFades.add(fade);
            }
        }
        RenderType additive = RenderType.entityTranslucentEmissive(TRAIL_TEXTURE);
        VertexConsumer vc = buffers.getBuffer(additive);
        for (int i = 0; i < paths.size(); i++) {
            ribbon(vc, base, m, paths.get(i), cam, TRAIL_WIDTH, TRAIL_DARK, 0.85f * fades.get(i), time);
        }
        // Hex Bolt: ghostly wisp, dark violet haze.
        for (int i = 0; i < souls.size(); i++) {
            ribbon(vc, base, m, souls.get(i), cam, SOUL_WIDTH, SOUL_DARK, 0.8f * soulFades.get(i),
                    time * 1.6f, 1.6f, 0.35f, 0f);
        }
        // Each endBatch flushes its pass, so passes draw in code order: translucent ribbons first,
        // then bright cores over them.
        buffers.endBatch(additive);

        // ---- Pass 1b: bright additive ribbon cores ----
        RenderType addCore = RenderType.eyes(TRAIL_TEXTURE);
        vc = buffers.getBuffer(addCore);
        for (int i = 0; i < paths.size(); i++) {
            float f = fades.get(i);
            // Here alpha is passed as 1 and the fade is folded into the color, so a fading core
            // goes dark rather than transparent.
            ribbon(vc, base, m, paths.get(i), cam, TRAIL_WIDTH * 0.45f,
                    new float[]{BODY[0] * f, BODY[1] * f, BODY[2] * f}, 1f, time); // tail lights up softly
        }
        for (int i = 0; i < souls.size(); i++) {
            float f = soulFades.get(i);
            ribbon(vc, base, m, souls.get(i), cam, SOUL_WIDTH * 0.75f, new float[]{SOUL[0] * f, SOUL[1] * f, SOUL[2] * f},
                    1f, time * 1.6f, 1.4f, 0.4f, 2.1f); // thinner, shimmering: no puffy tube
            // Inner spine: a narrower, brighter ribbon on top.
            ribbon(vc, base, m, souls.get(i), cam, SOUL_WIDTH * 0.35f,
                    new float[]{SOUL_CORE[0] * f, SOUL_CORE[1] * f, SOUL_CORE[2] * f},
                    1f, time * 1.6f, 1.8f, 0.3f, 4.0f);
        }
        buffers.endBatch(addCore);

        // ---- Pass 2: additive glow around balls and splash flashes ----
        RenderType addGlow = RenderType.eyes(DrainSoulBeam.GLOW_TEXTURE);
        vc = buffers.getBuffer(addGlow);
        for (Entity e : balls) {
            if (nearCamera(e, cam)) continue;
            Vec3 c = center(e, partialTick).subtract(cam);
            // Glow quads always have alpha 1 (see billboard); their strength comes from color
            // alone.
            billboard(vc, base, m, c, camera, RADIUS * 4.2f, 0.1f, 0.22f, 0.07f); // faint green gas haze
            billboard(vc, base, m, c, camera, RADIUS * 1.5f, CORE[0] * 0.8f, CORE[1] * 0.8f, CORE[2] * 0.8f);
        }
        long now = level.getGameTime();
        for (Splash s : SPLASHES) {
            float a = now - s.start() + partialTick;
            float k = Mth.clamp(1f - a / 6f, 0f, 1f);
            if (k > 0f) {
                // The flash grows from 3R to 8R while dimming over 6 ticks. At 3 ticks k = 0.5 and
                // size = 0.27 × 5.5 ≈ 1.49 blocks.
                billboard(vc, base, m, s.at().subtract(cam), camera, RADIUS * (3f + 5f * (1f - k)),
                        0.25f * k, 0.50f * k, 0.15f * k);
            }
        }
        buffers.endBatch(addGlow);

        // ---- Pass 2b: translucent body: orbiting lumps, trail blobs, balls and splashes ----
        RenderType body = RenderType.entityTranslucentEmissive(WHITE);
        vc = buffers.getBuffer(body);
        for (Entity e : balls) {
            if (nearCamera(e, cam)) continue;
            Vec3 c = center(e, partialTick).subtract(cam);
            if (c.lengthSqr() < 16.0) continue; // no lumps within 4 blocks of the camera
            // A per-entity phase keeps neighboring balls' lumps from orbiting in step.
            float seed = e.getId() * 1.7f;
            // A cluster of dark lumps orbiting the ball center (only positions move;
            // color fixed).
            for (int k = 0; k < 4; k++) {
                // Lump k turns at 0.08 + 0.03k rad per tick on an orbit of 0.30R to 0.66R; odd k
                // are larger (0.21R vs 0.16R).
                float a = time * (0.08f + 0.03f * k) + seed + k * 1.9f;
                Vec3 off = new Vec3(Mth.cos(a), Mth.sin(a * 1.3f) * 0.7, Mth.sin(a))
                        .scale(RADIUS * (0.30 + 0.12 * k));
                blob(vc, base, m, c.add(off), RADIUS * (0.16f + 0.05f * (k % 2)), LUMP, 0.95f);
            }
        }
        // Trail: a line of shrinking green blobs, sagging further down toward the tail.
        for (Vec3[] path : paths) {
            for (int i = 1; i < path.length; i++) {
                // Example with 4 points: blob sizes are 0.085, 0.057 and 0.028, each sagging 0.08
                // blocks more per index. Sizes of 0.02 or less are skipped.
                float u = (float) i / path.length;
                float size = RADIUS * 0.42f * (1f - u);
                if (size > 0.02f) blob(vc, base, m, path[i].subtract(cam).add(0, -0.08 * i, 0),
                        size, BODY, 0.75f * (1f - u));
            }
        }
        for (Entity e : balls) {
            if (nearCamera(e, cam)) continue;
            Vec3 c = center(e, partialTick);
            Vec3 dir = e.getDeltaMovement().lengthSqr() > 1.0E-6 ? e.getDeltaMovement().normalize() : new Vec3(0, 0, 1);
            // The camera-to-ball direction drives the rim term; a stationary ball stretches along
            // +Z.
            sphere(vc, base, m, c.subtract(cam), c.subtract(cam).normalize(), dir, RADIUS, STRETCH,
                    time + e.getId() * 3.1f, 0.82f, true);
        }
        for (Splash s : SPLASHES) {
            float a = now - s.start() + partialTick;
            // The splash body lasts 5 ticks: its radius grows to 1.9R while negative stretch
            // flattens it along the vertical axis.
            float k = Mth.clamp(1f - a / 5f, 0f, 1f);
            Vec3 c = s.at().subtract(cam);
            if (k > 0f) {
                // Splash ball swells and squashes as it fades.
                sphere(vc, base, m, c, c.normalize(), new Vec3(0, 1, 0),
                        RADIUS * (1f + 0.9f * (1f - k)), -0.35f * (1f - k), time * 2f, 0.7f * k, false);
            }
            // Fleeing globs: own ballistics (gravity), shrinking droplets.
            float life = Mth.clamp(1f - a / SPLASH_TICKS, 0f, 1f);
            for (Drop d : s.drops()) {
                // p = from + v·a − 0.02a², so gravity is 0.04 per tick², matching the −0.04a
                // velocity term that orients the drop. At a = 5 a drop has fallen an extra 0.5
                // blocks.
                Vec3 p = d.from().add(d.velocity().scale(a)).add(0, -0.02 * a * a, 0).subtract(cam);
                Vec3 v = d.velocity().add(0, -0.04 * a, 0);
                sphere(vc, base, m, p, p.normalize(),
                        v.lengthSqr() > 1.0E-6 ? v.normalize() : new Vec3(0, 1, 0),
                        d.size() * (0.40f + 0.60f * life), 0.5f, time, 0.85f * Math.min(1f, life * 2f), false);
            }
        }
        buffers.endBatch(body);

        // ---- Pass 3: small camera-aligned highlights on the camera-facing side of each ball ----
        vc = buffers.getBuffer(addGlow);
        Vec3 camUp = new Vec3(camera.getUpVector());
        Vec3 camLeft = new Vec3(camera.getLeftVector());
        for (Entity e : balls) {
            if (nearCamera(e, cam)) continue;
            Vec3 c = center(e, partialTick).subtract(cam);
            // An offset of 0.95R toward the camera places the highlights near the ball's
            // camera-facing surface.
            Vec3 toCam = c.normalize().scale(-RADIUS * 0.95);
            billboard(vc, base, m, c.add(toCam).add(camUp.scale(RADIUS * 0.42)).add(camLeft.scale(RADIUS * 0.34)),
                    camera, RADIUS * 0.42f, 0.85f, 0.95f, 0.80f); // bright highlight
            billboard(vc, base, m, c.add(toCam).add(camUp.scale(-RADIUS * 0.35)).add(camLeft.scale(-RADIUS * 0.40)),
                    camera, RADIUS * 0.20f, 0.35f, 0.45f, 0.30f); // dimmer green highlight
        }
        buffers.endBatch(addGlow);
    }

    /** Single-color slime lump centered at c. */
    private static void blob(VertexConsumer vc, PoseStack.Pose base, Matrix4f m, Vec3 c, float radius,
                             float[] rgb, float alpha) {
        // Stretch 0 and time 0 give every lump the same fixed shape.
        sphereColored(vc, base, m, c, c.normalize(), new Vec3(0, 1, 0), radius, 0f, 0f, alpha, false, rgb);
    }

    private static boolean nearCamera(Entity e, Vec3 cam) {
        // Freshly spawned balls within 3.5 blocks of the camera are skipped so
        // nothing is drawn right in front of the eyes.
        return e.tickCount < 2 && e.position().distanceToSqr(cam) < 3.5 * 3.5;
    }

    /** First N blocks of a node chain (lerp on the overshooting segment): caps every tail at a fixed length. */
    private static Vec3[] cut(List<Vec3> pts, double length) {
        List<Vec3> out = new ArrayList<>();
        out.add(pts.get(0));
        double run = 0;
        for (int i = 1; i < pts.size(); i++) {
            Vec3 a = pts.get(i - 1), b = pts.get(i);
            double d = a.distanceTo(b);
            if (run + d >= length) {
                // Example: with points 1 block apart and length 2.4, the head and two points are
                // kept, plus a point 0.4 into the next segment. A zero-length segment uses 0 to
                // avoid dividing by zero. A chain shorter than length is kept whole.
                out.add(a.lerp(b, d > 1.0E-6 ? (length - run) / d : 0));
                break;
            }
            run += d;
            out.add(b);
        }
        return out.toArray(new Vec3[0]);
    }

    /** View-facing ribbon along a point chain with alpha falloff toward the tail. */
    private static void ribbon(VertexConsumer vc, PoseStack.Pose base, Matrix4f m, Vec3[] pts, Vec3 cam,
                               float width, float[] rgb, float alpha, float time) {
        // The defaults are taper 0.7, flicker 0.15 (below the 0.2 sway threshold) and phase 0, so
        // slime trails never sway.
        ribbon(vc, base, m, pts, cam, width, rgb, alpha, time, 0.7f, 0.15f, 0f);
    }

    /**
     * View-facing ribbon. Width follows a falloff curve plus a slow surface
     * glimmer; alpha dies off toward the tail. `taper` = falloff exponent,
     * `flicker` = glimmer amount (0 = steady line), `phase` = per-trail phase
     * for independent waves.
     */
    private static void ribbon(VertexConsumer vc, PoseStack.Pose base, Matrix4f m, Vec3[] pts, Vec3 cam,
                               float width, float[] rgb, float alpha, float time,
                               float taper, float flicker, float phase) {
        // Above a flicker of 0.2 the ribbon also sways sideways; the sway grows
        // toward the tail and is zero at the head.
        int n = pts.length;
        double total = 0;
        for (int i = 1; i < n; i++) total += pts[i].distanceTo(pts[i - 1]);
        // This also guards the division by total below. A single point gives total 0 and returns
        // before the tangent lookup would read pts[i - 1].
        if (total < 0.001) return;
        Vec3[] left = new Vec3[n], right = new Vec3[n];
        float[] a = new float[n], v = new float[n];
        double run = 0;
        for (int i = 0; i < n; i++) {
            if (i > 0) run += pts[i].distanceTo(pts[i - 1]);
            // Side vector = path tangent x view direction, so the strip faces the camera.
            Vec3 t = i < n - 1 ? pts[i + 1].subtract(pts[i]) : pts[i].subtract(pts[i - 1]);
            Vec3 view = pts[i].subtract(cam);
            Vec3 side = t.cross(view);
            // A tangent parallel to the view gives a zero cross product, so world up is used
            // instead.
            side = side.lengthSqr() < 1.0E-8 ? new Vec3(0, 1, 0) : side.normalize();
            float u = (float) (run / total);
            // Width follows (1-u)^taper and reaches 0 at the tail; for example, taper 0.7 at u =
            // 0.5 gives ≈0.62. The glimmer keeps width between 1-flicker and 1 of that.
            float w = width * (float) Math.pow(1f - u, taper)
                    * (1f - flicker + flicker * (0.5f + 0.5f * Mth.sin(u * 9f - time * 0.5f + phase)));
            // The sway amplitude is 0.22·width·u, so the head never moves.
            Vec3 p = pts[i].subtract(cam).add(side.scale(flicker > 0.2f
                    ? 0.22f * width * u * Mth.sin(u * 7f - time * 0.9f + phase) : 0.0));
            left[i] = p.add(side.scale(w * 0.5f));
            right[i] = p.subtract(side.scale(w * 0.5f));
            // Alpha fades toward the tail.
            a[i] = alpha * (1f - u) * (1f - u * 0.3f);
            // V advances 0.6 per block and drifts with time, so the texture slides along the
            // trail.
            v[i] = (float) (run * 0.6 - time * 0.05);
        }
        for (int i = 0; i < n - 1; i++) {
            vertex(vc, base, m, left[i], 0f, v[i], rgb, a[i]);
            vertex(vc, base, m, right[i], 1f, v[i], rgb, a[i]);
            vertex(vc, base, m, right[i + 1], 1f, v[i + 1], rgb, a[i + 1]);
            vertex(vc, base, m, left[i + 1], 0f, v[i + 1], rgb, a[i + 1]);
        }
    }

    /**
     * Wobbling, mottled slime sphere. `stretch` elongates it along `dir`
     * (flight streak, splash squash); `drip` adds a sagging rear.
     */
    private static void sphere(VertexConsumer vc, PoseStack.Pose base, Matrix4f m, Vec3 c, Vec3 view,
                               Vec3 dir, float radius, float stretch, float time, float alpha, boolean drip) {
        sphereColored(vc, base, m, c, view, dir, radius, stretch, time, alpha, drip, null);
    }

    /** flat != null: single color with light shading (blob lumps), skips the mottle mix. */
    private static void sphereColored(VertexConsumer vc, PoseStack.Pose base, Matrix4f m, Vec3 c, Vec3 view,
                                      Vec3 dir, float radius, float stretch, float time, float alpha, boolean drip,
                                      float[] flat) {
        if (alpha <= 0.01f || radius <= 0.001f) return;
        Vec3 ax = dir.normalize();
        // The helper switches to X when dir is near vertical so the cross product cannot collapse.
        // dir must be nonzero; every caller passes a fallback.
        Vec3 helper = Math.abs(ax.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 bx = ax.cross(helper).normalize();
        Vec3 cx = ax.cross(bx).normalize();

        int rings = RINGS;
        int seg = SEGMENTS;
        // Row 0 and column j = seg repeat the poles and the φ = 2π seam, so quads close without
        // wrapping indices. That is 10×16 = 160 quads per sphere.
        Vec3[][] pos = new Vec3[rings + 1][seg + 1];
        float[][][] col = new float[rings + 1][seg + 1][];

        Vec3 light = new Vec3(-0.3, 1.0, 0.2).normalize();
        for (int i = 0; i <= rings; i++) {
            // th runs from the front pole along dir (0) to the rear pole (π).
            float th = Mth.PI * i / rings;
            for (int j = 0; j <= seg; j++) {
                float ph = Mth.TWO_PI * j / seg;
                // Lighting and rim use this undeformed normal, not the wobbled, stretched surface.
                Vec3 nrm = ax.scale(Mth.cos(th)).add(bx.scale(Mth.sin(th) * Mth.cos(ph)))
                        .add(cx.scale(Mth.sin(th) * Mth.sin(ph)));
                // Irregular relief: wrinkly blob look instead of a tight sphere.
                float wobble = 1f
                        + 0.08f * Mth.sin(3f * th + time * 0.55f) * Mth.sin(2f * ph + time * 0.4f)
                        + 0.05f * Mth.sin(5f * th - time * 0.9f + ph * 3f)
                        + 0.035f * Mth.sin(7f * ph + time * 1.3f);
                // Stretch along the axis, less on the rear half.
                float along = 1f + stretch * (Mth.cos(th) > 0 ? 1f : 0.6f);
                // The wobble stays within 0.835–1.165 of radius. With stretch 0.22 the front half
                // scales 1.22 along the axis and the rear 1.132.
                Vec3 p = ax.scale(Mth.cos(th) * radius * wobble * along)
                        .add(bx.scale(Mth.sin(th) * Mth.cos(ph) * radius * wobble))
                        .add(cx.scale(Mth.sin(th) * Mth.sin(ph) * radius * wobble));
                // Slime drip: the rear half sags back and down, forming a gooey tail.
                if (drip && Mth.cos(th) < 0) {
                    // cos² is 0 at the equator and 1 at the rear pole, so the rear pole ends up
                    // 0.75R back and 0.45R down.
                    float back = Mth.cos(th) * Mth.cos(th);
                    p = p.add(ax.scale(-radius * 0.75f * back)).add(0, -(radius * 0.45f) * back * back, 0);
                }
                pos[i][j] = c.add(p);

                // Color: simple lighting, mottled body blending toward the rim color at the silhouette.
                float lit = 0.55f + 0.45f * (float) Math.max(0, nrm.dot(light));
                float facing = (float) Math.abs(nrm.dot(view));
                // view points from the camera to the center. rim is 0 facing the camera and 1 at
                // the silhouette, and squaring keeps it near the edge.
                float rim = Mth.clamp(1f - facing, 0, 1);
                rim = rim * rim;
                float[] rgb = new float[3];
                float mottle = 0.5f + 0.5f * Mth.sin(4f * th + 3f * ph + time * 0.15f) * Mth.sin(2f * ph - time * 0.1f);
                for (int k = 0; k < 3; k++) {
                    // Mottle 0..1 blends up to 60% toward YELLOW.
                    float bodyK = flat != null ? flat[k] : Mth.lerp(mottle * 0.6f, BODY[k], YELLOW[k]);
                    // Flat blobs get 0.75–1.0 shading and no rim color; the rim still raises alpha
                    // from 0.72 to 1.0.
                    rgb[k] = flat != null
                            ? bodyK * (0.75f + 0.25f * lit)
                            : Mth.lerp(rim, bodyK * lit, RIM[k]);
                }
                col[i][j] = new float[]{rgb[0], rgb[1], rgb[2], alpha * (0.72f + 0.28f * rim)};
            }
        }
        for (int i = 0; i < rings; i++) {
            for (int j = 0; j < seg; j++) {
                quadVertex(vc, base, m, pos[i][j], col[i][j]);
                quadVertex(vc, base, m, pos[i + 1][j], col[i + 1][j]);
                quadVertex(vc, base, m, pos[i + 1][j + 1], col[i + 1][j + 1]);
                quadVertex(vc, base, m, pos[i][j + 1], col[i][j + 1]);
            }
        }
    }

    private static void quadVertex(VertexConsumer vc, PoseStack.Pose base, Matrix4f m, Vec3 p, float[] c) {
        vc.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setColor(Mth.clamp(c[0], 0f, 1f), Mth.clamp(c[1], 0f, 1f), Mth.clamp(c[2], 0f, 1f), Mth.clamp(c[3], 0f, 1f))
                .setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(base, 0, 1, 0);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose base, Matrix4f m, Vec3 p, float u, float v,
                               float[] rgb, float alpha) {
        vc.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setColor(Mth.clamp(rgb[0], 0f, 1f), Mth.clamp(rgb[1], 0f, 1f), Mth.clamp(rgb[2], 0f, 1f), Mth.clamp(alpha, 0f, 1f))
                .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(base, 0, 1, 0);
    }

    private static void billboard(VertexConsumer vc, PoseStack.Pose base, Matrix4f m, Vec3 c,
                                  Camera camera, float size, float r, float g, float b) {
        Vec3 up = new Vec3(camera.getUpVector()).scale(size * 0.5f);
        Vec3 left = new Vec3(camera.getLeftVector()).scale(size * 0.5f);
        float[][] uv = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};
        Vec3[] corners = {c.add(left).subtract(up), c.subtract(left).subtract(up),
                c.subtract(left).add(up), c.add(left).add(up)};
        for (int k = 0; k < 4; k++) {
            vc.addVertex(m, (float) corners[k].x, (float) corners[k].y, (float) corners[k].z)
                    .setColor(Mth.clamp(r, 0f, 1f), Mth.clamp(g, 0f, 1f), Mth.clamp(b, 0f, 1f), 1f).setUv(uv[k][0], uv[k][1])
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(base, 0, 1, 0);
        }
    }
}
