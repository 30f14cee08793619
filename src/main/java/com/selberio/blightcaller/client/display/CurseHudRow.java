/*
 * Draws the curses of the HUD Health Bars target as a row of icon cells next to its box, either
 * above its title, below its text, or outside the box above or below. Nothing is drawn unless the
 * health-bar view yields a box whose entity has a curse view with at least one shown curse.
 * Frames, tiles and seconds texts go in three passes, and each batch is ended before the next so
 * later layers sit on top. The final rectangle and direction are stored in last.
 */
package com.selberio.blightcaller.client.display;

import com.selberio.blightcaller.client.fx.FxRenderTypes;
import com.selberio.blightcaller.config.BlightcallerClientConfig;
import com.selberio.blightcaller.curse.CurseView;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * The curses of the HUD Health Bars target, drawn as a row of icons on the HUD
 * next to its box.
 */
final class CurseHudRow {

	/** Icon size in gui units. */
	static final int ICON = 12;
	/** Width and height of one icon cell. */
	static final int CELL = 15;

	/**
	 * Spacings in gui units: ITEM_GAP between cells, PAD from the box's side edge, NAME_GAP
	 * between the row and the title or the box edge.
	 */
	static final int ITEM_GAP = 2;
	static final int PAD = 2;
	static final int MARGIN = 1;
	static final int NAME_GAP = 2;

	/** Where the row ended up: x, y, width, height and direction. */
	@Nullable
	static int[] last;

	private CurseHudRow() {
	}

	static void render(GuiGraphics graphics, float partialTick, @Nullable HealthBarsView healthBars) {
		// Cleared first, so every early return leaves last null, meaning no row this frame.
		last = null;
		BlightcallerClientConfig.HudRow mode = BlightcallerClientConfig.curseHudRow();
		Minecraft mc = Minecraft.getInstance();
		if (healthBars == null || mode == BlightcallerClientConfig.HudRow.OFF
				|| mc.level == null || mc.player == null || mc.options.hideGui) return;
		HealthBarsView.Box box = healthBars.box(graphics.guiWidth(), graphics.guiHeight(), partialTick);
		if (box == null) return;
		CurseView view = CurseLines.view(box.entity());
		if (view == null) return;

		long tick = mc.level.getGameTime();
		float now = tick + partialTick;
		List<CurseLines.Shown> shown = CurseLines.shown(view, mc.player.getUUID(), tick);
		if (shown.isEmpty()) return;

		Font font = mc.font;

		// For example, 3 curses give 3 * 15 + 2 * 2 = 49 units wide.
		int width = shown.size() * CELL + (shown.size() - 1) * ITEM_GAP;
		int height = CELL;
		// AUTO puts the row below the text when anchorY is negative, otherwise above the title.
		BlightcallerClientConfig.HudRow place = mode != BlightcallerClientConfig.HudRow.AUTO
				? mode
				: box.anchorY() < 0 ? BlightcallerClientConfig.HudRow.TEXT : BlightcallerClientConfig.HudRow.NAME;
		// No room for the requested lane: take what the screen still has.
		if (place == BlightcallerClientConfig.HudRow.NAME && box.titleTop() - NAME_GAP - height < 2) {
			// For example, titleTop 12 gives 12 - 2 - 15 = -5, under the 2-unit margin, so the row
			// moves below the text.
			place = BlightcallerClientConfig.HudRow.TEXT;
		} else if (place == BlightcallerClientConfig.HudRow.TEXT
				&& box.textBottom() + 1 + height > graphics.guiHeight() - 2) {
			place = BlightcallerClientConfig.HudRow.NAME;
		}
		boolean below = place == BlightcallerClientConfig.HudRow.TEXT
				|| place == BlightcallerClientConfig.HudRow.BELOW;
		int x;
		int y;
		if (place == BlightcallerClientConfig.HudRow.NAME || place == BlightcallerClientConfig.HudRow.TEXT) {
			// With a right anchor, the row's right edge lines up with the text's right end;
			// otherwise it starts at the text's left.
			x = box.anchorX() > 0 ? box.textX1() - width : box.textX();
			y = place == BlightcallerClientConfig.HudRow.NAME
					? box.titleTop() - NAME_GAP - height
					: box.textBottom() + 1;
		} else {
			// Outside the box, at the side the anchor asks for, centered otherwise.
			y = below ? box.y1() + 1 + NAME_GAP : box.y0() - 1 - NAME_GAP - height;
			x = box.anchorX() < 0
					? box.x0() + PAD
					: box.anchorX() > 0 ? box.x1() - PAD - width : (box.x0() + box.x1() - width) / 2;
		}
		// Keeps the row 2 units inside the screen; the max keeps the upper bound at least 2, so a
		// row wider than the screen is pinned to the left.
		x = Mth.clamp(x, 2, Math.max(2, graphics.guiWidth() - 2 - width));
		y = Mth.clamp(y, 2, Math.max(2, graphics.guiHeight() - 2 - height));
		// Direction is 1 when the row sits below, -1 when above.
		last = new int[]{x, y, width, height, below ? 1 : -1};

		graphics.pose().pushPose();
		// The large z offset places the row in front of HUD drawing done at lower depths.
		graphics.pose().translate(0.0f, 0.0f, 3100.0f);
		Matrix4f m = graphics.pose().last().pose();

		VertexConsumer flat = graphics.bufferSource().getBuffer(FxRenderTypes.FLAT);
		// Each cell's x is recorded so the tile and seconds passes reuse the frame positions.
		int[] at = new int[shown.size()];
		int cx = x;
		for (int i = 0; i < shown.size(); i++) {
			at[i] = cx;
			CursePainter.frame(flat, m, shown.get(i),
					cx + CELL * 0.5f, y + CELL * 0.5f, ICON, now, 1.0f);
			cx += CELL + ITEM_GAP;
		}
		graphics.bufferSource().endBatch(FxRenderTypes.FLAT);
		VertexConsumer icons = graphics.bufferSource().getBuffer(FxRenderTypes.ICON);
		for (int i = 0; i < shown.size(); i++) {
			CursePainter.tile(icons, m, shown.get(i),
					at[i] + CELL * 0.5f, y + CELL * 0.5f, ICON, now, 1.0f);
		}
		graphics.bufferSource().endBatch(FxRenderTypes.ICON);

		// Text scale rounded to whole screen pixels.
		double scale = mc.getWindow().getGuiScale();
		// Picks a whole number of screen pixels (at least 1) and converts it back to gui units; at
		// gui scale 2, 12 * 2 * 0.36 / 7 ≈ 1.23 rounds to 1, giving 0.5.
		float unit = (float) (Math.max(1L, Math.round(ICON * scale * 0.36f / 7.0)) / scale);
		for (int i = 0; i < shown.size(); i++) {
			CursePainter.drawSeconds(font, graphics.bufferSource(), m, shown.get(i), at[i] + CELL * 0.5f, y + CELL * 0.5f,
					ICON, now, 1.0f, unit);
		}
		// Flushes the queued seconds text while the pushed pose is still in effect.
		graphics.flush();
		graphics.pose().popPose();
	}
}
