package com.selberio.blightcaller.client.display;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/** The overhead sigil's drawing primitives — the ring, the tiles and the edge cells. */
final class CursePainter {
    /** Ring colours: own lines, other casters' lines, and the track behind them. */
    static final int OWN_RING = 0xFFC77DFF;
    static final int FOREIGN_RING = 0xFFA0A0A0;
    static final int TRACK = 0x99180A24;

    /** Alpha and brightness of lines from other casters. */
    static final float FOREIGN_ALPHA = 0.9f;
    static final float FOREIGN_BRIGHT = 0.65f;

    /** Below this many ticks left, a line blinks. */
    static final float BLINK_TICKS = 40f;

    /** The dark edge drawn around cells, so icons with light borders still read. */
    static final float EDGE_ALPHA = 0.85f;
    static final float EDGE_R = 0.05f;
    static final float EDGE_G = 0.02f;
    static final float EDGE_B = 0.09f;

    /** Depth nudge of the icon quads toward the camera. */
    static final float ICON_Z = 0.03f;
    /** Thickness of each frame border, as a share of the cell size. */
    static final float FRAME = 0.065f;
    /** Brightness of the spent part of a tile when the curse has no faded art. */
    static final float FALLBACK_FADED = 0.4f;

    /**
     * The seconds readout: its height as a share of the cell, the smallest on-screen pixel
     * scale it is still drawn at, and its colours.
     */
    static final float SECONDS_HEIGHT = 0.36f;
    static final float SECONDS_MIN_PIXEL = 0.9f;
    static final int SECONDS_OWN = 0x00FFFFFF;
    static final int SECONDS_FOREIGN = 0x00B8B8B8;
    static final int SECONDS_OUTLINE = 0x000D0517;

    /**
     * The ring's inner edge in icon-lengths: a half-icon square corner-down inscribes at
     * √2·r/2 — bare square corners would scrape the ring — plus a sliver of air.
     */
    static final float RING_INNER = 0.5f * Mth.SQRT_OF_TWO + 0.05f;

    /** Quads per full turn of the ring. */
    private static final int SEGMENTS = 32;

    private CursePainter() {
    }

    /** A line's alpha at {@code now}: foreign dim, own full, blinking once little time is left. */
    static float alpha(CurseLines.Shown shown, float now) {
        float left = shown.end() - now;
        float a = shown.own() ? 1f : FOREIGN_ALPHA;
        if (left < BLINK_TICKS) {
            // The cosine has an 8-tick period, so the factor swings between 0.25 and 1. An own
            // line blinks between 0.25 and 1 alpha, a foreign one between 0.225 and 0.9.
            float blink = 0.5f + 0.5f * Mth.cos(now * Mth.TWO_PI / 8);
            a *= 0.25f + 0.75f * blink;
        }
        return a;
    }

    /** World size of a ring cell, ring included. */
    static float ringCell(float size) {
        // For size 16: inner is 16 · 0.757 ≈ 12.11 and width is 2.56, so the cell is 2 · 14.67 ≈
        // 29.3.
        return 2f * (size * RING_INNER + ringWidth(size));
    }

    private static float ringWidth(float size) {
        // The width is floored at one unit so small icons still get a visible ring.
        return Math.max(1f, size * 0.16f);
    }

    static float tileCell(float size) {
        return size * 1.26f;
    }

    /**
     * The ring around an icon: the full track, then a progress arc that drains with the curse.
     * {@code opacity} is the caller's fade.
     */
    static void rings(VertexConsumer flat, Matrix4f m, CurseLines.Shown shown, float cx, float cy, float size,
                      float now, float opacity) {
        float inner = size * RING_INNER;
        float outer = inner + ringWidth(size);
        // The full track goes first so the progress arc is laid over it. A fraction of 0 draws no
        // arc.
        ring(flat, m, cx, cy, inner, outer, 0f, 1f,
                scaleAlpha(TRACK, opacity * (shown.own() ? 1f : 0.7f)));
        ring(flat, m, cx, cy, inner, outer, 0f, shown.fraction(now),
                scaleAlpha(shown.own() ? OWN_RING : FOREIGN_RING, opacity * (shown.own() ? 1f : 0.75f)));
    }

    /**
     * The curse's icon centred on {@code cx, cy}, faded by {@link #alpha}. {@code simple} takes
     * the {@code mini/} art when the curse has one.
     */
    static void icon(VertexConsumer icon, Matrix4f m, CurseLines.Shown shown, float cx, float cy, float size,
                     float now, float opacity, boolean simple) {
        TextureAtlasSprite sprite = CurseSprites.get(shown.curse(), simple);
        float h = size * 0.5f;
        float bright = shown.own() ? 1f : FOREIGN_BRIGHT;
        quad(icon, m, cx - h, cy - h, cx + h, cy + h,
                sprite.getU0(), sprite.getV0(), sprite.getU1(), sprite.getV1(),
                FastColor.ARGB32.colorFromFloat(alpha(shown, now) * opacity, bright, bright, bright),
                ICON_Z);
    }

    /**
     * The icon's square frame: an inner border in the ring colour and an outer dark border
     * so the cell stands out against any background.
     */
    static void frame(VertexConsumer flat, Matrix4f m, CurseLines.Shown shown, float cx, float cy, float size,
                      float now, float opacity) {
        float a = alpha(shown, now) * opacity;
        float h = size * 0.5f;
        float f = size * FRAME;
        int bright = scaleAlpha(shown.own() ? OWN_RING : FOREIGN_RING, a * (shown.own() ? 1f : 0.75f));
        int dark = FastColor.ARGB32.colorFromFloat(a * EDGE_ALPHA, EDGE_R, EDGE_G, EDGE_B);
        // The inner border spans h to h+f and the dark one spans h+f to h+2f, so the two bands
        // touch without overlapping.
        border(flat, m, cx, cy, h, h + f, bright);
        border(flat, m, cx, cy, h + f, h + 2f * f, dark);
    }

    private static void border(VertexConsumer vc, Matrix4f m, float cx, float cy,
                               float in, float out, int argb) {
        // Top and bottom span the full outer width, while left and right only cover the inner
        // height. This way the corners are drawn once and their alpha is not doubled.
        rect(vc, m, cx - out, cy - out, cx + out, cy - in, argb); // top
        rect(vc, m, cx - out, cy + in, cx + out, cy + out, argb); // bottom
        rect(vc, m, cx - out, cy - in, cx - in, cy + in, argb);   // left
        rect(vc, m, cx + in, cy - in, cx + out, cy + in, argb);   // right
    }

    private static void rect(VertexConsumer vc, Matrix4f m, float x0, float y0, float x1, float y1,
                             int argb) {
        // No UV is set here, so this feeds only the flat, untextured consumer.
        vc.addVertex(m, x0, y0, 0f).setColor(argb).setLight(LightTexture.FULL_BRIGHT);
        vc.addVertex(m, x0, y1, 0f).setColor(argb).setLight(LightTexture.FULL_BRIGHT);
        vc.addVertex(m, x1, y1, 0f).setColor(argb).setLight(LightTexture.FULL_BRIGHT);
        vc.addVertex(m, x1, y0, 0f).setColor(argb).setLight(LightTexture.FULL_BRIGHT);
    }

    /**
     * The icon as a draining tile: the spent part from the top down is drawn with the
     * {@code faded/} art, or darkened when the curse has none; the rest is the normal icon.
     */
    static void tile(VertexConsumer icon, Matrix4f m, CurseLines.Shown shown, float cx, float cy,
                     float size, float now, float opacity) {
        TextureAtlasSprite sprite = CurseSprites.get(shown.curse(), false);
        @Nullable TextureAtlasSprite grey = CurseSprites.faded(shown.curse());
        float h = size * 0.5f;
        float a = alpha(shown, now) * opacity;
        float bright = shown.own() ? 1f : FOREIGN_BRIGHT;
        // The cut is the spent share and the split is its y edge. For example, size 16 and
        // fraction 0.25 give cut 0.75 and split = cy − 8 + 12 = cy + 4. V is lerped by the same
        // cut so the art is cropped, not squashed.
        float cut = 1f - shown.fraction(now);
        float split = cy - h + size * cut;
        // Zero-height quads are skipped: none for the spent part when full, none for the rest when
        // spent.
        if (cut > 0f) {
            if (grey != null) {
                quad(icon, m, cx - h, cy - h, cx + h, split,
                        grey.getU0(), grey.getV0(), grey.getU1(), Mth.lerp(cut, grey.getV0(), grey.getV1()),
                        FastColor.ARGB32.colorFromFloat(a, bright, bright, bright), ICON_Z);
            } else {
                // No faded art: the spent part is the normal icon, darkened.
                float dim = bright * FALLBACK_FADED;
                quad(icon, m, cx - h, cy - h, cx + h, split,
                        sprite.getU0(), sprite.getV0(), sprite.getU1(), Mth.lerp(cut, sprite.getV0(), sprite.getV1()),
                        FastColor.ARGB32.colorFromFloat(a, dim, dim, dim), ICON_Z);
            }
        }
        if (cut < 1f) {
            quad(icon, m, cx - h, split, cx + h, cy + h,
                    sprite.getU0(), Mth.lerp(cut, sprite.getV0(), sprite.getV1()), sprite.getU1(), sprite.getV1(),
                    FastColor.ARGB32.colorFromFloat(a, bright, bright, bright), ICON_Z);
        }
    }

    /**
     * The seconds left, drawn in the cell's bottom-right corner. Skipped when the text would be
     * too small on screen for {@code pixelsPerUnit}. Returns whether it drew.
     */
    static boolean seconds(Font font, MultiBufferSource buffers, Matrix4f m, CurseLines.Shown shown,
                           float cx, float cy, float size, float now, float opacity,
                           float pixelsPerUnit) {
        // The text is 7 font units tall, scaled to 36% of the cell. Size 16 gives a scale of 16 ·
        // 0.36 / 7 ≈ 0.82.
        float scale = size * SECONDS_HEIGHT / 7f;
        if (scale * pixelsPerUnit < SECONDS_MIN_PIXEL) {
            return false;
        }
        drawSeconds(font, buffers, m, shown, cx, cy, size, now, opacity, scale);
        return true;
    }

    /** The readout itself: whole seconds remaining, or minutes from 100 seconds on. */
    static void drawSeconds(Font font, MultiBufferSource buffers, Matrix4f m, CurseLines.Shown shown,
                            float cx, float cy, float size, float now, float opacity, float scale) {
        // There are 20 ticks per second, rounded up and never shown as 0 while visible. From 100 s
        // on it shows whole minutes, rounded up, so 150 s shows as 3m.
        int seconds = Math.max(1, Mth.ceil((shown.end() - now) / 20f));
        String text = seconds < 100 ? Integer.toString(seconds) : Mth.ceil(seconds / 60f) + "m";
        float h = size * 0.5f;
        // Alpha is kept at 8 or more because Font draws colours with near-zero alpha fully opaque.
        // Without this a fading readout would flash solid.
        int a = Mth.clamp(Math.round(alpha(shown, now) * opacity * 255f), 8, 255) << 24;
        // The text is right-aligned to the cell corner. The subtraction drops the one-pixel
        // advance after the last glyph. A z of 0.06 sits in front of the icon's 0.03.
        Matrix4f at = new Matrix4f(m).translate(cx + h - (font.width(text) - 1) * scale,
                cy + h - 7f * scale, 0.06f).scale(scale, scale, 1f);
        font.drawInBatch8xOutline(Component.literal(text).getVisualOrderText(),
                0f, 0f, a | (shown.own() ? SECONDS_OWN : SECONDS_FOREIGN),
                a | SECONDS_OUTLINE, at, buffers, LightTexture.FULL_BRIGHT);
    }

    /**
     * A dark outline behind the icon: the sprite drawn in the edge colour, offset by one texel
     * in each of the eight directions.
     */
    static void edge(VertexConsumer icon, Matrix4f m, CurseLines.Shown shown, float cx, float cy,
                     float size, float now, float opacity, boolean simple) {
        TextureAtlasSprite sprite = CurseSprites.get(shown.curse(), simple);
        float h = size * 0.5f;
        // t is one texel in world units. The max guards against a zero-width sprite.
        float t = size / Math.max(1, sprite.contents().width());
        int dark = FastColor.ARGB32.colorFromFloat(
                alpha(shown, now) * opacity * EDGE_ALPHA, EDGE_R, EDGE_G, EDGE_B);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                // Eight shifted copies are drawn and the centre is skipped. They sit at z 0,
                // behind the icon at ICON_Z.
                if (dx != 0 || dy != 0) {
                    quad(icon, m, cx - h + dx * t, cy - h + dy * t, cx + h + dx * t, cy + h + dy * t,
                            sprite.getU0(), sprite.getV0(), sprite.getU1(), sprite.getV1(), dark);
                }
            }
        }
    }

    /**
     * The arc from {@code from} to {@code to} (fractions of a full turn) as flat quads — the
     * geometry of the ring, no texture backing.
     */
    static void ring(VertexConsumer vc, Matrix4f m, float cx, float cy,
                            float inner, float outer, float from, float to, int argb) {
        // An empty or near-empty arc, or a fully transparent colour, emits no geometry.
        if (to - from <= 0.001f || FastColor.ARGB32.alpha(argb) == 0) {
            return;
        }
        // The piece count follows arc length: a full turn is 32, and a 0.1 turn is 4. It is never
        // below 1.
        int pieces = Math.max(1, Mth.ceil(SEGMENTS * (to - from)));
        for (int i = 0; i < pieces; i++) {
            float a0 = Mth.TWO_PI * (from + (to - from) * i / pieces);
            float a1 = Mth.TWO_PI * (from + (to - from) * (i + 1) / pieces);
            float s0 = Mth.sin(a0);
            // The negated cosine makes angle 0 start at cy − radius, and the arc then sweeps
            // toward +x.
            float c0 = -Mth.cos(a0);
            float s1 = Mth.sin(a1);
            float c1 = -Mth.cos(a1);
            vc.addVertex(m, cx + s0 * inner, cy + c0 * inner, 0f)
                    .setColor(argb).setLight(LightTexture.FULL_BRIGHT);
            vc.addVertex(m, cx + s0 * outer, cy + c0 * outer, 0f)
                    .setColor(argb).setLight(LightTexture.FULL_BRIGHT);
            vc.addVertex(m, cx + s1 * outer, cy + c1 * outer, 0f)
                    .setColor(argb).setLight(LightTexture.FULL_BRIGHT);
            vc.addVertex(m, cx + s1 * inner, cy + c1 * inner, 0f)
                    .setColor(argb).setLight(LightTexture.FULL_BRIGHT);
        }
    }

    private static void quad(VertexConsumer vc, Matrix4f m,
                             float x0, float y0, float x1, float y1,
                             float u0, float v0, float u1, float v1, int argb) {
        quad(vc, m, x0, y0, x1, y1, u0, v0, u1, v1, argb, 0f);
    }

    private static void quad(VertexConsumer vc, Matrix4f m,
                             float x0, float y0, float x1, float y1,
                             float u0, float v0, float u1, float v1, int argb, float z) {
        vc.addVertex(m, x0, y0, z).setColor(argb).setUv(u0, v0).setLight(LightTexture.FULL_BRIGHT);
        vc.addVertex(m, x0, y1, z).setColor(argb).setUv(u0, v1).setLight(LightTexture.FULL_BRIGHT);
        vc.addVertex(m, x1, y1, z).setColor(argb).setUv(u1, v1).setLight(LightTexture.FULL_BRIGHT);
        vc.addVertex(m, x1, y0, z).setColor(argb).setUv(u1, v0).setLight(LightTexture.FULL_BRIGHT);
    }

    static int scaleAlpha(int argb, float factor) {
        // Only the alpha byte is scaled and clamped to 0..255. RGB is kept.
        int a = Mth.clamp(Math.round(FastColor.ARGB32.alpha(argb) * factor), 0, 255);
        return a << 24 | (argb & 0x00FFFFFF);
    }
}
