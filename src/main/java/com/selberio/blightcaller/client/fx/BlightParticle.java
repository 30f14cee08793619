/*
 * Client-side particle that draws several blight-themed effects from one class. The Kind enum sets
 * defaults, and per-kind branches in the constructor, tick, sprite choice and rendering set how
 * each kind behaves. Particles come from the registered Provider, which uses the payload
 * appearance, or from spawn, which builds an appearance from its arguments; both thin particles by
 * the client's particle setting. provider must run for a kind before spawn can find that kind's
 * sprites in the shared static SPRITES map. The chainable flat, holdThenMove and shed calls then
 * adjust a new particle, and the static stainNext flag is read and cleared by the next
 * constructor.
 */
package com.selberio.blightcaller.client.fx;

import com.selberio.blightcaller.fx.BlightcallerParticles;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.EnumMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.spell_engine.api.spell.fx.ParticleGroup;
import net.spell_engine.fx.ParticleGroupType;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class BlightParticle extends TextureSheetParticle {
    /**
     * Per-kind defaults: base quad size, lifetime in ticks plus or minus a variance, a tint packed
     * as RRGGBBAA (a negative value skips tinting), and whether the particle renders full-bright.
     */
    public enum Kind {
        ROT_SMOKE(0.110f, 28, 8, 0x5FBF5AFFL, false),
        ROT_DRIP(0.080f, 30, 8, 0x5FBF5AFFL, true),
        SPORE(0.100f, 30, 10, 0xC4D445FFL, true),
        HEX_EMBER(0.100f, 14, 4, 0x6F5BE8FFL, true),
        HEX_SKULL(0.130f, 20, 4, 0x6F5BE8FFL, false),
        BURNING_SKULL(0.130f, 24, 2, 0x6F5BE8FFL, true),
        RUNE(0.130f, 22, 6, -1L, true),
        SOUL_SHRED(0.150f, 18, 4, -1L, true),
        ROT_STAIN(0.240f, 36, 6, 0x4E9A48FFL, false),
        ROT_RING(1.000f, 18, 0, 0x5FBF5AFFL, true);

        final float size;
        final int life;
        final int lifeVariance;
        final long color;
        final boolean glow;

        Kind(float size, int life, int lifeVariance, long color, boolean glow) {
            this.size = size;
            this.life = life;
            this.lifeVariance = lifeVariance;
            this.color = color;
            this.glow = glow;
        }
    }

    /**
     * Smoke uses 4 shapes times 3 stages, so 12 sprites indexed as stage * 4 + shape.
     */
    static final int SMOKE_SHAPES = 4;
    static final int SMOKE_STAGES = 3;
    /**
     * Skull bone is tinted only 25% of the way from white toward the paint colour, while the eyes
     * take the paint colour with red scaled by 0.65; renderBurning divides by SKULL_EYE_RED to
     * undo that scaling.
     */
    static final float SKULL_BONE_TINT = 0.25f;
    static final float SKULL_EYE_RED = 0.65f;

    /**
     * Spores never render with less than this block light level; sky light is kept as is.
     */
    static final int SPORE_GLIMMER_LIGHT = 8;

    /**
     * The burning skull stays whole for BURN_BONE of its life, burns over BURN_FLAME, and
     * BURN_FRONT is the gap between the flame front and the fully burnt part.
     */
    static final float BURN_BONE = 1f / 3f;
    static final float BURN_FLAME = 1f / 3f;
    static final float BURN_FRONT = 0.30f;

    private final Kind kind;
    private final SpriteSet sprites;
    private final boolean glow;
    private final float baseSize;
    private final float baseAlpha;
    private final float spin;
    private final int shape;
    /**
     * Overlay sprite drawn full-bright over the skull kinds; other kinds never set it.
     */
    private @Nullable TextureAtlasSprite eyes;
    private float eyeR = 1f, eyeG = 1f, eyeB = 1f;
    private boolean flat;
    /**
     * hang counts the ticks a drip clings before falling; splash counts down the landing frames,
     * and -1 means the drip has not landed.
     */
    private int hang;
    private int splash = -1;
    private final float wobble;
    /**
     * Age at which the held velocity is applied; 0 means no hold.
     */
    private int hold;
    private double heldX, heldY, heldZ;
    private boolean stains;
    /**
     * Must be set just before a drip is built for that drip to leave stains; every constructor
     * clears it, so it affects one particle only.
     */
    public static boolean stainNext;
    static final float STAIN_CHANCE = 0.22f;
    static final int STAIN_LIGHT = 6;

    /**
     * Filled by provider and read by spawn; a kind with no entry cannot be spawned directly.
     */
    private static final EnumMap<Kind, SpriteSet> SPRITES = new EnumMap<>(Kind.class);

    protected BlightParticle(ClientLevel level, double x, double y, double z,
                             double vx, double vy, double vz,
                             Kind kind, SpriteSet sprites,
                             @Nullable ParticleGroup.Appearance look) {
        super(level, x, y, z);
        this.kind = kind;
        this.sprites = sprites;
        // ROT_DRIP always glows; HEX_SKULL, SPORE and BURNING_SKULL never do; any other kind uses
        // the appearance's glow when it is set, or else the kind default.
        this.glow = kind == Kind.ROT_DRIP || !(
                kind == Kind.HEX_SKULL || kind == Kind.SPORE || kind == Kind.BURNING_SKULL) && (
                (look != null && look.glow != null ? look.glow : kind.glow));
        float scale = look != null && look.scale > 0f ? look.scale : 1f;
        // Rings keep their exact size; other kinds get a random factor of 0.85 to 1.15, so a
        // ROT_STAIN at scale 1 ends up 0.204 to 0.276.
        this.baseSize = kind.size * scale
                * (kind == Kind.ROT_RING ? 1f : 0.85f + this.random.nextFloat() * 0.30f);
        this.flat = kind == Kind.ROT_STAIN || kind == Kind.ROT_RING;
        this.stains = kind == Kind.ROT_DRIP && stainNext;
        stainNext = false;
        this.quadSize = this.baseSize;
        // nextInt(2v + 1) - v gives an offset from -v to +v, so HEX_EMBER lives 10 to 18 ticks and
        // ROT_RING always lives 18; the result is never below 4.
        this.lifetime = Math.max(4, kind.life + this.random.nextInt(kind.lifeVariance * 2 + 1)
                - kind.lifeVariance);
        this.spin = (this.random.nextFloat() - 0.5f) * 0.08f;
        this.wobble = this.random.nextFloat() * Mth.TWO_PI;
        this.shape = this.random.nextInt(SMOKE_SHAPES);
        long color = look != null && look.color >= 0L ? look.color : kind.color;
        float paintAlpha = 1.0f;
        if (color >= 0L) {
            float r = ((color >> 24) & 0xFF) / 255f;
            float g = ((color >> 16) & 0xFF) / 255f;
            float b = ((color >> 8) & 0xFF) / 255f;
            paintAlpha = (color & 0xFF) / 255f;
            // Example: a paint red of 0.2 gives bone red lerp(0.25, 1, 0.2) = 0.8 and eye red
            // 0.13.
            if (kind == Kind.HEX_SKULL || kind == Kind.BURNING_SKULL) {
                this.eyeR = r * SKULL_EYE_RED;
                this.eyeG = g;
                this.eyeB = b;
                this.setColor(Mth.lerp(SKULL_BONE_TINT, 1f, r), Mth.lerp(SKULL_BONE_TINT, 1f, g),
                        Mth.lerp(SKULL_BONE_TINT, 1f, b));
            } else {
                this.setColor(r, g, b);
            }
        }
        // Alpha starts at 0, and the fade in tick raises it toward baseAlpha; opacity only counts
        // when an appearance is given and is clamped to 0..1.
        this.baseAlpha = paintAlpha * (look != null ? Mth.clamp(look.opacity, 0f, 1f) : 1f);
        this.alpha = 0f;
        // Only drips collide with blocks here; shed can turn collision on for other kinds.
        this.hasPhysics = kind == Kind.ROT_DRIP;
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;
        // tick subtracts 0.04 * gravity from vertical speed each tick, so a negative gravity makes
        // the particle rise.
        switch (kind) {
            case ROT_SMOKE -> {
                this.friction = 0.92f;
                this.gravity = -0.06f;
                this.roll = this.random.nextFloat() * Mth.TWO_PI;
                this.oRoll = this.roll;
            }
            case ROT_DRIP -> {
                this.friction = 0.90f;
                this.gravity = 0f;
                // Burst drips get an upward kick of at least 0.05 to 0.09 and fall at once; other
                // drips hang for 3 to 8 ticks, with horizontal speed cut to 30% and any upward
                // speed removed.
                if (look != null && look.motion == ParticleGroup.Motion.BURST) {
                    this.hang = 0;
                    this.friction = 0.94f;
                    this.yd = Math.max(this.yd, 0.0D) + 0.05D + this.random.nextFloat() * 0.04D;
                } else {
                    this.hang = 3 + this.random.nextInt(6);
                    this.xd *= 0.3D;
                    this.zd *= 0.3D;
                    this.yd = Math.min(this.yd, 0.0D) * 0.3D;
                }
            }
            case SPORE -> {
                this.friction = 0.90f;
                this.gravity = 0.012f;
                this.xd *= 0.5D;
                this.yd *= 0.3D;
                this.zd *= 0.5D;
            }
            case HEX_EMBER -> {
                this.friction = 0.86f;
                this.gravity = -0.02f;
            }
            case RUNE -> {
                this.friction = 0.85f;
                this.gravity = -0.006f;
            }
            case HEX_SKULL, BURNING_SKULL -> {
                this.friction = 0.88f;
                this.gravity = -0.05f;
                this.roll = (this.random.nextFloat() - 0.5f) * 0.35f;
                this.oRoll = this.roll;
            }
            case SOUL_SHRED -> {
                this.friction = 0.90f;
                this.gravity = -0.012f;
                this.roll = (this.random.nextFloat() - 0.5f) * 0.6f;
                this.oRoll = this.roll;
            }
            case ROT_STAIN, ROT_RING -> {
                this.friction = 0f;
                this.gravity = 0f;
                this.xd = this.yd = this.zd = 0D;
                this.roll = this.random.nextFloat() * Mth.TWO_PI;
                this.oRoll = this.roll;
            }
        }
        ParticleGroup.Motion m = look != null ? look.motion : null;
        // Motion overrides skip flat particles, drips and spores. BURST shortens life by 25%
        // except for the burning skull, STATIC freezes the particle, and ASCEND makes gravity at
        // most -0.03 so it rises at least that fast.
        if (!this.flat && kind != Kind.ROT_DRIP && kind != Kind.SPORE) {
            if (m == ParticleGroup.Motion.BURST && kind == Kind.BURNING_SKULL) {
                this.friction = 0.75f;
            } else if (m == ParticleGroup.Motion.BURST) {
                this.friction = 0.72f;
                this.lifetime = Math.max(4, Math.round(this.lifetime * 0.75f));
            } else if (m == ParticleGroup.Motion.DECELERATE) {
                this.friction = 0.77f;
            } else if (m == ParticleGroup.Motion.STATIC) {
                this.friction = 1f;
                this.gravity = 0f;
                this.xd = this.yd = this.zd = 0D;
            } else if (m == ParticleGroup.Motion.ASCEND) {
                this.gravity = Math.min(this.gravity, -0.03f);
            }
        }
        // Chooses the starting sprites for share 0 so the particle has a texture before its first
        // tick.
        this.pickSprites(0f);
    }

    /**
     * share is the fraction of life gone; tick and tickDrip call this every tick, so the animated
     * kinds advance their frame each tick.
     */
    private void pickSprites(float share) {
        switch (this.kind) {
            case ROT_SMOKE -> {
                // Example: share 0.5 gives stage 1 and sprite index 4 + shape; share 1 is clamped
                // to stage 2.
                int stage = Mth.clamp((int)(share * SMOKE_STAGES), 0, SMOKE_STAGES - 1);
                this.setSprite(this.sprites.get(stage * SMOKE_SHAPES + this.shape, 11));
            }
            case ROT_DRIP -> {
                // Frames run 0 while hanging with more than 2 ticks left, 1 in the last 2 hanging
                // ticks, 2 while falling, 3 for splash 2 to 3, and 4 for splash 0 to 1.
                int frame = this.splash >= 0 ? (this.splash >= 2 ? 3 : 4)
                        : this.hang > 0 ? (this.hang > 2 ? 0 : 1) : 2;
                this.setSprite(this.sprites.get(frame, 4));
            }
            // Ember frames step 0 to 3, one per quarter of its life.
            case HEX_EMBER -> this.setSprite(this.sprites.get(Mth.clamp((int)(share * 4), 0, 3), 3));
            case HEX_SKULL -> {
                this.setSprite(this.sprites.get(0, 1));
                this.eyes = this.sprites.get(1, 1);
            }
            case BURNING_SKULL -> {
                this.setSprite(this.sprites.get(0, 1));
                this.eyes = this.sprites.get(1, 1);
            }
            case SOUL_SHRED -> this.setSprite(this.sprites.get(this.shape, 3));
            // SPORE, RUNE, ROT_STAIN and ROT_RING get one random sprite on the first call and keep
            // it.
            default -> {
                if (this.sprite == null) {
                    this.pickSprite(this.sprites);
                }
            }
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    protected int getLightColor(float partialTick) {
        // Glowing kinds ignore world light. Spores and stains raise block light to their floor but
        // keep the world's sky light.
        if (this.glow) {
            return LightTexture.FULL_BRIGHT;
        }
        int world = super.getLightColor(partialTick);
        if (this.kind == Kind.SPORE) {
            return LightTexture.pack(Math.max(LightTexture.block(world), SPORE_GLIMMER_LIGHT),
                    LightTexture.sky(world));
        }
        if (this.kind == Kind.ROT_STAIN) {
            return LightTexture.pack(Math.max(LightTexture.block(world), STAIN_LIGHT),
                    LightTexture.sky(world));
        }
        return world;
    }

    @Override
    public float getQuadSize(float partialTick) {
        // t is the fraction of life including the partial tick, clamped to 0..1.
        float t = Mth.clamp((this.age + partialTick) / this.lifetime, 0f, 1f);
        return switch (this.kind) {
            // Smoke grows with an ease-out from 0.75 to 1.5 times its size; at t = 0.5 the factor
            // is 0.75 + 0.75 * 0.75 = 1.3125.
            case ROT_SMOKE -> this.quadSize * (0.75f + 0.75f * (1f - (1f - t) * (1f - t)));
            case HEX_EMBER -> this.quadSize * (1f - 0.55f * t);
            // Pops in from 0.55 and reaches full size after 3 ticks, since 0.45 / 0.15 = 3.
            case HEX_SKULL, BURNING_SKULL, RUNE ->
                    this.quadSize * Mth.clamp(0.55f + (this.age + partialTick) * 0.15f, 0.55f, 1f);
            // Reaches full size after about 3.3 ticks, then shrinks to 60% by the end of its life.
            case SOUL_SHRED ->
                    this.quadSize * Mth.clamp(0.5f + (this.age + partialTick) * 0.15f, 0.5f, 1f)
                    * (1f - 0.40f * t);
            case ROT_STAIN ->
                    this.quadSize * Mth.clamp(0.5f + (this.age + partialTick) * 0.12f, 0.5f, 1f);
            case ROT_RING -> {
                // The ring reaches full size in the first 40% of its life; at t = 0.2, grow is 0.5
                // and the factor is 0.35 + 0.65 * 0.75 = 0.8375.
                float grow = Math.min(1f, t / 0.4f);
                yield this.quadSize * (0.35f + 0.65f * (1f - (float)Math.pow(1f - grow, 2D)));
            }
            default -> this.quadSize;
        };
    }

    @Override
    public void tick() {
        // The previous position feeds the render interpolation, so it must be saved before any
        // move.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        // The age before the increment is compared, so the particle is removed on the call where
        // it had already reached its lifetime.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }
        float t = (float)this.age / this.lifetime;
        this.oRoll = this.roll;
        switch (this.kind) {
            case ROT_SMOKE -> {
                this.roll += this.spin;
                this.xd += (this.random.nextFloat() - 0.5f) * 0.004f;
                this.zd += (this.random.nextFloat() - 0.5f) * 0.004f;
                this.alpha = this.baseAlpha * fade(t, 0.12f, 0.45f) * 0.85f;
            }
            case ROT_DRIP -> {
                if (this.tickDrip()) return;
            }
            case SPORE -> {
                // A slow sine and cosine drift, with the random wobble phase so spores do not sway
                // in step.
                float w = this.wobble + this.age * 0.18f;
                this.xd += Mth.cos(w) * 0.0012f;
                this.zd += Mth.sin(w * 0.8f) * 0.0012f;
                this.alpha = this.baseAlpha * fade(t, 0.15f, 0.30f);
            }
            case HEX_EMBER -> {
                // Random flicker between 75% and 100% of the faded alpha, drawn anew each tick.
                float flicker = 0.75f + 0.25f * this.random.nextFloat();
                this.alpha = this.baseAlpha * fade(t, 0.05f, 0.35f) * flicker;
            }
            case HEX_SKULL -> {
                // Roll eases back 10% per tick toward a small sine sway.
                this.roll = this.oRoll * 0.90f
                        + Mth.sin(this.wobble + this.age * 0.3f) * 0.012f;
                this.alpha = this.baseAlpha * fade(t, 0.12f, 0.35f);
            }
            case BURNING_SKULL -> {
                this.roll = this.oRoll * 0.90f
                        + Mth.sin(this.wobble + this.age * 0.3f) * 0.012f;
                this.alpha = this.baseAlpha * fade(t, 0.08f, 0.20f);
            }
            case RUNE -> {
                float flicker = 0.85f + 0.15f * Mth.sin(this.wobble + this.age * 1.3f);
                this.alpha = this.baseAlpha * fade(t, 0.10f, 0.40f) * flicker;
            }
            case SOUL_SHRED -> {
                float w = this.wobble + this.age * 0.75f;
                this.yd += Mth.sin(w) * 0.006f;
                // Adds a side swing along the unit vector (-zd, xd) / len, at right angles to
                // horizontal travel; it is skipped when the particle is nearly still, so the
                // division never uses a tiny length.
                double len = Math.sqrt(this.xd * this.xd + this.zd * this.zd);
                if (len > 1.0E-4) {
                    double swing = Mth.cos(w * 0.8f) * 0.004D;
                    double sx = -this.zd / len * swing;
                    double sz = this.xd / len * swing;
                    this.xd += sx;
                    this.zd += sz;
                }
                this.roll = Mth.sin(w) * 0.5f;
                this.alpha = this.baseAlpha * fade(t, 0.12f, 0.45f);
            }
            case ROT_STAIN -> this.alpha = this.baseAlpha * fade(t, 0.06f, 0.60f) * 0.8f;
            case ROT_RING -> this.alpha = this.baseAlpha * fade(t, 0.05f, 0.60f) * 0.75f;
        }
        this.pickSprites(t);
        // Before age reaches hold, fade and sprites still update but the particle does not move;
        // at exactly age == hold the stored velocity is applied and motion starts.
        if (this.hold > 0) {
            if (this.age < this.hold) return;
            if (this.age == this.hold) {
                this.xd = this.heldX;
                this.yd = this.heldY;
                this.zd = this.heldZ;
            }
        }
        // Drips move only inside tickDrip; this generic step applies gravity, moves, then damps
        // all three axes by friction.
        if (this.kind != Kind.ROT_DRIP) {
            this.yd -= 0.04D * this.gravity;
            this.move(this.xd, this.yd, this.zd);
            this.xd *= this.friction;
            this.yd *= this.friction;
            this.zd *= this.friction;
        }
    }

    /**
     * Returns true only when the drip has been removed, so tick stops at once. Hanging drips creep
     * down 0.004 per tick; falling drips gain 0.035 downward per tick with 4% vertical drag;
     * landing starts a 4-tick splash.
     */
    private boolean tickDrip() {
        float t = (float)this.age / this.lifetime;
        this.alpha = this.baseAlpha * fade(t, 0.05f, 0.15f);
        // Splash ticks only count down and change frames; once the count passes below 0 the drip
        // is removed.
        if (this.splash >= 0) {
            if (--this.splash < 0) {
                this.remove();
                return true;
            }
            this.pickSprites(t);
            return false;
        }
        if (this.hang > 0) {
            this.hang--;
            this.move(this.xd * 0.2D, -0.004D, this.zd * 0.2D);
        } else {
            this.yd -= 0.035D;
            this.move(this.xd, this.yd, this.zd);
            this.xd *= this.friction;
            this.zd *= this.friction;
            this.yd *= 0.96D;
            if (this.onGround) {
                this.splash = 4;
                // Lifetime is stretched so the splash frames can finish before the age limit
                // removes the drip.
                this.lifetime = Math.max(this.lifetime, this.age + 5);
                // Only drips built with stainNext set can stain, and then on 22% of landings; the
                // stain uses its kind's default colour, scale 1, no glow, and sits 0.012 to 0.018
                // above the landing point.
                if (this.stains && this.random.nextFloat() < STAIN_CHANCE) {
                    this.level.addParticle(BlightcallerParticles.ROT_STAIN.get()
                            .with(-1L, 1.0f, false), true,
                            this.x, this.y + 0.012D + this.random.nextFloat() * 0.006D, this.z,
                            0D, 0D, 0D);
                }
            }
        }
        this.pickSprites(t);

        return false;
    }

    /**
     * Alpha factor is the smaller of a ramp-in over the first in of life and a ramp-out over the
     * last out; a zero length turns that ramp off. Example: t = 0.05 with in = 0.12 gives 0.417,
     * and t = 0.9 with out = 0.45 gives 0.222.
     */
    private static float fade(float t, float in, float out) {
        float a = in > 0f ? Mth.clamp(t / in, 0f, 1f) : 1f;
        float b = out > 0f ? Mth.clamp((1f - t) / out, 0f, 1f) : 1f;
        return Math.min(a, b);
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTicks) {
        // Skulls build their own camera-facing rotation plus the interpolated roll so the override
        // below can draw them in layers; other billboard kinds use the default path.
        if (this.flat) {
            this.renderFlat(buffer, camera, partialTicks);
        } else if (this.kind == Kind.HEX_SKULL || this.kind == Kind.BURNING_SKULL) {
            Quaternionf q = new Quaternionf();
            this.getFacingCameraMode().setRotation(q, camera, partialTicks);
            if (this.roll != 0f) {
                q.rotateZ(Mth.lerp(partialTicks, this.oRoll, this.roll));
            }
            Vec3 cam = camera.getPosition();
            float x = (float)(Mth.lerp(partialTicks, this.xo, this.x) - cam.x());
            float y = (float)(Mth.lerp(partialTicks, this.yo, this.y) - cam.y());
            float z = (float)(Mth.lerp(partialTicks, this.zo, this.z) - cam.z());
            this.renderRotatedQuad(buffer, q, x, y, z, partialTicks);
        } else {
            super.render(buffer, camera, partialTicks);
        }
    }

    @Override
    protected void renderRotatedQuad(VertexConsumer buffer, Quaternionf quaternion,
                                     float x, float y, float z, float partialTicks) {
        if (this.kind == Kind.BURNING_SKULL) {
            this.renderBurning(buffer, quaternion, x, y, z, partialTicks);
            return;
        }
        if (this.kind != Kind.HEX_SKULL) {
            super.renderRotatedQuad(buffer, quaternion, x, y, z, partialTicks);
            return;
        }
        // Bone uses world light; the eyes are drawn full-bright at the position scaled by 0.995,
        // and since positions are relative to the camera this sits the eyes slightly in front of
        // the bone.
        float size = this.getQuadSize(partialTicks);
        band(buffer, quaternion, x, y, z, size, this.sprite, 0f, 1f,
                this.alpha, this.alpha, this.rCol, this.gCol, this.bCol,
                this.getLightColor(partialTicks));
        if (this.eyes != null) {
            float k = 0.995f;
            band(buffer, quaternion, x * k, y * k, z * k, size, this.eyes, 0f, 1f,
                    this.alpha, this.alpha, this.eyeR, this.eyeG, this.eyeB,
                    LightTexture.FULL_BRIGHT);
        }
    }

    private void renderBurning(VertexConsumer buffer, Quaternionf q, float x, float y, float z,
                               float partialTicks) {
        float t = Mth.clamp((this.age + partialTicks) / this.lifetime, 0f, 1f);
        // The skull stays whole for the first third of its life, burns from bottom to top over the
        // middle third, and stays burnt for the last third. top is the flame front and solid, 0.30
        // below it, is the fully burnt part; the front passes the top edge before solid reaches it.
        // At burn 0.5, top is 0.65 and solid is 0.35; at burn 1, solid is 1.
        float burn = Mth.clamp((t - BURN_BONE) / BURN_FLAME, 0f, 1f);
        float size = this.getQuadSize(partialTicks);
        // Undoes the eye-red scaling, capped at 1, so the burnt and flame layers use the full
        // paint colour.
        float er = Math.min(1f, this.eyeR / SKULL_EYE_RED);
        float eg = this.eyeG;
        float eb = this.eyeB;
        float top = Math.min(1f, burn * 1.3f);
        float solid = Math.max(0f, burn - (1f - burn) * BURN_FRONT);
        // The unburnt span, from solid up to the top of the sprite, keeps its world-lit bone and
        // eyes.
        if (solid < 1f) {
            band(buffer, q, x, y, z, size, this.sprite, solid, 1f,
                    this.alpha, this.alpha, this.rCol, this.gCol, this.bCol,
                    this.getLightColor(partialTicks));
            if (this.eyes != null) {
                float k = 0.995f;
                band(buffer, q, x * k, y * k, z * k, size, this.eyes, solid, 1f,
                        this.alpha, this.alpha, this.eyeR, this.eyeG, this.eyeB,
                        LightTexture.FULL_BRIGHT);
            }
        }
        if (burn <= 0f) return;
        float k = 0.99f;
        // The fully burnt lower span is redrawn full-bright in the paint colour, a little in front
        // of the bone.
        if (solid > 0f) {
            band(buffer, q, x * k, y * k, z * k, size, this.sprite, 0f, solid,
                    this.alpha, this.alpha, er, eg, eb, LightTexture.FULL_BRIGHT);
        }
        // The flame band between solid and the front fades from full alpha at its base to none at
        // its top.
        if (top > solid) {
            band(buffer, q, x * k, y * k, z * k, size, this.sprite, solid, top,
                    this.alpha, 0f, er, eg, eb, LightTexture.FULL_BRIGHT);
        }
        // Once fully burnt, the eyes are drawn again even closer to the camera, with colours 60%
        // of the way toward white.
        if (burn >= 1f && this.eyes != null) {
            float k2 = 0.985f;
            band(buffer, q, x * k2, y * k2, z * k2, size, this.eyes, 0f, 1f,
                    this.alpha, this.alpha, Mth.lerp(0.6f, er, 1f),
                    Mth.lerp(0.6f, eg, 1f), Mth.lerp(0.6f, eb, 1f),
                    LightTexture.FULL_BRIGHT);
        }
    }

    /**
     * Draws a horizontal slice of a camera-facing quad, from 0 at the bottom to 1 at the top.
     * Local y maps to -1..1 and V goes from V1 at the bottom to V0, so the texture is cut to
     * match; for example, from 0.35 to 0.65 gives y from -0.3 to 0.3. Alpha is set separately for
     * the bottom and top edges.
     */
    private static void band(VertexConsumer buffer, Quaternionf q,
                             float x, float y, float z, float size, TextureAtlasSprite s,
                             float from, float to, float aFrom, float aTo,
                             float r, float g, float b, int light) {
        float yb = -1f + 2f * from;
        float yt = -1f + 2f * to;
        float vb = Mth.lerp(from, s.getV1(), s.getV0());
        float vt = Mth.lerp(to, s.getV1(), s.getV0());
        vertex(buffer, q, x, y, z, 1f, yb, size, s.getU1(), vb, r, g, b, aFrom, light);
        vertex(buffer, q, x, y, z, 1f, yt, size, s.getU1(), vt, r, g, b, aTo, light);
        vertex(buffer, q, x, y, z, -1f, yt, size, s.getU0(), vt, r, g, b, aTo, light);
        vertex(buffer, q, x, y, z, -1f, yb, size, s.getU0(), vb, r, g, b, aFrom, light);
    }

    private static void vertex(VertexConsumer buffer, Quaternionf q, float x, float y, float z,
                               float ox, float oy, float size, float u, float v,
                               float r, float g, float b, float a, int light) {
        // The local corner is rotated by the facing, scaled by size, then moved to the
        // camera-relative centre.
        Vector3f p = new Vector3f(ox, oy, 0f).rotate(q).mul(size).add(x, y, z);
        buffer.addVertex(p.x(), p.y(), p.z())
                .setUv(u, v)
                .setColor(r, g, b, a)
                .setLight(light);
    }

    /**
     * Draws a horizontal quad in the XZ plane, turned by the interpolated roll; rings are lifted
     * 0.03 above their position.
     */
    private void renderFlat(VertexConsumer buffer, Camera camera, float partialTicks) {
        Vec3 cam = camera.getPosition();
        float x = (float)(Mth.lerp(partialTicks, this.xo, this.x) - cam.x());
        float y = (float)(Mth.lerp(partialTicks, this.yo, this.y) - cam.y())
                + (this.kind == Kind.ROT_RING ? 0.03f : 0f);
        float z = (float)(Mth.lerp(partialTicks, this.zo, this.z) - cam.z());

        float size = this.getQuadSize(partialTicks);
        float r = Mth.lerp(partialTicks, this.oRoll, this.roll);
        float c = Mth.cos(r) * size;
        float s = Mth.sin(r) * size;

        int light = this.getLightColor(partialTicks);
        float u0 = this.getU0();
        float u1 = this.getU1();
        float v0 = this.getV0();
        float v1 = this.getV1();
        // Each corner is (±size, ±size) rotated by the roll, for example (-1, -1) becomes (-c + s,
        // -s - c).
        float[][] k = {{-c + s, -s - c}, {-c - s, -s + c}, {c - s, s + c}, {c + s, s - c}};
        float[][] uv = {{u0, v1}, {u0, v0}, {u1, v0}, {u1, v1}};
        for (int i = 0; i < 4; i++) {
            buffer.addVertex(x + k[i][0], y, z + k[i][1])
                    .setUv(uv[i][0], uv[i][1])
                    .setColor(this.rCol, this.gCol, this.bCol, this.alpha)
                    .setLight(light);
        }
        // Same quad in reverse winding so it is visible from below as well.
        for (int i = 3; i >= 0; i--) {
            buffer.addVertex(x + k[i][0], y, z + k[i][1])
                    .setUv(uv[i][0], uv[i][1])
                    .setColor(this.rCol, this.gCol, this.bCol, this.alpha)
                    .setLight(light);
        }
    }

    /**
     * Forces the flat render with a fixed turn and clears the current velocity.
     */
    public BlightParticle flat(float turn) {
        this.flat = true;
        this.roll = turn;
        this.oRoll = turn;
        this.xd = this.yd = this.zd = 0D;
        return this;
    }

    /**
     * Keeps the particle still until age reaches hold (at least 1), then gives it the stored
     * velocity; lifetime becomes hold + rest, replacing the random one.
     */
    public BlightParticle holdThenMove(int ticks, double vx, double vy, double vz, int rest) {
        this.hold = Math.max(1, ticks);
        this.heldX = vx;
        this.heldY = vy;
        this.heldZ = vz;
        this.xd = this.yd = this.zd = 0D;
        this.lifetime = this.hold + rest;
        return this;
    }

    /**
     * Returns null when no sprites are registered for the kind or when the particle setting drops
     * it; otherwise it adds the particle to the engine and returns it so modifiers can be chained.
     */
    public static @Nullable BlightParticle spawn(ClientLevel level, BlightParticle.Kind kind,
                                                 double x, double y, double z,
                                                 double vx, double vy, double vz,
                                                 long rgba, float scale, @Nullable Boolean glow,
                                                 @Nullable ParticleGroup.Motion motion) {
        SpriteSet sprites = SPRITES.get(kind);
        if (sprites == null || BlightParticle.skipBySetting(level)) return null;
        ParticleGroup.Appearance look = new ParticleGroup.Appearance();
        look.color = rgba;
        look.scale = scale;
        look.glow = glow;
        look.motion = motion;
        BlightParticle p = new BlightParticle(level, x, y, z, vx, vy, vz, kind, sprites, look);
        Minecraft.getInstance().particleEngine.add(p);
        return p;
    }

    /**
     * Gravity is chosen so the steady vertical speed of the generic tick step, yd = (yd - 0.04g) *
     * f, settles at -sink. Example: sink 0.02 with f = 0.96 gives g ≈ 0.0208.
     */
    public BlightParticle shed(int life, float sink) {
        this.lifetime = Math.max(4, life);
        this.friction = 0.96f;
        this.gravity = sink * (1f - this.friction) / (0.04f * this.friction);
        this.hasPhysics = true;
        return this;
    }

    /**
     * Also records the sprite set in SPRITES, which spawn depends on.
     */
    public static Provider provider(Kind kind, SpriteSet sprites) {
        SPRITES.put(kind, sprites);
        return new Provider(kind, sprites);
    }

    /**
     * ALL keeps every particle, DECREASED drops about one in three, and MINIMAL keeps about one in
     * eight.
     */
    public static boolean skipBySetting(ClientLevel level) {
        ParticleStatus setting = Minecraft.getInstance().options.particles().get();
        return switch (setting) {
            case ALL -> false;
            case DECREASED -> level.random.nextInt(3) == 0;
            case MINIMAL -> level.random.nextInt(8) != 0;
        };
    }

    /**
     * Builds the particle from the type's payload appearance, after the same particle-setting
     * check used by spawn.
     */
    public record Provider(Kind kind, SpriteSet sprites)
            implements ParticleProvider<ParticleGroupType> {
        @Override
        public @Nullable Particle createParticle(ParticleGroupType type, ClientLevel level,
                                                 double x, double y, double z,
                                                 double vx, double vy, double vz) {
            if (BlightParticle.skipBySetting(level)) return null;
            return new BlightParticle(level, x, y, z, vx, vy, vz, this.kind, this.sprites, type.payload());
        }
    }
}
