package com.selberio.blightcaller.client.fx;

import com.selberio.blightcaller.Blightcaller;
import com.selberio.blightcaller.client.fx.ChainLinks.Drawer.Style;
import com.selberio.blightcaller.curse.CurseEffects;
import com.selberio.blightcaller.curse.CurseView;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.entity.PartEntity;
import net.spell_engine.api.spell.fx.ParticleGroup;
import net.spell_engine.api.spell.fx.ParticleGroupBuilder;
import net.spell_engine.fx.ParticleHelper;
import net.spell_engine.fx.SpellEngineParticles;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Floor anchors take their height from a local ground search; the ring is a
 * wavy circle.
 */
public final class GravebindChains {

  public static final ResourceLocation CRACK =
      Blightcaller.id("textures/entity/grave_crack.png");
  public static final ResourceLocation WHITE =
      ResourceLocation.withDefaultNamespace("textures/misc/white.png");

  private static final int MAX_ENTITIES = 48;
  private static final double MAX_DISTANCE = 64.0;
  static final double NEAR_LOD = 24.0;
  static final double MID_LOD = 44.0;
  /** Past this many nearest bound entities, drop to the cheap LOD tiers. */
  static final int FULL_DETAIL = 12;

  private static final float SHOOT_TICKS = 6f;
  private static final float FADE_TICKS = 10f;
  private static final float WAVE_FROM = 1.5f;
  /** Along/across the facing of a dragon leg cuff, in half widths. */
  private static final double DRAGON_LEG_ALONG = 0.35;
  private static final double DRAGON_LEG_ACROSS = 0.4;
  /** How far below the feet a dragon leg cuff hangs, at full body scale. */
  private static final double DRAGON_LEG_DROP = 1.0;
  private static final float WAVE_TICKS = 9f;
  private static final float WAVE_SINK = 5f;
  private static final long SMOKE_RING = 0x3A2A50BBL;

  /** Metal tint of the links. */
  private static final float[] METAL = { 0.70f, 0.69f, 0.64f };
  private static final float[] SHEEN = { 0.025f, 0.07f, 0.075f };
  /** Link flatten. */
  static float slimness = 0.6f;

  /** Veil strength limits in full light and in the dark. */
  private static final float VEIL_DAY = 0.07f;
  private static final float VEIL_NIGHT = 0.85f;

  /** Opaque model measurements (the EntityGhost silhouette), by entity id. */
  private static final Map<Integer, float[]> MODEL = new HashMap<>();
  private static final int MODEL_REFRESH = 40;

  /** Bodies at or above this scale use measured geometry, everything else the clamped AABB. */
  private static final float BIG = 1.5f;
  private static final float MAX_SCALE = 4.5f;
  /** Largest measured foot, relative to the box half width. */
  private static final float MAX_FOOT = 2.2f;

  private record Wave(Vec3 origin, long start, float radius) {}

  private static final List<Wave> WAVES = new ArrayList<>();

  private record Ground(long tick, boolean grounded, double[] anchorY) {}

  private static final Map<Integer, Ground> GROUND = new HashMap<>();

  /** Debug stats from the last frame. */
  static int lastEntities;
  static int lastLinks;

  private GravebindChains() {}

  // == Render types ============================================================

  /** Cutout block sheet for the link metal. */
  static RenderType metalType() {
    return Sheets.cutoutBlockSheet();
  }

  /** Emissive sheen drawn over the links. */
  static RenderType sheenType() {
    return RenderType.eyes(WHITE);
  }

  static RenderType crackType() {
    return RenderType.entityTranslucent(CRACK);
  }

  // == Waves ===================================================================

  public static void addWave(double x, double y, double z, float radius) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null) {
      return;
    }
    WAVES.add(new Wave(new Vec3(x, y, z), mc.level.getGameTime(),
        Math.max(2f, radius)));
    smokeRing(mc.level, new Vec3(x, y, z), radius);
  }

  /** Ground smoke ring, puff count scaled with the radius. */
  private static void smokeRing(ClientLevel level, Vec3 at, float radius) {
    if (radius <= 0.5f) {
      return;
    }
    // 6 puffs per block of radius: radius 5 gives 30.
    float count = Math.round(30f * radius / 5f);
    ParticleGroup ring = ParticleGroupBuilder.of(SpellEngineParticles.smoke_medium)
        .color(SMOKE_RING).scale(1.4f).motion(ParticleGroup.Motion.BURST)
        .batch(b -> b
            .shape(ParticleGroup.Shape.CIRCLE).count(count)
            .speed(0.3f, 0.5f).extent(radius)
            .anchor(ParticleGroup.Anchor.GROUND));
    ParticleHelper.play(level, level.getGameTime(), at, 0.5f, 0.0f, 0.0f, ring, null);
  }

  // == Geometry and anchors ====================================================

  /**
   * Everything the emitter needs, once per entity. {@code scale} comes from
   * the body size and drives the draw size.
   */
  private record Body(double x, double feet, double z, float half, float foot,
      float height, float scale, float linkScale) {}

  /**
   * For the dragon, the largest part box stands in for the entity box; other
   * large or multipart bodies use the measured model.
   */
  private static Body body(LivingEntity living, float partialTick) {
    AABB box = living.getBoundingBox();
    boolean dragon = living instanceof EnderDragon;
    if (dragon && living.getParts() != null) {
      AABB part = null;
      double best = -1;
      for (PartEntity<?> p : living.getParts()) {
        AABB b = p.getBoundingBox();
        double volume = b.getXsize() * b.getYsize() * b.getZsize();
        if (volume > best) {
          best = volume;
          part = b;
        }
      }
      if (part != null) {
        // Use the part box only if it lies near the entity; otherwise centre a
        // box of its size on the entity.
        Vec3 c = part.getCenter();
        double reach = Math.max(living.getBbWidth(), living.getBbHeight());
        // The part box is used only if its centre lies within max(width, height) of the entity's
        // mid-height; otherwise a box of its size is centred on the entity with its bottom at the
        // feet.
        boolean placed = c.distanceToSqr(
            living.getX(), living.getY() + living.getBbHeight() * 0.5,
            living.getZ()) <= reach * reach;
        box = placed ? part : AABB.ofSize(
            new Vec3(living.getX(), living.getY() + part.getYsize() * 0.5, living.getZ()),
            part.getXsize(), part.getYsize(), part.getZsize());
      }
    }
    // Move the box to the interpolated render position.
    Vec3 lerp = lerpPos(living, partialTick).subtract(living.position());
    // Only the offset from the tick position is applied, so a part box or centred box follows the
    // render position too.
    box = box.move(lerp);
    float half = (float) Math.min(Math.max(
        box.getXsize(), box.getZsize()) * 0.5, 5.0);
    float height = (float) Math.min(box.getYsize(), 12.0);
    // Example: half 0.3 and height 1.8 give sqrt(1.08 / 1.17) ≈ 0.96. Clamped to
    // 0.5..MAX_SCALE.
    float scale = Mth.clamp(
        Mth.sqrt(2f * half * height / (0.6f * 1.95f)), 0.5f, MAX_SCALE);
    // -1 marks no measurement, so ringRadius takes the box term.
    float foot = -1f;
    // Large bodies and multipart entities refine the box with the measured model.
    if ((scale >= BIG || living.isMultipartEntity()) && !dragon) {
      float[] model = model(living, partialTick);
      if (model != null) {
        // The measured foot is capped at MAX_FOOT half widths.
        foot = Math.min(model[1], half * MAX_FOOT);
        height = Math.min(Math.max(height, model[2]), 12f);
        // Recomputed with the wider of the box half width and 80 % of the foot.
        scale = Mth.clamp(Mth.sqrt(2f * Math.max(half, foot * 0.8f)
                * height / (0.6f * 1.95f)), 0.5f, MAX_SCALE);
      }
    }
    // Link size grows slower than the body: 0.4 at scale 1, about 1.44 at scale 4.5.
    float linkScale = 0.4f * (float) Math.pow(scale, 0.85);
    return new Body((box.minX + box.maxX) * 0.5, box.minY,
        (box.minZ + box.maxZ) * 0.5, half, foot, height, scale, linkScale);
  }

  /** Cached ghost-silhouette measurements: {tick, foot, height} or null. */
  @Nullable
  private static float[] model(LivingEntity living, float partialTick) {
    long now = living.level().getGameTime();
    float[] cached = MODEL.get(living.getId());
    // Re-measures after MODEL_REFRESH ticks, or when the game time is earlier than the cached
    // tick.
    if (cached == null || now - (long) cached[0] > MODEL_REFRESH
        || now < (long) cached[0]) {
      float[] measured = EntityGhost.measure(living, partialTick, 0.1f);
      cached = new float[] { now, measured[0], measured[1] };
      MODEL.put(living.getId(), cached);
    }
    // A measurement with no foot is still cached, so it is not retried every frame; the caller
    // then keeps the box values.
    return cached[1] > 0f ? cached : null;
  }

  private static int anchorCount(Body body) {
    // 3 anchors below scale 0.75, 4 below 2, otherwise 6.
    return body.scale() < 0.75f ? 3 : body.scale() < 2f ? 4 : 6;
  }

  /**
   * Anchor angles wander: id-seeded jitter on top of the even spacing plus an
   * id-seeded phase offset, inside the gaps between neighbors.
   */
  private static float anchorAngle(LivingEntity living, int i, int count) {
    // The golden-ratio fraction of the id gives each entity a phase in [0, 2π).
    float base = (living.getId() * 0.618_034f % 1f) * Mth.TWO_PI;
    // Jitter spans about -0.25 to 0.2 rad; neighbours are at least 2π/6 ≈ 1.05 rad apart, so they
    // keep their order.
    float jitter = (((living.getId() * 31 + i * 17) % 11) / 11f - 0.5f) * 0.5f;
    return base + Mth.TWO_PI * i / count + jitter;
  }

  /**
   * Ring radius: outside the box and the measured foot, plus part of the link
   * width.
   */
  private static float ringRadius(Body body) {
    return Math.max(body.half() * 1.3f, body.foot() * 1.08f)
        + ChainLinks.width() * body.linkScale() * 0.6f;
  }

  /** Floor anchor distance: just outside the ring, more for larger bodies. */
  private static double anchorDistance(Body body) {
    return ringRadius(body) + 0.12 + 0.14 * body.scale();
  }

  /** Airborne targets pin their anchors close in under the ring. */
  private static double flyerAnchorDistance(Body body) {
    // A quarter of the ring radius, so flyer chains hang almost straight down under the ring.
    return ringRadius(body) * 0.25;
  }

  /** Floor probe ring around the feet, cached per entity and tick. */
  private static Ground ground(ClientLevel level, LivingEntity living,
      Body body) {
    long tick = level.getGameTime();
    Ground cached = GROUND.get(living.getId());
    // One probe per entity and tick: later calls in the same tick get the first result, even with
    // a different body.
    if (cached != null && cached.tick() == tick) {
      return cached;
    }
    int count = anchorCount(body);
    double reach = 2.5 + 0.5 * body.scale();
    double center = living.onGround() ? body.feet() : groundBelow(level, body.x(),
        body.z(), body.feet() + 0.25, reach);
    // Ungrounded entities get no floor anchors; drawEntity and dust both test this flag.
    boolean grounded = !Double.isNaN(center);
    double[] ys = new double[count];
    // Anchors without ground below fall back to the center height or the feet.
    double distance = living.onGround() ? anchorDistance(body)
        : flyerAnchorDistance(body);
    for (int i = 0; i < count; i++) {
      float a = anchorAngle(living, i, count);
      double y = groundBelow(level,
          body.x() + Mth.cos(a) * distance, body.z() + Mth.sin(a) * distance,
          body.feet() + 0.6 * body.scale(), reach + 1.0 + body.scale());
      // anchorY holds anchorCount(body) entries; drawEntity and dust index it with the same count.
      ys[i] = Double.isNaN(y) ? (grounded ? center : body.feet()) : y;
    }
    Ground ground = new Ground(tick, grounded, ys);
    GROUND.put(living.getId(), ground);
    return ground;
  }

  /** Highest collision top at or below {@code from}, within {@code reach}. */
  private static double groundBelow(ClientLevel level, double x, double z,
      double from, double reach) {
    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    int top = Mth.floor(from);
    int bottom = Mth.floor(from - reach);
    for (int y = top; y >= bottom; y--) {
      pos.set(Mth.floor(x), y, Mth.floor(z));
      BlockState state = level.getBlockState(pos);
      VoxelShape shape = state.getCollisionShape(level, pos);
      if (!shape.isEmpty()) {
        double surface = y + shape.max(Direction.Axis.Y);
        // A shape whose top lies above the start height is skipped and the scan goes on downward.
        // From 64.25, a full block at 64 (top 65) is passed over and the block at 63 yields 64.
        if (surface <= from + 0.01) {
          return surface;
        }
      }
    }
    // NaN means no collision within reach; callers test it with Double.isNaN.
    return Double.NaN;
  }

  // == The frame ===============================================================

  static void render(PoseStack.Pose base, Vec3 cam, Frustum frustum,
      MultiBufferSource.BufferSource buffers, float partialTick) {
    Minecraft mc = Minecraft.getInstance();
    ClientLevel level = mc.level;
    if (level == null) {
      return;
    }
    long now = level.getGameTime();
    // Waves are kept 100 ticks, far past their 14 drawn ticks, so arrivalDelay can still match
    // them; since the delay is at most 12 ticks, nothing later depends on them.
    WAVES.removeIf(w -> now - w.start() > 100);
    // Caches are pruned every 40 ticks; MODEL keeps entries for 80 ticks, longer than its refresh
    // window.
    if (now % 40 == 0) {
      GROUND.entrySet().removeIf(e -> now - e.getValue().tick() > 40);
      MODEL.entrySet().removeIf(e -> now - (long) e.getValue()[0] > 80);
    }

    // Bound entities, hard-capped: a large group still costs a bounded number
    // of links, computed once per entity.
    List<LivingEntity> bound = new ArrayList<>();
    for (Entity entity : level.entitiesForRendering()) {
      // The cap applies in iteration order, before the distance sort, so the 48 kept are not
      // necessarily the nearest.
      if (bound.size() >= MAX_ENTITIES) {
        break;
      }
      if (!(entity instanceof LivingEntity living) || living.isRemoved()
          || (mc.player != null && living.isInvisibleTo(mc.player))
          || living.position().distanceToSqr(cam)
              > MAX_DISTANCE * MAX_DISTANCE) {
        continue;
      }
      // Cheap data check before the frustum cull: most rendered entities carry
      // no curse.
      CurseView view = CurseView.of(living).orElse(null);
      if (view == null || view.line(CurseEffects.GRAVEBIND) == null) {
        continue;
      }
      float reach = Math.min(living.getBbWidth(), 16f) + 8f;
      // Inflated so the ring and floor anchors around a small box are not culled with it: by the
      // width (capped at 16) plus 8 across, by 2 vertically.
      if (!frustum.isVisible(living.getBoundingBox()
          .inflate(reach, 2.0, reach))) {
        continue;
      }
      bound.add(living);
    }
    boolean waves = false;
    for (Wave w : WAVES) {
      waves |= now - w.start() <= WAVE_TICKS + 5f;
    }
    lastEntities = bound.size();
    // Reset before the early return so the debug stats show 0 on frames with nothing drawn.
    lastLinks = 0;
    if (bound.isEmpty() && !waves) {
      return;
    }

    ChainLinks.Drawer drawer = new ChainLinks.Drawer(base,
        buffers.getBuffer(metalType()), buffers.getBuffer(sheenType()));
    ChainVeil veil = new ChainVeil();
    List<float[]> cracks = new ArrayList<>();
    // Nearest first, so the full-detail tier goes to the closest entities.
    bound.sort(Comparator.comparingDouble(
        (LivingEntity e) -> e.position().distanceToSqr(cam)));
    for (int rank = 0; rank < bound.size(); rank++) {
      LivingEntity living = bound.get(rank);
      CurseView.Line line = CurseView.of(living)
          .map((CurseView v) -> v.line(CurseEffects.GRAVEBIND)).orElse(null);
      if (line != null) {
        drawEntity(level, drawer, veil, cracks, cam, living, line, now,
            partialTick, rank >= FULL_DETAIL);
      }
    }
    for (Wave w : WAVES) {
      drawWave(level, drawer, cam, w, now, partialTick);
    }
    // Metal first, then the sheen on top; the veil flushes as its own batch.
    buffers.endBatch(metalType());
    buffers.endBatch(sheenType());
    if (!veil.isEmpty()) {
      veil.flush(base, buffers);
    }
    if (!cracks.isEmpty()) {
      VertexConsumer vc = buffers.getBuffer(crackType());
      for (float[] c : cracks) {
        crack(vc, base, c);
      }
      buffers.endBatch(crackType());
    }
    lastLinks = drawer.links;
  }

  private static void drawEntity(ClientLevel level, ChainLinks.Drawer drawer,
      ChainVeil veil, List<float[]> cracks, Vec3 cam, LivingEntity living,
      CurseView.Line line, long now, float partialTick, boolean crowded) {
    // age stays negative until a wave has reached the entity, and fade drops to 0 over the last
    // FADE_TICKS ticks; in either case nothing is drawn.
    float age = now - line.start() + partialTick - arrivalDelay(living, line.start());
    float left = line.end() - now - partialTick;
    float fade = Mth.clamp(left / FADE_TICKS, 0f, 1f);
    if (age < 0f || fade <= 0f) {
      return;
    }
    Body body = body(living, partialTick);
    Ground ground = ground(level, living, body);
    double distance = Math.sqrt(living.position().distanceToSqr(cam));
    boolean far = distance >= NEAR_LOD || crowded;
    // Links get larger with distance and crowding: 1.8 past MID_LOD, 1.5 when crowded, 1.35 when
    // only far.
    float lodScale = distance >= MID_LOD ? 1.8f
        : crowded ? 1.5f : far ? 1.35f : 1f;
    // Full sheen up close, dimmer past the near tier, none at mid range or
    // when crowded.
    float sheenLod = distance >= MID_LOD || crowded ? 0 : far ? 0.6f : 1f;
    float time = now + partialTick;

    // Sink into the ground as the curse fades.
    float sink = (1f - fade) * (0.35f * body.scale() + 0.2f);
    // Fade-out thins the links.
    float size = body.linkScale() * (0.55f + 0.45f * fade);
    // Tremble reacts to movement; standing still, the chains are taut.
    float movement = Mth.clamp(living.walkAnimation.speed(partialTick) * 2.0f
        + (float) living.getDeltaMovement().horizontalDistance() * 8f, 0f, 1f);
    // The veil grows in the dark. Past mid range there is none, and far or
    // crowded entities skip the shreds.
    float veilStrength = distance >= MID_LOD ? 0
        : veilStrength(level, body, partialTick) * fade * (crowded ? 0.6f : 1f);
    boolean shreds = !far && veilStrength > 0;
    // Huge bodies in daylight get a stronger sheen.
    if (body.scale() > 2.4f) {
      // day is 0 at VEIL_NIGHT and 1 at VEIL_DAY, taken from the light alone, without fade or
      // crowding. At full light and scale 3.2 or more, sheenLod is multiplied by 3.5.
      float day = Mth.clamp((VEIL_NIGHT - veilStrength(level, body, partialTick))
          / (VEIL_NIGHT - VEIL_DAY), 0f, 1f);
      sheenLod *= 1f + 2.5f * day
          * Mth.clamp((body.scale() - 2.4f) / 0.8f, 0f, 1f);
    }
    float veilWidth = ChainLinks.width() * size * slimness * 1.6f;

    // The wavy ring around the body, rising in as the chains shoot.
    float rise = easeOut(Mth.clamp(age / SHOOT_TICKS, 0f, 1f));
    Ring ring = ring(body, size, rise, sink, time);

    if (rise > 0f) {
      int samples = Mth.clamp(Math.round(
          Mth.TWO_PI * ring.radius() / (ChainLinks.pitch() * size * 0.5f)), 16, 96);
      Vec3[] points = new Vec3[samples];
      for (int i = 0; i < samples; i++) {
        points[i] = ring.at(body, Mth.TWO_PI * i / samples).subtract(cam);
      }
      Style style = style(size * (far ? 1.2f : 1f), far, //
          light(level, body.x(), body.feet() + 0.3, body.z()), sheenLod, time);
      drawer.chain(points, true, new Vec3(0, 1, 0), style);
      veil.seam(points, true, veilWidth, veilStrength * rise, time);
      if (shreds) {
        for (int i = 0; i < 3; i++) {
          // The second modulo keeps u in [0, 1) when the sum is negative, since Java's % keeps the
          // sign of the left operand.
          float u = ((time * 0.006f + i / 3f + living.getId() * 0.13f) % 1f + 1f) % 1f;
          float position = u * samples;
          // The % keeps the index in range if float rounding puts position exactly at samples.
          int i0 = (int) position % samples;
          veil.shred(new Vec3[] { points[i0], points[(i0 + 1) % samples] },
              position - (int) position, 0.32f * body.scale(),
              0.16f * body.scale(), veilStrength * 0.8f);
        }
      }
    }

    // The dragon also gets four leg cuffs chained to the ring.
    if (rise > 0f && living instanceof EnderDragon dragon) {
      dragonFetters(level, drawer, cam, body, ring, dragon, size, rise, fade,
          far, sheenLod, time, partialTick);
    }

    // Floor anchors, each its own tensioned chain.
    int count = ground.grounded() ? anchorCount(body) : 0;
    double dist = living.onGround() ? anchorDistance(body)
        : flyerAnchorDistance(body);
    int light = light(level, body.x(), body.feet() + 0.5, body.z());
    for (int i = 0; i < count; i++) {
      float angle = anchorAngle(living, i, count);
      double cos = Mth.cos(angle);
      double sin = Mth.sin(angle);
      // Each anchor chain starts one tick after the previous one.
      float grow = easeOut(Mth.clamp((age - i * 1f) / SHOOT_TICKS, 0f, 1f));
      if (grow <= 0f) {
        continue;
      }
      // Extra tremble right after the chain has shot out.
      float snap = Mth.clamp(1f - (age - i * 1f - SHOOT_TICKS) / 8f, 0f, 1f);
      Vec3 ringPoint = ring.at(body, angle);
      Vec3 side = new Vec3(-sin, 0, cos);
      Style style = style(size * lodScale, far, light, sheenLod * (1f + 1.5f * (1f - grow)), //
          time + i * 7f);
      // Anchor slightly below the ground, sinking further with the fade.
      Vec3 anchor = new Vec3(body.x() + cos * dist,
          ground.anchorY()[i] - 0.08 * size - sink,
          body.z() + sin * dist);
      float tremble = (0.008f + 0.05f * movement + 0.07f * snap) * body.scale();
      Vec3[] points = taut(anchor, ringPoint, side, tremble, time, i);
      style.shown = Math.min(grow, fade);
      if (distance < 32) {
        // Crack layout: camera-relative x, y, z, then size, angle, alpha and packed light. Packed
        // light stays below 2^24, so it comes back out of the float exactly.
        cracks.add(new float[] { (float) (anchor.x - cam.x),
            (float) (ground.anchorY()[i] + 0.015 - cam.y),
            (float) (anchor.z - cam.z), (0.35f + 0.18f * body.scale()) * grow,
            angle, 0.85f * fade, light(level, anchor.x, ground.anchorY()[i] + 0.2, anchor.z) });
      }
      // taut works in world space; the drawer takes camera-relative points, like the ring above.
      relative(points, cam);
      drawer.chain(points, false, side, style);
      // The veil grows with its chain and the overall fade.
      float shown = Math.min(grow, fade);
      veil.seam(points, false, veilWidth, veilStrength * shown, time + i * 7f);
      if (shreds && grow >= 1f) {
        float u = ((time * 0.025f + i * 0.37f + living.getId() * 0.21f) % 1f + 1f) % 1f;
        veil.shred(points, u, 0.26f * body.scale(), 0.13f * body.scale(),
            veilStrength * 0.9f);
      }
    }
  }

  /**
   * Four cuffs around the dragon's legs, each chained back to the matching
   * side of the ring.
   */
  private static void dragonFetters(ClientLevel level, ChainLinks.Drawer drawer,
      Vec3 cam, Body body, Ring ring, EnderDragon dragon, float size, float rise, float fade,
      boolean far, float sheen, float time, float partialTick) {
    float yaw = Mth.rotLerp(partialTick, dragon.yRotO, dragon.getYRot()) * Mth.DEG_TO_RAD;
    // Forward vector for Minecraft yaw, where yaw 0 faces +z.
    double fx = -Mth.sin(yaw);
    double fz = Mth.cos(yaw);
    double along = body.half() * DRAGON_LEG_ALONG;
    double across = body.half() * DRAGON_LEG_ACROSS;
    // The drop scales with body size and rise: at scale 4.5 and full rise the cuffs hang 1 block
    // below the feet.
    double legY = body.feet() - DRAGON_LEG_DROP * body.scale() / MAX_SCALE * rise;
    // Cuff radius from the link width.
    float cuff = ChainLinks.width() * size * 2.2f;
    int light = light(level, body.x(), body.feet(), body.z());
    for (int i = 0; i < 4; i++) {
      // Legs 0 and 1 sit forward, 2 and 3 back; even indices on one side, odd on the other.
      double a = (i < 2 ? 1 : -1) * along;
      double c = (i % 2 == 0 ? 1 : -1) * across;
      Vec3 leg = new Vec3(
          body.x() + fx * a - fz * c, legY,
          body.z() + fz * a + fx * c);
      Style style = style(size * 0.8f, far, light, sheen, time + i * 5f);
      style.shown = Math.min(rise, fade);
      Vec3[] loop = new Vec3[12];
      for (int k = 0; k < loop.length; k++) {
        float t = Mth.TWO_PI * k / loop.length;
        loop[k] = leg.add(Mth.cos(t) * cuff, 0, Mth.sin(t) * cuff)
            .subtract(cam);
      }
      drawer.chain(loop, true, new Vec3(0, 1, 0), style);
      // Chain from the ring point facing the leg down to the cuff.
      float angle = (float) Mth.atan2(leg.z - body.z(), leg.x - body.x());
      Vec3 from = ring.at(body, angle);
      Vec3 side = new Vec3(-Mth.sin(angle), 0, Mth.cos(angle));
      Vec3[] points = taut(from, leg.add(0, cuff * 0.5, 0), side, 0.02f * body.scale(), time, i);
      relative(points, cam);
      drawer.chain(points, false, side, style);
    }
  }

  /** Veil strength from the light at the body: VEIL_NIGHT when dark, VEIL_DAY in full light. */
  private static float veilStrength(ClientLevel level, Body body, float partialTick) {
    int packed = LevelRenderer.getLightColor(level,
        BlockPos.containing(body.x(), body.feet() + 0.5, body.z()));
    // Sky light counts only as far as getSkyDarken scales it.
    float sky = LightTexture.sky(packed) / 15f * level.getSkyDarken(partialTick);
    float light = Math.max(LightTexture.block(packed) / 15f, sky);
    // Light 0 gives VEIL_NIGHT and 1 gives VEIL_DAY; half light gives 0.46.
    return Mth.lerp(Mth.clamp(light, 0f, 1f), VEIL_NIGHT, VEIL_DAY);
  }

  /** Wavy ring around the body, its waves slowly turning with time. */
  private record Ring(float radius, double baseY, float amplitude, int waves,
      float time) {
    Vec3 at(Body body, float theta) {
      double y = baseY + amplitude
          * Mth.sin(waves * (theta - time * Mth.TWO_PI / 60f));
      return new Vec3(body.x() + Mth.cos(theta) * radius, y,
          body.z() + Mth.sin(theta) * radius);
    }
  }

  /**
   * The ring around the body: lifted above the feet, lower while it rises in
   * and as the curse fades.
   */
  private static Ring ring(Body body, float size, float rise, float sink,
      float time) {
    // Larger bodies get a larger wave.
    float amplitude = 0.035f + 0.035f * body.scale();
    float lift = ChainLinks.width() * size * 0.55f + amplitude + 0.02f
        + Math.min(0.1f * body.height(), 0.6f);
    // At rise 0 the ring sits 0.25 * scale below the feet, at full rise lift above them; sink
    // lowers both.
    double baseY = body.feet() + lift
        - (1f - rise) * (lift + 0.25f * body.scale()) - sink;
    // Small bodies get two waves around the ring, larger ones three.
    return new Ring(ringRadius(body), baseY, amplitude, body.scale() < 0.75f ? 2 : 3, time);
  }

  /**
   * A taut chain: a straight line with a small tremble along the side and up
   * axes. The tremble vanishes at both ends so anchors stay exact.
   */
  private static Vec3[] taut(Vec3 from, Vec3 to, Vec3 side, float tremble,
      float time, int i) {
    int n = 10;
    Vec3[] points = new Vec3[n + 1];
    Vec3 up = new Vec3(0, 1, 0);
    for (int k = 0; k <= n; k++) {
      float t = (float) k / n;
      // env is 0 at both ends, so the chain meets from and to exactly.
      float env = Mth.sin(t * Mth.PI);
      double s = tremble * env * Mth.sin(time * 2.7f + i * 1.9f + t * 3f);
      double u = tremble * 0.6 * env * Mth.cos(time * 3.1f + i * 1.3f);
      points[k] = from.lerp(to, t).add(side.scale(s)).add(up.scale(u));
    }
    return points;
  }

  private static Style style(float scale, boolean far, int light,
      float sheen, float time) {
    Style style = new Style();
    style.scale = scale;
    style.slim = slimness;
    style.far = far;
    style.light = light;
    style.metalR = METAL[0];
    style.metalG = METAL[1];
    style.metalB = METAL[2];
    style.sheenR = SHEEN[0];
    style.sheenG = SHEEN[1];
    style.sheenB = SHEEN[2];
    style.sheenStrength = sheen;
    style.sheenTime = time;
    return style;
  }

  // == Waves ===================================================================

  /** Chains rising in a spreading ring around the wave origin, then sinking. */
  private static void drawWave(ClientLevel level, ChainLinks.Drawer drawer,
      Vec3 cam, Wave wave, long now, float partialTick) {
    float a = now - wave.start() + partialTick;
    if (a < 0 || a > WAVE_TICKS + WAVE_SINK) {
      return;
    }
    float radius = WAVE_FROM
        + (wave.radius() - WAVE_FROM) * easeOut(Math.min(a / WAVE_TICKS, 1f));
    // sink runs from 0 to 1 over the WAVE_SINK ticks after the spread.
    float sink = a > WAVE_TICKS ? (a - WAVE_TICKS) / WAVE_SINK : 0f;
    // The links shrink as they sink underground.
    float size = 0.4f * (1f - 0.3f * sink);
    float lift = ChainLinks.width() * size * 0.5f;
    // About one sample per 0.12 blocks of circumference, clamped to 24..160.
    int samples = Mth.clamp(Math.round(Mth.TWO_PI * radius / 0.12f), 24, 160);
    Vec3[] ring = new Vec3[samples];
    Vec3 o = wave.origin();
    for (int i = 0; i < samples; i++) {
      float theta = Mth.TWO_PI * i / samples;
      double x = o.x + Mth.cos(theta) * radius;
      double z = o.z + Mth.sin(theta) * radius;
      double gy = groundBelow(level, x, z, o.y + 1, 3);
      // Without ground in the 3 blocks below origin + 1, the origin height is used.
      double y = (Double.isNaN(gy) ? o.y : gy) + lift
          + 0.06 * Mth.sin(5f * theta + a * 0.8f) // ripple
          - sink * 0.35;
      ring[i] = new Vec3(x - cam.x, y - cam.y, z - cam.z);
    }
    boolean far = o.distanceTo(cam) >= NEAR_LOD;
    // Bright sheen at the start, dimmer as it sinks.
    Style style = style(size, far, light(level, o.x, o.y + 0.5, o.z),
        1.6f * (1f - sink), a * 4f);
    drawer.chain(ring, true, new Vec3(0, 1, 0), style);
  }

  /**
   * Extra delay before an entity's chains appear, for a curse that started
   * with a wave: the time the wave takes to reach it, on the same curve as
   * {@link #drawWave}.
   */
  private static float arrivalDelay(LivingEntity living, long start) {
    for (Wave w : WAVES) {
      // A curse counts as started by a wave only if it began within 3 ticks of that wave; the
      // first matching wave wins.
      if (Math.abs(w.start() - start) <= 3) {
        double dx = living.getX() - w.origin().x;
        double dz = living.getZ() - w.origin().z;
        double d = Math.sqrt(dx * dx + dz * dz);
        float x = Mth.clamp((float) (d - WAVE_FROM)
            / (w.radius() - WAVE_FROM), 0f, 1f);
        // Inverts easeOut so the chains appear when the wave ring reaches the entity: easeOut(t) =
        // x gives t = 1 - cbrt(1 - x). At x = 0.875, cbrt(0.125) = 0.5, so the delay is 4.5 ticks.
        float t = WAVE_TICKS * (1f - (float) Math.cbrt(1f - x));
        // Shifted by the gap between the wave and curse starts, so the delay is never negative and
        // never more than WAVE_TICKS + 3 = 12 ticks.
        return Math.max(0f, t + (w.start() - start));
      }
    }
    return 0f;
  }

  // == Cracks ==================================================================

  private static void crack(VertexConsumer vc, PoseStack.Pose base, float[] c) {
    float size = c[3];
    // Cracks with no size or no alpha are skipped.
    if (size <= 0.01f || c[5] <= 0.01f) {
      return;
    }
    Matrix4f m = base.pose();
    float cos = Mth.cos(c[4]) * size * 0.5f;
    float sin = Mth.sin(c[4]) * size * 0.5f;
    int light = (int) c[6];
    float[][] corners = {
        { -cos + sin, -sin - cos }, { cos + sin, sin - cos },
        { cos - sin, sin + cos }, { -cos - sin, -sin + cos } };
    float[][] uv = { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } };
    // Corners go in reverse index order; changing the order flips the quad's winding.
    for (int k = 3; k >= 0; k--) {
      vc.addVertex(m, c[0] + corners[k][0], c[1], c[2] + corners[k][1])
          .setColor(1f, 1f, 1f, c[5]).setUv(uv[k][0], uv[k][1])
          .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
          .setNormal(base, 0, 1, 0);
    }
  }

  // == Dust ====================================================================

  /**
   * Dust falling from the chains while the curse runs out: along the anchor
   * chains and from the ring.
   */
  static void dust(LivingEntity living, CurseView.Line line) {
    Minecraft mc = Minecraft.getInstance();
    ClientLevel level = mc.level;
    if (level == null || living.position().distanceToSqr(
        mc.gameRenderer.getMainCamera().getPosition()) > 32f * 32f) {
      return;
    }
    // Only during the final fade.
    long now = level.getGameTime();
    float left = line.end() - now;
    // Only in the last FADE_TICKS ticks before the end, the same window as the fade in drawEntity.
    if (left <= 0 || left > FADE_TICKS) {
      return;
    }
    Body body = body(living, 1);
    Ground ground = ground(level, living, body);
    RandomSource random = living.getRandom();
    int count = anchorCount(body);
    double dist = living.onGround() ? anchorDistance(body) : flyerAnchorDistance(body);
    Ring ring = ring(body, body.linkScale(), 1, 0, now);
    DustParticleOptions dust = new DustParticleOptions(
        new Vector3f(0.20f, 0.21f, 0.26f), 0.9f + 0.4f * body.scale());
    // 3, 4 or 5 particles for 3, 4 or 6 anchors.
    int particles = ground.grounded() ? 2 + count / 2 : 0;
    for (int n = 0; n < particles; n++) {
      int i = random.nextInt(count);
      float angle = anchorAngle(living, i, count);
      double cos = Mth.cos(angle);
      double sin = Mth.sin(angle);
      // A random point along the anchor chain, kept lower as the fade runs out.
      Vec3 top = ring.at(body, angle);
      Vec3 bottom = new Vec3(
          body.x() + cos * dist, ground.anchorY()[i],
          body.z() + sin * dist);
      // The upper bound shrinks with left, so the dust comes from lower on the chain as the fade
      // runs out.
      Vec3 p = bottom.lerp(top, random.nextFloat() * (left / FADE_TICKS));
      level.addParticle(dust, p.x, p.y, p.z, 0, -0.03, 0);
    }
    // A few specks from the ring, more when there are no ground anchors.
    for (int n = ground.grounded() ? 1 : 3; n > 0; n--) {
      Vec3 r = ring.at(body, random.nextFloat() * Mth.TWO_PI);
      level.addParticle(dust, r.x, r.y, r.z, 0, -0.02, 0);
    }
  }

  // == Helpers =================================================================

  private static int light(ClientLevel level, double x, double y, double z) {
    int packed = LevelRenderer.getLightColor(level, BlockPos.containing(x, y, z));
    // Block light is floored at 6 so chains stay visible in the dark; sky light is kept.
    return LightTexture.pack(Math.max(LightTexture.block(packed), 6),
        LightTexture.sky(packed));
  }

  private static void relative(Vec3[] points, Vec3 cam) {
    for (int i = 0; i < points.length; i++) {
      points[i] = points[i].subtract(cam);
    }
  }

  static Vec3 lerpPos(Entity e, float partialTick) {
    return new Vec3(Mth.lerp(partialTick, e.xo, e.getX()),
        Mth.lerp(partialTick, e.yo, e.getY()),
        Mth.lerp(partialTick, e.zo, e.getZ()));
  }

  private static float easeOut(float t) {
    float u = 1f - t;
    // Cubic ease-out: easeOut(0.5) = 0.875.
    return 1f - u * u * u;
  }
}
