package com.selberio.blightcaller.client.display;

import com.selberio.blightcaller.client.fx.FxRenderTypes;
import com.selberio.blightcaller.config.BlightcallerClientConfig;
import com.selberio.blightcaller.curse.CurseView;
import com.selberio.blightcaller.mixin.client.EntityRendererInvoker;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * The row of curse icons above an entity's name tag in the world.
 */
final class CurseIcons {

	/** Icon size next to a HUD Health Bars bar. */
	static final float HB_ICON = 12.0f;
	/** Icon size without a bar. */
	static final float OWN_ICON = 10.0f;
	/** Gap between rings, as a fraction of the icon size. */
	static final float GAP_FACTOR = 0.45f;
	/** Gap between tiles, as a fraction of the icon size. */
	static final float TILE_GAP_FACTOR = 0.30f;

	/**
	 * One name-tag sighting: the frame it was in, whether the name tag itself is drawn, and the
	 * health bar's placement if there is one.
	 */
	record Seen(long frame, boolean name, @Nullable HealthBarsView.LevelBar bar) {
		@Nullable
		public HealthBarsView.LevelBar bar() {
			return bar;
		}
	}

	/** id → what the name-tag pass saw of it, and in which frame. */
	private static final Map<Integer, Seen> SEEN = new HashMap<>();

	/** id → the icons shown on it in the last pass, kept for implosions. */
	private static Map<Integer, List<CurseLines.Shown>> lastShownBy = new HashMap<>();

	/** id → implosion in progress, with the icons frozen at its start. */
	private static final Map<Integer, Implosion> IMPLODING = new HashMap<>();

	/**
	 * An implosion lasts five ticks.
	 */
	private static final int IMPLODE_TICKS = 5;

	private record Implosion(long start, List<CurseLines.Shown> shown) {
	}

	/**
	 * Rows placed in the last pass.
	 */
	static int lastShown;
	/** Seconds texts drawn over the icons in the last pass. */
	static int lastSeconds;

	private CurseIcons() {
	}

	static void implode(int entityId, long tick) {
		List<CurseLines.Shown> shown = lastShownBy.get(entityId);
		// Only rows that were actually shown can implode. A new start replaces a running one, and
		// at most 128 run at once.
		if (shown != null && !shown.isEmpty() && IMPLODING.size() < 128) {
			IMPLODING.put(entityId, new Implosion(tick, shown));
		}
	}

	static void onNameTag(RenderNameTagEvent event, long frame, @Nullable HealthBarsView healthBars) {
		if (!(event.getEntity() instanceof LivingEntity living)) return;
		// Only entities with curses, or with an implosion running, get a sighting.
		if (CurseLines.view(living) == null && !IMPLODING.containsKey(living.getId())) return;
		var entityRenderer = event.getEntityRenderer();
		// Whether the name tag itself is drawn above the entity.
		boolean name = event.canRender().isTrue()
				|| event.canRender().isDefault()
				&& entityRenderer instanceof EntityRendererInvoker invoker && invoker.blightcaller$shouldShowName(living);
		HealthBarsView.LevelBar bar = healthBars == null ? null
				: healthBars.levelBar(living, entityRenderer, event.getPartialTick());
		SEEN.put(living.getId(), new Seen(frame, name, bar));
	}

	static void render(PoseStack.Pose base, Vec3 cam,
			MultiBufferSource.BufferSource buffers, float partialTick, long frame,
			@Nullable LivingEntity picked) {
		lastShown = 0;
		lastSeconds = 0;
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		BlightcallerClientConfig.IconMode mode = BlightcallerClientConfig.curseIcons();
		if (level == null || mc.player == null || mode == BlightcallerClientConfig.IconMode.OFF
				|| !Minecraft.renderNames()) {
			// Sightings are dropped while nothing is drawn, so none from hidden frames linger.
			SEEN.clear();
			return;
		}
		// Drop stale sightings once the map grows.
		if (SEEN.size() > 256) {
			// Below 256 entries, old ones are left in place; the frame check below skips them.
			SEEN.values().removeIf(s -> s.frame() != frame);
		}
		double range = BlightcallerClientConfig.curseIconRange();
		UUID me = mc.player.getUUID();
		long tick = level.getGameTime();
		float now = tick + partialTick;

		List<Placed> placed = new ArrayList<>();
		Map<Integer, List<CurseLines.Shown>> shownBy = new HashMap<>();
		// Finished implosions are dropped, as are those starting in the future, which happens when
		// game time jumps back.
		IMPLODING.values().removeIf(i -> tick - i.start() + partialTick >= IMPLODE_TICKS || tick < i.start());
		for (Map.Entry<Integer, Seen> e : SEEN.entrySet()) {
			Implosion implosion = IMPLODING.get(e.getKey());
			// Only entities seen in this frame count. Dead entities stay only while they implode.
			if (e.getValue().frame() != frame
					|| !(level.getEntity(e.getKey()) instanceof LivingEntity living)
					|| !living.isAlive() && implosion == null) continue;
			if (implosion != null) {
				// Implosion progress from 0 to 1.
				float k = Mth.clamp((tick - implosion.start() + partialTick) / IMPLODE_TICKS, 0.0f, 1.0f);
				placed.add(place(base, cam, partialTick, living, e.getValue(), implosion.shown(), k));
				continue;
			}
			CurseView view = CurseLines.view(living);
			if (view == null || living.position().distanceToSqr(cam) > range * range) continue;
			boolean show = living == picked
					|| mode == BlightcallerClientConfig.IconMode.OWN_TARGETS && CurseLines.hasOwn(view, me);
			// With Jade showing every curse, the crosshair target is left to its tooltip.
			if (!show || CurseDisplay.jadeShowsAllCurses() && mc.crosshairPickEntity == living) continue;
			List<CurseLines.Shown> shown = CurseLines.shown(view, me, tick);
			if (shown.isEmpty()) continue;
			placed.add(place(base, cam, partialTick, living, e.getValue(), shown, 0.0f));
			shownBy.put(living.getId(), shown);
		}
		// Replaced whole, so implode() only finds rows shown in this pass.
		lastShownBy = shownBy;
		lastShown = placed.size();
		if (placed.isEmpty()) return;

		boolean simple = BlightcallerClientConfig.curseIconStyle() == BlightcallerClientConfig.IconStyle.SIMPLE;
		if (!simple) {
			// One batch per layer for all placed rows.
			VertexConsumer frames = buffers.getBuffer(FxRenderTypes.FLAT);
			for (Placed p : placed) p.each((s, x, y, size) -> CursePainter.frame(frames, p.matrix(), s, x, y, size, now, p.opacity()));
			buffers.endBatch(FxRenderTypes.FLAT);
			VertexConsumer tiles = buffers.getBuffer(FxRenderTypes.ICON);
			for (Placed p : placed) p.each((s, x, y, size) -> CursePainter.tile(tiles, p.matrix(), s, x, y, size, now, p.opacity()));
			buffers.endBatch(FxRenderTypes.ICON);
			// Seconds only on fully opaque rows.
			if (BlightcallerClientConfig.curseIconSeconds()) {
				Font font = mc.font;
				for (Placed p : placed) p.each((s, x, y, size) -> {
					if (p.opacity() >= 1.0f && CursePainter.seconds(font, buffers, p.matrix(), s, x, y, size, now, 1.0f, p.pixelsPerUnit())) {
						lastSeconds++;
					}
				});
				buffers.endBatch();
			}
			return;
		}
		// Simple style: rings, then edges, then icons, each flushed before the next layer goes
		// over it.
		VertexConsumer flat = buffers.getBuffer(FxRenderTypes.FLAT);
		for (Placed p : placed) p.each((s, x, y, size) -> CursePainter.rings(flat, p.matrix(), s, x, y, size, now, p.opacity()));
		buffers.endBatch(FxRenderTypes.FLAT);
		VertexConsumer edges = buffers.getBuffer(FxRenderTypes.ICON);
		for (Placed p : placed) p.each((s, x, y, size) -> CursePainter.edge(edges, p.matrix(), s, x, y, size, now, p.opacity(), simple));
		buffers.endBatch(FxRenderTypes.ICON);
		VertexConsumer icons = buffers.getBuffer(FxRenderTypes.ICON);
		for (Placed p : placed) p.each((s, x, y, size) -> CursePainter.icon(icons, p.matrix(), s, x, y, size, now, p.opacity(), simple));
		buffers.endBatch(FxRenderTypes.ICON);
	}

	private record Placed(Matrix4f matrix, List<CurseLines.Shown> shown, float x0, float cy, float size, float step,
			float pixelsPerUnit, float opacity) {
		void each(Cell cell) {
			float x = x0;
			for (CurseLines.Shown s : shown) {
				cell.at(s, x, cy, size);
				x += step;
			}
		}
	}

	private interface Cell {
		void at(CurseLines.Shown s, float x, float y, float size);
	}

	private static Placed place(PoseStack.Pose base, Vec3 cam, float partialTick, LivingEntity living, Seen seen,
			List<CurseLines.Shown> shown, float implode) {
		Minecraft mc = Minecraft.getInstance();
		EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
		EntityRenderer<? super LivingEntity> renderer = dispatcher.getRenderer(living);
		Vec3 offset = renderer.getRenderOffset(living, partialTick);
		Vec3 attachment = living.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0, living.getViewYRot(partialTick));
		if (attachment == null) attachment = new Vec3(0.0, living.getBbHeight(), 0.0);
		// Half a block above the name-tag attachment.
		Vec3 at = lerp(living, partialTick).subtract(cam).add(offset).add(attachment).add(0.0, 0.5, 0.0);
		if (implode > 0.0f) {
			// Imploding rows are pulled toward the middle of the body.
			Vec3 middle = lerp(living, partialTick).subtract(cam).add(offset).add(0.0, living.getBbHeight() * 0.55, 0.0);
			// Squared progress: the pull starts slowly and speeds up.
			at = at.lerp(middle, implode * implode);
		}

		// Fresh stack from the level pose, billboarded to the camera.
		PoseStack pose = new PoseStack();
		// Copies the level pose, so the caller's pose is never changed.
		pose.last().pose().set(base.pose());
		pose.last().normal().set(base.normal());
		pose.translate(at.x, at.y, at.z);
		pose.mulPose(dispatcher.cameraOrientation());

		int n = shown.size();
		HealthBarsView.LevelBar bar = seen.bar();
		float unit;
		float size;
		float bottom;
		float maxWidth;
		if (bar != null) {
			// Match the bar's scale, sit above it, and stay no wider than it.
			unit = bar.unit();
			size = HB_ICON * BlightcallerClientConfig.curseIconScale();
			// After the flipped y scale, smaller is higher. With a name tag the row stays at or
			// above 0 and 4 units above the bar.
			bottom = (seen.name() ? Math.min(bar.top(), 0.0f) : bar.top()) - 4.0f;
			maxWidth = bar.width();
		} else {
			// Name tag scale, growing by up to 80 % between 6 and 20 blocks away.
			double distance = Math.sqrt(living.position().distanceToSqr(cam));
			// Distance 13: (13 - 6) / 14 = 0.5, so unit = 0.025 * 1.4 = 0.035.
			unit = 0.025f * (1.0f + 0.8f * (float) Mth.clamp((distance - 6.0) / 14.0, 0.0, 1.0));
			size = OWN_ICON * BlightcallerClientConfig.curseIconScale();
			float nameTop = "deadmau5".equals(living.getDisplayName().getString()) ? -10.0f : 0.0f;
			// Above the name tag when it is shown, otherwise just above the attachment point.
			bottom = seen.name() ? (nameTop - 3.0f) * 0.025f / unit : 0.22500001f / unit;
			maxWidth = Float.MAX_VALUE;
		}
		boolean simple = BlightcallerClientConfig.curseIconStyle() == BlightcallerClientConfig.IconStyle.SIMPLE;
		float gap = size * (simple ? GAP_FACTOR : TILE_GAP_FACTOR);
		float cell = simple ? CursePainter.ringCell(size) : CursePainter.tileCell(size);
		// Width spans the outer edges of the cells.
		float width = n * cell + (n - 1) * gap;
		if (width > maxWidth) {
			// Icon, gap and cell shrink by the same factor, so the row exactly fills the bar
			// width.
			float shrink = maxWidth / width;
			size *= shrink;
			gap *= shrink;
			cell *= shrink;
			width = maxWidth;
		}
		// At full implosion the row is at 20 % of its scale.
		if (implode > 0.0f) unit *= 1.0f - 0.8f * implode;
		pose.scale(unit, -unit, unit);

		// Approximate screen pixels per unit of this matrix, for the seconds text.
		double distance = Math.max(0.05, at.length());
		// Field of view in degrees from the options.
		double fov = Math.toRadians(mc.options.fov().get());
		// Window height 1080, distance 10, fov 70: 1080 / (20 * tan 35°) ≈ 77 px per block; at
		// unit 0.025 that is ≈ 1.9 px.
		float pixelsPerUnit = (float) (unit * mc.getWindow().getHeight() / (2.0 * distance * Math.tan(fov * 0.5)));

		// x0 is the centre of the first cell. Opacity falls to 0.4 at the end of an implosion.
		return new Placed(new Matrix4f(pose.last().pose()), shown, -width * 0.5f + cell * 0.5f, bottom - cell * 0.5f,
				size, cell + gap, pixelsPerUnit, implode > 0.0f ? 1.0f - 0.6f * implode * implode : 1.0f);
	}

	/** Position interpolated for the partial tick. */
	private static Vec3 lerp(Entity e, float partialTick) {
		// e.xo etc. hold the previous tick's position.
		return new Vec3(Mth.lerp(partialTick, e.xo, e.getX()), Mth.lerp(partialTick, e.yo, e.getY()), Mth.lerp(partialTick, e.zo, e.getZ()));
	}
}
