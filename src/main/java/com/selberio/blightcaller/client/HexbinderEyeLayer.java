package com.selberio.blightcaller.client;

import com.selberio.blightcaller.Blightcaller;
import com.selberio.blightcaller.client.fx.HandTip;
import com.selberio.blightcaller.client.fx.SetFx;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.FastColor;
import net.minecraft.world.entity.EquipmentSlot;
import net.rpg_foundation.armor_api.client.ArmorRenderContext;
import net.rpg_foundation.armor_api.client.ArmorRenderLayer;
import net.rpg_foundation.armor_api.client.GeoModelCache;
import net.rpg_foundation.armor_api.client.compatibility.ShaderCompat;
import net.rpg_foundation.armor_api.client.geo.GeoModel;
import net.rpg_foundation.armor_api.client.geo.GeoParser;
import net.rpg_foundation.armor_api.client.model.GeoArmorModel;

import org.joml.Matrix4f;

/**
 * Makes the Hexbinder's eye glow.
 *
 * <p>The mask {@code hexbinder_robe_eyemask.png} says which texels of the head piece are the eye, the parsed model says
 * which cubes carry those texels, and only those cubes are drawn again as a second, fullbright pass, with a halo
 * around each.
 */
public final class HexbinderEyeLayer implements ArmorRenderLayer {

    /** The mask, same layout as the robe texture: opaque where the eye is, transparent everywhere else. */
    private static final ResourceLocation EYE_MASK =
            Blightcaller.id("textures/armor/hexbinder_robe_eyemask.png");

    /** The soft halo drawn around the eye. */
    private static final ResourceLocation HALO =
            Blightcaller.id("textures/misc/eye_halo.png");

    /** Tint of the eye: half red, full green and blue. */
    private static final float EYE_TINT_R = 0.5F, EYE_TINT_G = 1.0F, EYE_TINT_B = 1.0F;

    /** Colour of the halo, scaled by its strength. */
    private static final float HALO_R = 0.47843137F, HALO_G = 0.32156864F, HALO_B = 1.0F;

    /** Gain applied to the eye colour without a shader pack. */
    private static final float EYE_GAIN = 1.0F;

    /** Gain applied to the eye colour with a shader pack. */
    private static final float EYE_GAIN_SHADER = 1.0F;
    /**
     * Halo half size in model pixels at full glow, and its colour strength, without a shader pack.
     */
    private static final float HALO_RADIUS = 4.5F, HALO_STRENGTH = 0.55F;
    /** The halo when a shader pack is in use. */
    private static final float HALO_RADIUS_SHADER = 6.5F, HALO_STRENGTH_SHADER = 0.9F;

    /** Bone the eye cubes hang under; cube paths are taken relative to it. */
    private static final String HEAD_BONE = "/armorHead";

    /** Below this the eye is off — no point building geometry for nothing. */
    private static final float MIN_GLOW = 0.01F;

    /** One glowing cube: the chain from {@code armorHead} down to it, and which of its cubes. */
    private record Eye(String path, int index) {}

    // Resolved lazily and re-resolved when the model cache generation, the model or the armour texture changes.
    private static int generation = -1;
    /**
     * Shared by all wearers; see the cache check in resolve.
     */
    private static ResourceLocation resolvedModel;
    private static List<Eye> eyes = List.of();
    private static Set<String> eyeKeys = Set.of();

    /** The armour texture the baked eye glow was built from — tells us when the art under the mask has changed. */
    private static ResourceLocation baseTexture;
    /**
     * Null when the bake failed or was never attempted; the eye is then not drawn.
     */
    private static ResourceLocation eyeTexture;

    /** Only the first failure is logged. */
    private static boolean warned;

    @Override
    public int preferredOrder() {
        return 101;
    }

    @Override
    public void render(ArmorRenderContext context) {
        if (context.slot() != EquipmentSlot.HEAD) return;
        try {
            draw(context);
        } catch (Exception e) {
            if (!warned) {
                warned = true;
                Blightcaller.LOGGER.error("Blightcaller: the Hexbinder eye failed (reported once)", e);
            }
        }
    }

    private static void draw(ArmorRenderContext context) {
        Minecraft mc = Minecraft.getInstance();
        // The partial tick keeps the glow animation smooth between ticks.
        float partialTick = mc.getTimer().getGameTimeDeltaPartialTick(false);
        float glow = SetFx.eyeGlow(context.entity(), partialTick);
        if (glow < MIN_GLOW) return;
        // Nothing glows in the shadow pass.
        if (HandTip.inShadowPass()) return;
        // Keep the eye out of the player's own first-person view.
        if (context.entity() == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) return;

        GeoArmorModel model = context.model();
        // Baby models get no eye.
        if (model.young) return;

        // A model override takes precedence over the renderer's configured model.
        ResourceLocation modelId = context.overrides().model() != null
                ? context.overrides().model()
                : context.renderer().config().modelId();
        resolve(modelId, context.texture());
        // Nothing to draw when no cube touches the mask or the bake failed, for instance on a
        // missing texture or a size mismatch.
        if (eyes.isEmpty() || eyeTexture == null) return;

        // A shader pack gets its own gain and a larger, stronger halo.
        boolean shaders = ShaderCompat.isShaderPackInUse();
        float gain = glow * (shaders ? EYE_GAIN_SHADER : EYE_GAIN);
        // The glow scales the tinted colour. Both gains are 1, so the eye colour is the tint times
        // the glow.
        int eyeColor = FastColor.ARGB32.colorFromFloat(1.0F,
                gain * EYE_TINT_R, gain * EYE_TINT_G, gain * EYE_TINT_B);
        float haloStrength = glow * (shaders ? HALO_STRENGTH_SHADER : HALO_STRENGTH);

        // Drawn into the same frame as the armour piece, so it moves with the body.
        VertexConsumer eyeBuffer = context.vertexConsumers().getBuffer(EyeTypes.glow(eyeTexture));
        visitEyes(model, context.matrices(),
                (pose, cube) -> cube.compile(pose, eyeBuffer, LightTexture.FULL_BRIGHT,
                        OverlayTexture.NO_OVERLAY, eyeColor));

        // The halo is drawn around each eye cube.
        float haloRadius = shaders ? HALO_RADIUS_SHADER : HALO_RADIUS;
        // Written as a negation so a NaN strength also returns.
        if (!(haloStrength > MIN_GLOW && haloRadius > 0)) return;
        VertexConsumer haloBuffer = context.vertexConsumers().getBuffer(EyeTypes.glow(HALO));
        visitEyes(model, context.matrices(),
                (pose, cube) -> halo(pose, haloBuffer, cube, glow, haloStrength, haloRadius));
    }

    /**
     * Walks the head part and hands over the glowing cubes, each with its pose.
     *
     * <p>Cubes are identified by their path below {@code armorHead} and their index. The walk works on a copy of the
     * given pose, so the caller's stack is left untouched.
     */
    private static void visitEyes(GeoArmorModel model, PoseStack pose,
                                  BiConsumer<PoseStack.Pose, ModelPart.Cube> action) {
        // A fresh stack seeded with both the pose and the normal matrix. Pushes and pops during
        // the walk never reach the caller's stack.
        PoseStack local = new PoseStack();
        local.last().pose().set(pose.last().pose());
        local.last().normal().set(pose.last().normal());
        model.head.visit(local, (partPose, path, index, cube) -> {
            int anchor = path.indexOf(HEAD_BONE);
            if (anchor < 0) return;
            // Same "path#index" key as in resolve. The path is taken after the first "/armorHead"
            // in the visited path.
            if (eyeKeys.contains(path.substring(anchor + HEAD_BONE.length()) + "#" + index)) {
                action.accept(partPose, cube);
            }
        });
    }

    /** The halo: one quad centred on the eye cube, bigger, growing with the glow. */
    private static void halo(PoseStack.Pose pose, VertexConsumer buffer, ModelPart.Cube cube,
                             float glow, float strength, float radius) {
        float cx = (cube.minX + cube.maxX) / 2F / 16F;
        float cy = (cube.minY + cube.maxY) / 2F / 16F;
        // On the front face of the cube.
        float z = cube.minZ / 16F;
        // Cube bounds are in model pixels, so everything here is divided by 16. With radius 4.5
        // the half size is 4.5 / 16 ≈ 0.28 at full glow and 0.75 of that at zero glow.
        float half = radius * (0.75F + 0.25F * glow) / 16F;

        // Alpha stays at 1 because additive blending ignores it. Strength scales the colour
        // instead: at 0.55 the halo is about (0.26, 0.18, 0.55).
        int color = FastColor.ARGB32.colorFromFloat(1.0F,
                HALO_R * strength, HALO_G * strength, HALO_B * strength);

        Matrix4f m = pose.pose();
        quad(buffer, pose, m, cx - half, cy - half, cx + half, cy + half, z, color);
    }

    /** One fullbright quad with the corners' UVs {@code 0,0 / 0,1 / 1,1 / 1,0}. */
    private static void quad(VertexConsumer b, PoseStack.Pose p, Matrix4f m, float x0, float y0, float x1, float y1,
                             float z, int color) {
        // Corners go in order around the quad, with UVs spanning the whole halo texture.
        float[][] corners = {
                {x0, y0, 0F, 0F}, {x0, y1, 0F, 1F}, {x1, y1, 1F, 1F}, {x1, y0, 1F, 0F},
        };
        for (float[] c : corners) {
            b.addVertex(m, c[0], c[1], z).setColor(color).setUv(c[2], c[3])
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT)
                    .setNormal(p, 0F, 0F, -1F); // facing -Z
        }
    }

    // ----- RenderType: additive, fullbright ---------------------------------------------------------

    /** The eyes shader with additive blending, no culling and colour writes only. */
    private static final class EyeTypes extends RenderType {
        /**
         * Memoized per texture, so the same texture always yields the same RenderType and its
         * quads share one buffer. COLOR_WRITE keeps the glow out of the depth buffer. The view
         * offset pulls it toward the camera so it doesn't flicker against the faces it covers.
         */
        private static final Function<ResourceLocation, RenderType> GLOW = Util.memoize(texture ->
                create("blightcaller_eye_glow", DefaultVertexFormat.NEW_ENTITY,
                        VertexFormat.Mode.QUADS, 1536, false, true,
                        RenderType.CompositeState.builder()
                                .setShaderState(RenderStateShard.RENDERTYPE_EYES_SHADER)
                                .setTextureState(new TextureStateShard(texture, false, false))
                                .setTransparencyState(ADDITIVE_TRANSPARENCY)
                                .setCullState(NO_CULL)
                                .setWriteMaskState(COLOR_WRITE)
                                .setLayeringState(VIEW_OFFSET_Z_LAYERING)
                                .createCompositeState(false)));

        static RenderType glow(ResourceLocation texture) {
            return GLOW.apply(texture);
        }

        /**
         * Only here to satisfy the subclass. EyeTypes exists to reach RenderType's protected
         * members and is never instantiated.
         */
        private EyeTypes(String n, VertexFormat f, VertexFormat.Mode m, int b, boolean cr, boolean s,
                         Runnable r, Runnable u) {
            super(n, f, m, b, cr, s, r, u);
        }
    }

    // ----- Resolution: find the eye cubes, bake the eye texture -------------------------------------

    private static void resolve(ResourceLocation modelId, ResourceLocation texture) {
        int now = GeoModelCache.generation();
        // All three keys must match to reuse the cached result. The state is one static slot, so
        // wearers with different models or textures force a new resolve on each switch.
        if (now == generation && modelId.equals(resolvedModel) && texture.equals(baseTexture)) return;
        generation = now;
        resolvedModel = modelId;
        baseTexture = texture;
        // The old result is cleared before loading. Any failure below leaves the eye dark, and it
        // is not retried until the generation, model or texture changes.
        eyes = List.of();
        eyeKeys = Set.of();
        eyeTexture = null;

        ResourceManager resources = mc().getResourceManager();
        NativeImage mask = read(resources, EYE_MASK);
        if (mask == null) return;

        // The mask is closed once the cubes are found and the eye texture is baked.
        try (mask) {
            GeoModel geo = parse(resources, modelId);
            if (geo == null) return;

            List<Eye> found = new ArrayList<>();
            for (GeoModel.GeoBone bone : geo.bones()) {
                // Every bone named armorHead is collected from the empty path. Its own cubes
                // therefore get keys like "#0".
                if ("armorHead".equals(bone.name())) collect(geo, bone, "", mask, found);
            }
            eyes = List.copyOf(found);
            Set<String> keys = new HashSet<>();
            // The key is "path#index", relative to armorHead. It must be built exactly as in
            // visitEyes, or no cube matches.
            for (Eye e : found) keys.add(e.path() + "#" + e.index());
            eyeKeys = Set.copyOf(keys);
            eyeTexture = bake(resources, texture, mask);
        }

        if (eyes.isEmpty()) {
            Blightcaller.LOGGER.warn("Blightcaller: no cube of {} touches the eye mask {}; "
                    + "the Hexbinder eye does not glow up", modelId, EYE_MASK);
        }
    }

    /** Walks the bones from {@code armorHead} down, recording every cube that touches the mask. */
    private static void collect(GeoModel geo, GeoModel.GeoBone bone, String path,
                                NativeImage mask, List<Eye> out) {
        // Unrotated cubes are indexed within the bone; each rotated cube gets its own "cube_N" path with index 0.
        int plain = 0, rotated = 0;
        for (GeoModel.GeoCube cube : bone.cubes()) {
            boolean hit = touches(cube, mask);
            // Plain and rotated cubes are counted separately. Only cubes without rotation share
            // the bone's path, while each rotated one sits at "cube_N" with index 0.
            if (cube.rotation() == null) {
                if (hit) out.add(new Eye(path, plain));
                plain++;
            } else {
                if (hit) out.add(new Eye(path + "/cube_" + rotated, 0));
                rotated++;
            }
        }
        // Children are found by scanning all bones for a matching parent. The child's name is
        // appended to the path with "/".
        for (GeoModel.GeoBone child : geo.bones()) {
            if (bone.name().equals(child.parent())) collect(geo, child, path + "/" + child.name(), mask, out);
        }
    }

    /**
     * Whether the mask has any opaque texel in the cube's UV area. Coarse on purpose: a cube that touches it glows
     * whole.
     */
    private static boolean touches(GeoModel.GeoCube cube, NativeImage mask) {
        int u = Math.round(cube.uv()[0]), v = Math.round(cube.uv()[1]);
        // Sizes are floored and the uv is rounded, so a fractional cube size tests a slightly
        // smaller area.
        int x = (int) Math.floor(cube.size()[0]), y = (int) Math.floor(cube.size()[1]), z = (int) Math.floor(cube.size()[2]);
        // Box UV layout: the top and bottom faces, then the row of the four side faces.
        return any(mask, u + z, v, 2 * x, z)
                || any(mask, u, v + z, 2 * z + 2 * x, y);
    }

    private static boolean any(NativeImage mask, int u, int v, int w, int h) {
        // Both loops are clamped to the mask, so areas that lie partly or wholly outside it, or
        // have zero width, test only the texels that are really there.
        for (int j = Math.max(0, v); j < Math.min(mask.getHeight(), v + h); j++) {
            for (int i = Math.max(0, u); i < Math.min(mask.getWidth(), u + w); i++) {
                // The top byte is the alpha. Any non-zero alpha counts as eye.
                if ((mask.getPixelRGBA(i, j) >>> 24) != 0) return true;
            }
        }
        return false;
    }

    /**
     * The mask and the texture share one layout: the eye texture is the base texture cut to the mask, its colour
     * scaled by the mask's alpha.
     */
    private static ResourceLocation bake(ResourceManager resources, ResourceLocation texture, NativeImage mask) {
        NativeImage base = read(resources, texture);
        if (base == null) return null;
        try (base) {
            // The mask's texel coordinates index the base texture directly, so a size mismatch
            // yields no eye texture at all.
            if (base.getWidth() != mask.getWidth() || base.getHeight() != mask.getHeight()) {
                Blightcaller.LOGGER.warn("Blightcaller: eye mask {} does not match the size of {}",
                        EYE_MASK, texture);
                return null;
            }
            NativeImage out = new NativeImage(base.getWidth(), base.getHeight(), true);
            for (int j = 0; j < base.getHeight(); j++) {
                for (int i = 0; i < base.getWidth(); i++) {
                    int a = mask.getPixelRGBA(i, j) >>> 24;
                    if (a == 0) {
                        // Transparent black adds nothing under additive blending.
                        out.setPixelRGBA(i, j, 0);
                        continue;
                    }
                    int c = base.getPixelRGBA(i, j);
                    // NativeImage packs pixels with red in the low byte and alpha in the top byte,
                    // so r, g and b are read here and written back in the same places. Each
                    // channel is scaled by the mask alpha with integer division: a red of 200
                    // under a mask alpha of 128 becomes 200 * 128 / 255 = 100.
                    int r = (c & 0xFF) * a / 255;
                    int g = (c >> 8 & 0xFF) * a / 255;
                    int b = (c >> 16 & 0xFF) * a / 255;
                    // Alpha is forced to opaque. Under additive blending a darker colour adds
                    // less, so the mask's alpha fades the eye through colour alone.
                    out.setPixelRGBA(i, j, 0xFF000000 | b << 16 | g << 8 | r);
                }
            }
            // One texture per base texture.
            ResourceLocation id = Blightcaller.id("armor_eye/" + texture.getNamespace()
                    + "/" + texture.getPath());
            mc().getTextureManager().register(id, new DynamicTexture(out));
            return id;
        }
    }

    private static GeoModel parse(ResourceManager resources, ResourceLocation modelId) {
        Optional<Resource> res = resources.getResource(modelId);
        if (res.isEmpty()) return null;
        try (Reader reader = new InputStreamReader(res.get().open(), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            return GeoParser.parse(json, modelId.toString());
        } catch (Exception e) {
            // Without the model the eye stays dark.
            Blightcaller.LOGGER.warn("Blightcaller: could not read {} for the Hexbinder eye", modelId, e);
            return null;
        }
    }

    private static NativeImage read(ResourceManager resources, ResourceLocation id) {
        Optional<Resource> res = resources.getResource(id);
        if (res.isEmpty()) return null;
        try (InputStream in = res.get().open()) {
            // The caller owns the returned image and must close it.
            return NativeImage.read(in);
        } catch (Exception e) {
            Blightcaller.LOGGER.warn("Blightcaller: could not read {}", id, e);
            return null;
        }
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }
}
