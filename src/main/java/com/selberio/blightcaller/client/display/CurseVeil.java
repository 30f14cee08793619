package com.selberio.blightcaller.client.display;

import com.selberio.blightcaller.client.fx.DrainSoulBeam;
import com.selberio.blightcaller.client.fx.EntityGhost;
import com.selberio.blightcaller.config.BlightcallerClientConfig;
import com.selberio.blightcaller.curse.CurseView;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * While the config switch is on, cursed living entities in range are drawn as tinted ghosts,
 * nearest first. The tint and glow grow with the curse level; beyond {@link #GLOW_RANGE} only
 * the tint remains.
 */
final class CurseVeil {
    /** Entities veiled per frame, nearest first. */
    static final int MAX = 40;
    /** Veil distance in blocks. */
    static final double RANGE = 48.0;
    /** Beyond this distance in blocks the glow layer is dropped. */
    static final double GLOW_RANGE = 32.0;
    /** The ghost's tint, RGB. */
    static final float[] COLOR = {0.66f, 0.26f, 1f};
    /** Tint alpha per tier, 1..3. */
    static final float[] ALPHA = {0f, 0.06f, 0.12f, 0.16f};
    /** Glow-layer alpha per tier, 1..3. */
    static final float[] GLOW = {0f, 0.05f, 0.12f, 0.18f};
    /** Period in ticks of the pulse at tier 3. */
    static final float PULSE_TICKS = 32f;
    /** Slight enlargement so the ghost shell sits over the entity's model. */
    static final float SHELL = 1.035f;

    /** Ghosts drawn last frame. */
    static int lastVeiled;

    private CurseVeil() {
    }

    static void render(PoseStack.Pose base, Vec3 cam, Frustum frustum,
                       MultiBufferSource.BufferSource buffers, float partialTick) {
        // The count is reset before the early returns so a stale value never lingers.
        lastVeiled = 0;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || !BlightcallerClientConfig.curseVeil()) {
            return;
        }

        List<LivingEntity> cursed = new ArrayList<>();
        for (Entity entity : level.entitiesForRendering()) {
            if (entity instanceof LivingEntity living && living.isAlive()
                    && living != mc.getCameraEntity()
                    && !(mc.player != null && living.isInvisibleTo(mc.player))
                    && !(living.position().distanceToSqr(cam) > RANGE * RANGE)
                    && CurseLines.view(living) != null
                    && EntityGhost.supported(living.getType())
                    && frustum.isVisible(living.getBoundingBoxForCulling())) {
                cursed.add(living);
            }
        }
        if (cursed.isEmpty()) {
            return;
        }
        // Sorting before the MAX cap means the nearest 40 are kept.
        cursed.sort(Comparator.comparingDouble(e -> e.position().distanceToSqr(cam)));
        float time = level.getGameTime() + partialTick;
        for (int i = 0; i < cursed.size() && i < MAX; i++) {
            LivingEntity living = cursed.get(i);
            // The view is read again because the filter only tested it. The null check still
            // guards the tier lookup.
            CurseView view = CurseLines.view(living);
            if (view == null) {
                continue;
            }
            int tier = CurseLines.level(view);
            // The tables are indexed by tier directly. A non-null view has at least one line, so
            // index 0 is never used.
            float alpha = ALPHA[tier];
            float glow = GLOW[tier];
            if (tier >= 3) {
                // The entity id shifts the phase so tier-3 entities don't pulse in unison. Alpha
                // swings 0.16..0.22 and glow 0.18..0.28 before the fade.
                float pulse = 0.5f + 0.5f * Mth.sin(time * Mth.TWO_PI / PULSE_TICKS + living.getId());
                alpha += 0.06f * pulse;
                glow += 0.10f * pulse;
            }
            float fade = DrainSoulBeam.sizeFade(living);
            alpha *= fade;
            glow *= fade;
            // The glow is cut after the fade, so far entities keep only the tint.
            if (living.position().distanceToSqr(cam) > GLOW_RANGE * GLOW_RANGE) {
                glow = 0f;
            }
            // Each entity gets a fresh copy of the base pose, so transforms never carry over
            // between entities.
            PoseStack pose = new PoseStack();
            pose.last().pose().set(base.pose());
            pose.last().normal().set(base.normal());
            Vec3 at = lerp(living, partialTick).subtract(cam);
            float half = living.getBbHeight() * 0.5f;
            // Scaling about the body's mid-height lets the shell grow evenly up and down rather
            // than from the feet.
            pose.translate(at.x, at.y + half, at.z);
            pose.scale(SHELL, SHELL, SHELL);
            pose.translate(0f, -half, 0f);
            if (EntityGhost.render(living, pose, partialTick, buffers,
                    new EntityGhost.Style(COLOR[0], COLOR[1], COLOR[2], alpha, glow))) {
                // Only ghosts that actually rendered are counted.
                lastVeiled++;
            }
        }
    }

    private static Vec3 lerp(Entity e, float partialTick) {
        // Interpolating old and new positions keeps the shell on the entity's drawn position
        // between ticks.
        return new Vec3(Mth.lerp(partialTick, e.xo, e.getX()),
                Mth.lerp(partialTick, e.yo, e.getY()),
                Mth.lerp(partialTick, e.zo, e.getZ()));
    }
}
