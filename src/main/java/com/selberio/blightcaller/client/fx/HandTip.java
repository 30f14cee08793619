package com.selberio.blightcaller.client.fx;

import com.selberio.blightcaller.Blightcaller;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.ClientHooks;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Where the casting hand actually holds its item, computed the way the game itself puts it
 * there.
 *
 * <p>At the moment the held item is drawn, its pose stack is copied and run through the item's
 * own camera transforms (ClientHooks.handleCameraTransforms) and the item's tip geometry. In
 * first person only the camera-relative point is kept, together with the hand projection's
 * scale, so get() can turn it back into a world point under the current camera and world
 * projection. In third person the point is kept as a world position.
 */
public final class HandTip {
    /**
     * A tip and the frame that wrote it. get() only accepts tips at most two frames old; stale
     * ones are swept out now and then.
     * <p>
     * In first person, the tip also stores the m00/m11 coefficients of the hand projection at
     * capture time, so get(player) can rescale the point to the world projection.
     */
    private record Tip(Vec3 value, boolean view, long frame, float handM00, float handM11) {
    }

    /**
     * Keyed by entity id; one tip per player, replaced each time its item is drawn.
     */
    private static final Map<Integer, Tip> TIPS = new HashMap<>();
    /**
     * Advanced only by nextFrame(); every tip's age is measured against it.
     */
    private static long frame;
    /**
     * Keeps a broken capture from logging every frame.
     */
    private static boolean warned;

    /**
     * Iris's shadow-pass query, resolved once; null when Iris is absent or the call failed.
     */
    @Nullable
    private static Method shadowPass;
    @Nullable
    private static Object irisApi;
    /**
     * Set before the lookup, so a failed lookup is never retried.
     */
    private static boolean irisLooked;

    private HandTip() {}

    /** Called once per rendered frame; every 200 frames, tips older than 100 frames are dropped. */
    static void nextFrame() {
        frame++;
        // The sweep only bounds the map for players no longer drawn; get() already rejects
        // anything older than 2 frames.
        if (frame % 200 == 0) {
            TIPS.values().removeIf(t -> frame - t.frame() > 100);
        }
    }

    /**
     * Records the tip of a held item while it is drawn in a hand context, but only for the main
     * hand item of a player who is draining or wants a cast tip.
     */
    public static void capture(LivingEntity entity, ItemStack stack, ItemDisplayContext context,
                               boolean left, PoseStack pose) {
        // Never while the ghost is drawn: it would plant the tip on the ghost's hand.
        if (EntityGhost.isDrawing() || !(entity instanceof Player player)) {
            return;
        }
        // Only the held main hand item of a player whose beam or cast actually needs the point.
        if (stack.isEmpty() || stack != entity.getMainHandItem()
                || !(DrainSoulBeam.isDraining(player) || CastFx.wantsTip(player))) {
            return;
        }
        if (context != ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                && context != ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                && context != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                && context != ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            return;
        }
        // Shadow passes draw the item too; they would overwrite the tip with the shadow
        // camera's.
        if (inShadowPass()) {
            return;
        }
        try {
            var mc = Minecraft.getInstance();
            var model = mc.getItemRenderer().getModel(stack, entity.level(), entity,
                    entity.getId() + context.ordinal());
            // A copy, so the pose stack the item is really drawn with stays untouched.
            PoseStack p = new PoseStack();
            p.last().pose().set(pose.last().pose());
            p.last().normal().set(pose.last().normal());
            // The left flag lets the transforms mirror the model for the left hand.
            ClientHooks.handleCameraTransforms(p, model, context, left);
            // ItemRenderer's centering shift, then the item's own tip geometry.
            p.translate(-0.5f, -0.5f, -0.5f);
            float[] tip = tipOf(stack);
            // z = 0.5 is the model's mid depth, which the -0.5 shift moves to the item's centre
            // plane.
            Vector3f tipPose = p.last().pose().transformPosition(tip[0], tip[1], 0.5f, new Vector3f());
            Camera camera = mc.gameRenderer.getMainCamera();
            if (context.firstPerson()) {
                // Remove the view rotation to keep the point in view space.
                Vector3f view = camera.rotation().conjugate(new Quaternionf()).transform(tipPose);
                // Alongside the camera-relative point: the hand projection's coefficients at
                // capture time, so get() can correct for the world projection.
                Matrix4f projection = RenderSystem.getProjectionMatrix();
                // view = true marks a camera-relative point; the coefficients are only meaningful
                // with it.
                TIPS.put(entity.getId(), new Tip(new Vec3(view), true, frame, projection.m00(), projection.m11()));
            } else {
                // Relative to the camera: lift it to a world point through the camera's position.
                TIPS.put(entity.getId(), new Tip(camera.getPosition().add(
                        tipPose.x, tipPose.y, tipPose.z), false, frame, 0.0f, 0.0f));
            }
        } catch (Throwable t) {
            // Any failure in the capture is swallowed, so drawing the item goes on.
            if (!warned) {
                warned = true;
                Blightcaller.LOGGER.warn("Blightcaller: could not find the tip of the wand (reported once)", t);
            }
        }
    }

    /**
     * Whether Iris is rendering its shadow pass. Looked up reflectively once; if Iris is absent
     * or the call fails, this answers false from then on.
     */
    public static boolean inShadowPass() {
        if (!irisLooked) {
            irisLooked = true;
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = api.getMethod("getInstance").invoke(null);
                shadowPass = api.getMethod("isRenderingShadowPass");
            } catch (Throwable t) {
                // A missing class or method leaves shadowPass null, which makes every later call
                // answer false.
                shadowPass = null;
            }
        }
        if (shadowPass == null) {
            return false;
        }
        try {
            return (boolean) shadowPass.invoke(irisApi);
        } catch (Throwable t) {
            // One failed call disables the query for the rest of the session.
            shadowPass = null;
            return false;
        }
    }

    /** Heuristic by registry path: grimoires, books and tomes. */
    static boolean isBook(ItemStack stack) {
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        // Substring matches, so "spellbook" or "old_tome_2" count as books too.
        return path.contains("grimoire") || path.contains("book") || path.contains("tome");
    }

    /**
     * The held item's tip in item model coordinates (before ItemRenderer's -0.5 shift): the top
     * middle for books, near the top corner for anything else.
     */
    private static float[] tipOf(ItemStack stack) {
        // After the -0.5 shift a book's tip is (0, 0.4) in item space, anything else's (0.375,
        // 0.35).
        return isBook(stack) ? new float[]{0.5f, 0.9f} : new float[]{0.875f, 0.85f};
    }

    /** The last tip (max 2 frames old) of this player, as a world point. */
    @Nullable
    static Vec3 get(Player player, Camera camera, Matrix4f worldProjection) {
        Tip tip = TIPS.get(player.getId());
        // A tip written at frame 10 is returned through frame 12 and refused from frame 13.
        if (tip == null || frame - tip.frame() > 2) {
            return null; // too old a position may be long outdated in changing poses
        }
        if (!tip.view()) {
            return tip.value(); // already an absolute point
        }
        // A camera-relative first-person point is only correct for the local player seen in
        // first person; otherwise there is no beam rather than one from the wrong eye.
        if (player != Minecraft.getInstance().player
                || !Minecraft.getInstance().options.getCameraType().isFirstPerson()) {
            return null;
        }
        // The hand is drawn with its own projection; scale the view point by the ratio of the
        // hand's coefficients to the world projection's.
        float sx = worldProjection.m00() != 0f ? tip.handM00() / worldProjection.m00() : 1f;
        float sy = worldProjection.m11() != 0f ? tip.handM11() / worldProjection.m11() : 1f;
        // Then put the view rotation back in and add the camera position.
        Vector3f view = new Vector3f((float) tip.value().x * sx, (float) tip.value().y * sy, (float) tip.value().z);
        Vector3f world = camera.rotation().transform(view);
        return camera.getPosition().add(world.x, world.y, world.z);
    }
}
