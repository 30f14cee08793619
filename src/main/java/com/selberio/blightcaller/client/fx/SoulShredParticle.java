package com.selberio.blightcaller.client.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * One fragment of soul drawn out of a drained target: it lifts off the body, then travels along
 * the caster's drain beam (the same sampled path the beam draws), shrinking and spiralling as it
 * goes, until it reaches the hand.
 *
 * It follows the beam, not the live cast: when its beam ends, changes target or the target dies,
 * it floats upward and fades instead.
 */
public class SoulShredParticle extends TextureSheetParticle {
    private final int casterId;
    /**
     * Compared by identity with the beam's target each tick.
     */
    private final LivingEntity target;
    /** Its offset from the target's position. */
    private final Vec3 offset;
    /**
     * Ticks spent lifting out of the body, then ticks spent flying to the hand.
     */
    private final int hold;
    private final int travel;
    private final float size;
    /** Its starting spiral angle, so a crowd doesn't turn in lockstep. */
    private final float spin;

    /** Its eased place along the flight, 0 at the mob, 1 at the hand. */
    private float progress;
    /** Shrinks the mote when the camera is close to it. */
    private float cameraScale = 1f;
    /**
     * Once set it stays set, even if the beam comes back.
     */
    private boolean lost;

    SoulShredParticle(ClientLevel level, int casterId, LivingEntity target, Vec3 offset,
                      int hold, int travel, float size, float spin) {
        super(level, target.getX() + offset.x, target.getY() + offset.y, target.getZ() + offset.z);
        this.casterId = casterId;
        this.target = target;
        this.offset = offset;
        this.hold = hold;
        this.travel = travel;
        this.size = size;
        this.spin = spin;
        // The flight reaches t = 1 when age equals hold + travel, before this lifetime removes it.
        this.lifetime = hold + travel + 1;
        // The position is set every tick: no gravity and no world collision.
        this.gravity = 0f;
        this.hasPhysics = false;

        // A pale cyan tint, fully transparent until it lifts off.
        this.rCol = 0.75f;
        this.gCol = 1f;
        this.bCol = 1f;
        // Invisible on the first frame; alpha rises during the lift.
        this.alpha = 0f;
        this.quadSize = size;
        setSprite(frame(0f));
        this.xd = 0;
        this.yd = 0;
        this.zd = 0;
    }

    /** Picks one of the soul sprites 7 to 10 by the share of life spent. */
    private static TextureAtlasSprite frame(float share) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(
                "soul_" + Mth.clamp(7 + (int) (share * 8f), 7, 10));
        return Minecraft.getInstance().particleEngine.textureAtlas.getSprite(id);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    protected int getLightColor(float partialTick) {
        // Full brightness.
        return LightTexture.FULL_BRIGHT;
    }

    @Override
    public float getQuadSize(float partialTick) {
        // Grows from 40% to full size over the lift; with no lift, from 30% over 3 ticks.
        float grow = hold > 0
                ? Mth.clamp((age + partialTick) / hold, 0.4f, 1f)
                : Mth.clamp((age + partialTick) / 3f, 0.3f, 1f);
        // It shrinks as it is drawn in.
        return quadSize * grow * (1f - 0.55f * progress) * cameraScale;
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTicks) {
        double dist = camera.getPosition().distanceTo(new Vec3(x, y, z));
        // Full size from 2.5 blocks away, shrinking linearly down to 15% within 0.375 blocks.
        cameraScale = (float) Mth.clamp(dist / 2.5, 0.15, 1.0);
        super.render(buffer, camera, partialTicks);
    }

    @Override
    public void tick() {
        this.xo = x;
        this.yo = y;
        this.zo = z;
        // The check uses the age before the increment; the code below sees the new age.
        if (age++ >= lifetime) {
            remove();
            return;
        }
        setSprite(frame((float) age / lifetime));

        DrainSoulBeam.Beam beam = DrainSoulBeam.beam(casterId);
        if (lost || beam == null || beam.target() != target || !target.isAlive()) {
            lost = true;
            // Its beam is gone: drift upward and fade out.
            alpha = Math.max(0f, alpha - 0.2f);
            yd = 0.02;
            setPos(x, y + yd, z);
            if (alpha <= 0f) remove();
            return;
        }

        DrainSoulBeam.Path path = beam.path();
        Vec3 stuck = target.position().add(offset);
        // The direction from its place on the body toward the start of the path; it lifts off
        // that way before the flight.
        Vec3 pull = path.start().subtract(stuck);
        // A body point on the path's start gives no pull direction instead of dividing by zero.
        pull = pull.lengthSqr() < 1e-6 ? Vec3.ZERO : pull.normalize();

        Vec3 p;
        if (age <= hold) {
            // Lifting out of the body, each at its own place.
            float t = hold == 0 ? 1f : (float) age / hold;
            p = stuck.add(pull.scale(0.25 * t));
            alpha = 0.9f * t;
        } else {
            float t = Mth.clamp((float) (age - hold) / travel, 0f, 1f);
            // Eased in: halfway through the travel time it has covered only a quarter of the way.
            progress = t * t;
            Vec3 from = stuck.add(pull.scale(0.25));
            // Drawn along the same sampled path the beam draws, offset by its distance from the
            // path's end (fading with the square of the remaining way), and a helix around the
            // path whose radius dies out towards the hand.
            float u = 1f - progress;
            Vec3 onPath = path.point(u);
            // The offset falls with the square of the remaining way: full at the start, a
            // sixteenth halfway, gone at the hand.
            Vec3 drift = from.subtract(path.end()).scale((1f - progress) * (1f - progress));
            Vec3 tangent = path.tangent(u);
            Vec3 n1 = tangent.cross(new Vec3(0, 1, 0));
            // A vertical tangent gives a zero cross product, so the x axis stands in.
            n1 = n1.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : n1.normalize();
            Vec3 n2 = tangent.cross(n1).normalize();
            // 9 radians over the flight, about one and a half turns.
            float angle = spin + progress * 9f;
            // Zero at both ends; at progress 0.5 the radius is 0.2 * 1 * 0.75 = 0.15.
            double radius = 0.2 * Mth.sin(Mth.PI * progress) * (1.0 - 0.5 * progress);
            p = onPath.add(drift)
                    .add(n1.scale(Mth.cos(angle) * radius))
                    .add(n2.scale(Mth.sin(angle) * radius));
            alpha = 0.95f;
            if (t >= 1f) {
                // It reached the hand.
                DrainSoulBeam.arrived(casterId);
                remove();
            }
        }
        setPos(p.x, p.y, p.z);
    }
}
