/*
 * Hooks the client's curse display into the NeoForge buses and routes each render frame, client
 * tick and GUI pass to the icon, veil and HUD-row painters. Setup runs after client setup. It
 * records whether Jade and the health-bar compat are present and tells the config whether HUD
 * Health Bars is coupled. A frame counter bumped before every frame lets name-tag sightings be
 * matched to the level render of the same frame. A per-tick crosshair raycast keeps a weakly held
 * target for the icon rows, and each handler catches exceptions and passes them to a capped,
 * deduplicating logger.
 */
package com.selberio.blightcaller.client.display;

import com.selberio.blightcaller.Blightcaller;
import com.selberio.blightcaller.compat.healthbars.HealthBarsCompat;
import com.selberio.blightcaller.config.BlightcallerClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side dispatcher: registers the render handlers and notes whether
 * Jade and HUD Health Bars are loaded.
 */
public final class CurseDisplay {

	/** Exception sites already logged; capped so a flood of distinct failures can't grow it. */
	private static final Set<String> WARNED = new HashSet<>();

	/**
	 * Null until setup runs, and stays null when the healthbars mod is not loaded; it is handed
	 * as-is to the painters, which must accept null.
	 */
	@Nullable
	private static HealthBarsView healthBars;

	/** Whether Jade is loaded. */
	private static boolean jade;

	/** Render frame counter; lets name-tag sightings be matched to the current frame. */
	private static long frame;

	/** Crosshair pick from the last client tick. */
	private static WeakReference<LivingEntity> picked = new WeakReference<>(null);
	/**
	 * Client ticks left to keep the last pick after a miss; each hit resets it to 10, so a target
	 * survives up to 10 missed ticks before being dropped.
	 */
	private static int pickHold;

	private CurseDisplay() {
	}

	public static void register(IEventBus modBus) {
		// Setup is queued with enqueueWork so it runs on the main thread after mod setup instead
		// of inside the parallel event dispatch.
		modBus.addListener(FMLClientSetupEvent.class, event -> event.enqueueWork(CurseDisplay::setup));
		// Bumped before each frame, so sightings recorded in the name-tag pass carry the same
		// value that renderLevel later passes to the icon rows.
		NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Pre.class, event -> frame++);
		// Lowest priority, so every other listener has already decided whether the tag renders
		// before onNameTag reads that result.
		NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, RenderNameTagEvent.class, CurseDisplay::onNameTag);
		NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, CurseDisplay::onClientTick);
		NeoForge.EVENT_BUS.addListener(RenderGuiEvent.Post.class, CurseDisplay::onGui);
	}

	private static void setup() {
		jade = ModList.get().isLoaded("jade");
		if (ModList.get().isLoaded("healthbars")) {
			healthBars = HealthBarsCompat.create();
		}
		BlightcallerClientConfig.setHealthBarsCoupled(healthBars != null);
	}

	static boolean jade() {
		return jade;
	}

	/** Jade is loaded and configured to show every curse on its target. */
	static boolean jadeShowsAllCurses() {
		return jade && BlightcallerClientConfig.jadeShowsAllCurses();
	}

	/** Starts the implosion of the icons last shown over this entity. */
	public static void implode(int entityId, long tick) {
		CurseIcons.implode(entityId, tick);
	}

	public static HealthBarsView healthBars() {
		return healthBars;
	}

	private static void onNameTag(RenderNameTagEvent event) {
		try {
			CurseIcons.onNameTag(event, frame, healthBars);
		} catch (Exception e) {
			warn(e);
		}
	}

	/**
	 * The icons flag picks one painter per call: the icon rows, which also get the tick's
	 * crosshair pick, or the veil, the only one using the frustum.
	 */
	public static void renderLevel(PoseStack.Pose base, Vec3 cam, Frustum frustum,
			MultiBufferSource.BufferSource buffers, float partialTick, boolean icons) {
		try {
			if (icons) {
				CurseIcons.render(base, cam, buffers, partialTick, frame, picked.get());
			} else {
				CurseVeil.render(base, cam, frustum, buffers, partialTick);
			}
		} catch (Exception e) {
			warn(e);
		}
	}

	private static void onGui(RenderGuiEvent.Post event) {
		try {
			CurseHudRow.render(event.getGuiGraphics(), event.getPartialTick().getGameTimeDeltaPartialTick(false), healthBars);
		} catch (Exception e) {
			warn(e);
		}
	}

	private static void onClientTick(ClientTickEvent.Post event) {
		try {
			pick();
		} catch (Exception e) {
			warn(e);
		}
	}

	/** Raycasts from the camera for the living entity under the crosshair, holding it briefly after a miss. */
	private static void pick() {
		Minecraft mc = Minecraft.getInstance();
		Entity camera = mc.getCameraEntity();
		// With no level, no camera or icons turned off, the pick is cleared so no entity is
		// carried over.
		if (mc.level == null || camera == null || BlightcallerClientConfig.curseIcons() == BlightcallerClientConfig.IconMode.OFF) {
			picked = new WeakReference<>(null);
			return;
		}
		double range = BlightcallerClientConfig.curseIconRange();
		Vec3 eye = camera.getEyePosition(1.0f);
		Vec3 look = camera.getViewVector(1.0f);
		Vec3 end = eye.add(look.scale(range));
		// The block hit shortens the ray, so entities behind walls are not picked; with range 32
		// and a wall 5 blocks ahead, the entity search reaches only 5 blocks.
		HitResult block = mc.level.clip(new ClipContext(eye, end, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, camera));
		double reach = block.getType() == HitResult.Type.MISS ? range : block.getLocation().distanceTo(eye);
		Vec3 to = eye.add(look.scale(reach));
		// Candidates come from the ray's box grown by one block; the last argument is the squared
		// search distance.
		EntityHitResult hit = ProjectileUtil.getEntityHitResult(camera, eye, to, new AABB(eye, to).inflate(1.0),
				entity -> (entity instanceof LivingEntity || entity instanceof EnderDragonPart) && !entity.isSpectator()
						&& entity.isPickable() && entity != camera, reach * reach);
		LivingEntity found = null;
		if (hit != null) {
			Entity entity = hit.getEntity();
			// A dragon part resolves to its parent, so the dragon itself becomes the pick.
			if (entity instanceof EnderDragonPart part) entity = part.parentMob;
			found = entity instanceof LivingEntity living ? living : null;
		}
		if (found != null) {
			picked = new WeakReference<>(found);
			pickHold = 10;
		} else if (pickHold > 0) {
			pickHold--;
		} else {
			picked = new WeakReference<>(null);
		}
	}

	@Nullable
	static LivingEntity picked() {
		return picked.get();
	}

	private static void warn(Exception e) {
		StackTraceElement[] trace = e.getStackTrace();
		String key = e.getClass().getName() + (trace.length > 0 ? "@" + trace[0] : "");
		// The key is the exception class plus its top stack frame, so repeats from the same site
		// log once; after 20 distinct keys nothing more is logged.
		if (WARNED.size() >= 20 || !WARNED.add(key)) return;
		Blightcaller.LOGGER.error("Blightcaller: curse display failed (reported once)", e);
	}
}
