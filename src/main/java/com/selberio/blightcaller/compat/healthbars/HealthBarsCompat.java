package com.selberio.blightcaller.compat.healthbars;

import com.selberio.blightcaller.client.display.HealthBarsView;
import com.selberio.blightcaller.compat.Couplings;
import com.selberio.blightcaller.mixin.client.EntityRendererInvoker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Soft integration with the Health Bars mod via reflection ({@link HealthBarsView}).
 *
 * <p>Provides the position of its health bar above an entity and of its crosshair element, so curse icons can be
 * attached to them.
 *
 * <p>All reads are wrapped: if the config API of the installed Health Bars version changes, this integration sets
 * itself to inactive and the own position above the head is used.
 */
public final class HealthBarsCompat implements HealthBarsView {

	public static final String MOD = "Health Bars";
	private static final String FALLBACK = "using own position above the head";

	private final Object holder;                // fuzs.puzzleslib...ConfigHolder
	private final Method holderGet;             // ConfigHolder.get(Class)
	private final Class<?> clientConfigClass;

	private final Field anyRendering;           // ClientConfig.anyRendering: Supplier<Boolean>
	private final Field guiRendering;           // ClientConfig.guiRendering: Supplier<Boolean>
	private final Field levelRendering;         // ClientConfig.levelRendering: bool
	private final Field noHealthBarMobs;        // ClientConfig.noHealthBarMobs: Set<EntityType>

	// Health bar (level)
	private final Field levelField;             // ClientConfig.level
	private final Field guiField;               // ClientConfig.gui
	private final Field renderScale;            // Level.renderScale: double
	private final Field scaleWithDistance;      // Level.scaleWithDistance: bool
	private final Field levelOffsetHeight;      // Level.offsetHeight: int
	private final Field renderTitleComponent;   // Level.renderTitleComponent: bool
	private final Field renderHealthComponent;  // Level.renderHealthComponent: bool
	private final Field renderSpriteComponent;  // Level.renderSpriteComponent: bool
	private final Field maxRenderDistance;      // Level.maxRenderDistance: int

	// Bar (BarConfig, read from both the Level and the Gui config)
	private final Field healthBarWidth;         // BarConfig.healthBarWidth: int
	private final Field scaleBarWidthByHealth;  // BarConfig.scaleBarWidthByHealth: bool

	private final Field anchorPoint;            // Gui.anchorPoint: enum with startsWith(TOP/BOTTOM) and endsWith(LEFT/RIGHT)
	private final Field guiOffsetWidth;         // Gui.offsetWidth: int
	private final Field guiOffsetHeight;        // Gui.offsetHeight: int
	private final Field renderEntityDisplay;    // Gui.renderEntityDisplay: bool
	private final Field renderAttributeComponents; // Gui.renderAttributeComponents: bool

	private final Method isEntityAllowed;       // ClientConfig.isEntityAllowed(LivingEntity): boolean

	// HealthTracker
	private final Method getHealthTracker;      // HealthTracker.getHealthTracker(LivingEntity, boolean): HealthTracker
	private final Method trackerData;           // HealthTracker.getData(): HealthTracker.EntityDataCache
	private final Method dataDisplayName;       // cache.displayName(): Component
	private final Method dataMaxHealth;         // cache.maxHealth(): float
	private final Method dataHealthComponent;   // cache.getHealthComponent(): Component

	private final Method isEntityVisible;       // EntityVisibilityHelper.isEntityVisible(Level, LivingEntity, Player, float, EntityRenderDispatcher, boolean)

	private final Method crosshairPickEntity;   // PickEntityHandler.getCrosshairPickEntity(): Entity

	/** Permanently set after the first failure: no crash, no further attempts. */
	private boolean broken;

	/**
	 * getField and getMethod find public members only. Any missing class or member aborts
	 * construction, and create() then reports a failure.
	 */
	private HealthBarsCompat() throws ReflectiveOperationException {
		Class<?> mod = Class.forName("fuzs.healthbars.HealthBars");
		// A static field, hence the null receiver.
		holder = mod.getField("CONFIG").get(null);
		holderGet = Class.forName("fuzs.puzzleslib.api.config.v3.ConfigHolder").getMethod("get", Class.class);

		clientConfigClass = Class.forName("fuzs.healthbars.config.ClientConfig");
		anyRendering = clientConfigClass.getField("anyRendering");
		guiRendering = clientConfigClass.getField("guiRendering");
		levelRendering = clientConfigClass.getField("levelRendering");
		isEntityAllowed = clientConfigClass.getMethod("isEntityAllowed", LivingEntity.class);
		noHealthBarMobs = clientConfigClass.getField("noHealthBarMobs");
		levelField = clientConfigClass.getField("level");
		guiField = clientConfigClass.getField("gui");

		Class<?> levelClass = Class.forName("fuzs.healthbars.config.ClientConfig$Level");
		renderScale = levelClass.getField("renderScale");
		scaleWithDistance = levelClass.getField("scaleWithDistance");
		levelOffsetHeight = levelClass.getField("offsetHeight");
		renderTitleComponent = levelClass.getField("renderTitleComponent");
		renderHealthComponent = levelClass.getField("renderHealthComponent");
		renderSpriteComponent = levelClass.getField("renderSpriteComponent");
		maxRenderDistance = levelClass.getField("maxRenderDistance");

		Class<?> barClass = Class.forName("fuzs.healthbars.config.ClientConfig$BarConfig");
		healthBarWidth = barClass.getField("healthBarWidth");
		scaleBarWidthByHealth = barClass.getField("scaleBarWidthByHealth");

		Class<?> guiClass = Class.forName("fuzs.healthbars.config.ClientConfig$Gui");
		anchorPoint = guiClass.getField("anchorPoint");
		guiOffsetWidth = guiClass.getField("offsetWidth");
		guiOffsetHeight = guiClass.getField("offsetHeight");
		renderEntityDisplay = guiClass.getField("renderEntityDisplay");
		renderAttributeComponents = guiClass.getField("renderAttributeComponents");

		Class<?> tracker = Class.forName("fuzs.healthbars.client.helper.HealthTracker");
		getHealthTracker = tracker.getMethod("getHealthTracker", LivingEntity.class, boolean.class);
		trackerData = tracker.getMethod("getData");
		Class<?> data = Class.forName("fuzs.healthbars.client.helper.HealthTracker$EntityDataCache");
		dataDisplayName = data.getMethod("displayName");
		dataMaxHealth = data.getMethod("maxHealth");
		dataHealthComponent = data.getMethod("getHealthComponent");

		isEntityVisible = Class.forName("fuzs.healthbars.client.helper.EntityVisibilityHelper").getMethod(
				"isEntityVisible", Level.class, LivingEntity.class, Player.class, float.class,
				EntityRenderDispatcher.class, boolean.class);

		crosshairPickEntity = Class.forName("fuzs.healthbars.client.handler.PickEntityHandler")
				.getMethod("getCrosshairPickEntity");
	}

	/**
	 * Creates and checks the adapter. {@code null} if Health Bars is not present or an API field is unknown —
	 * the own position above the head is then used.
	 */
	@Nullable
	public static HealthBarsView create() {
		try {
			HealthBarsCompat compat = new HealthBarsCompat();
			// A holder that resolves but cannot produce the config fails here, at startup, instead
			// of on the first render.
			compat.config(); // activation test: the config can actually be read
			Couplings.found(MOD, "curse icons attached to its health bars");
			return compat;
		} catch (Throwable t) {
			// Throwable, so linkage and initializer errors are caught too
			Couplings.failed(MOD, "its config could not be read (" + Couplings.reason(t) + ")", FALLBACK);
			return null;
		}
	}

	private Object config() throws ReflectiveOperationException {
		return holderGet.invoke(holder, clientConfigClass);
	}

	/**
	 * Some flags are Supplier<Boolean> and some are plain booleans. Anything other than TRUE,
	 * including null, counts as off.
	 */
	private boolean on(Object config, Field supplierOrBoolean) throws ReflectiveOperationException {
		Object value = supplierOrBoolean.get(config);
		if (value instanceof Supplier<?> supplier) {
			value = supplier.get();
		}
		return Boolean.TRUE.equals(value);
	}

	/**
	 * After this, levelBar and box return null for good. The failure line appears only once
	 * because Couplings keys it per mod.
	 */
	private void fail(Throwable t) {
		this.broken = true;
		Couplings.failed(MOD, "reading it failed (" + Couplings.reason(t) + ")", FALLBACK);
	}

	@Override
	@Nullable
	public LevelBar levelBar(LivingEntity entity, EntityRenderer<?> renderer, float partialTick) {
		if (this.broken) {
			return null;
		}
		try {
			Object config = config();
			if (!on(config, anyRendering) || !on(config, levelRendering) || !entity.isAlive()
					|| inNoHealthBarMobs(config, entity)) {
				return null;
			}
			Object tracker = getHealthTracker.invoke(null, entity, false);
			Minecraft mc = Minecraft.getInstance();
			EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
			// The name tag attachment as the anchor of the bar
			Vec3 attachment = entity.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0, entity.getViewYRot(partialTick));
			Object level = this.levelField.get(config);
			// An entity without a name tag attachment, or a camera that is not a living entity,
			// gets no bar.
			if (tracker == null || attachment == null || dispatcher.camera == null
					|| !(mc.getCameraEntity() instanceof LivingEntity) || mc.player == null
					|| beyondRenderDistance(level, entity, dispatcher)) {
				return null;
			}

			// Base scale plus distance scaling
			float scale = (float) this.renderScale.getDouble(level);
			if (this.scaleWithDistance.getBoolean(level)) {
				double distance = dispatcher.distanceToSqr(entity);
				double range = mc.player.entityInteractionRange();
				double ratio = Mth.clamp((distance - Math.pow(range / 2D, 2D)) / (Math.pow(range * 2D, 2D) / 2D), 0D, 2D);
				scale *= (float) (1D + ratio);
			}

			// Height of the title and health lines above the bar
			Object data = trackerData.invoke(tracker);
			Component name = (Component) dataDisplayName.invoke(data);
			// Name tag height, raised further for the deadmau5 ears and for a shown name without a title line
			int baseHeight = "deadmau5".equals(entity.getDisplayName().getString()) ? -13 : -3;
			// Without a title line, a shown vanilla name tag would overlap, so the anchor moves up
			// 13 more.
			if (!this.renderTitleComponent.getBoolean(level) && renderer instanceof EntityRendererInvoker invoker
					&& showsName(invoker, entity)) {
				baseHeight -= 13;
			}
			int width = barWidth(level, ((Number) dataMaxHealth.invoke(data)).floatValue());
			var font = mc.font;
			int nameWidth = font.width(name);
			// The sprite, when shown, adds 11 px to the health text.
			int healthWidth = font.width((Component) this.dataHealthComponent.invoke(data))
					+ (this.renderSpriteComponent.getBoolean(level) ? 11 : 0);
			// Name+health side by side if the name does not touch the health text; otherwise stacked
			boolean sideBySide = this.renderTitleComponent.getBoolean(level) && this.renderHealthComponent.getBoolean(level)
					&& nameWidth < width - 2 - healthWidth - 4;
			int lines = (this.renderTitleComponent.getBoolean(level) ? 1 : 0)
					+ (this.renderHealthComponent.getBoolean(level) ? 1 : 0);
			int rows = sideBySide ? 1 : lines;
			// Example: baseHeight −3, offset 0 and two stacked rows give −3 + 0 + 8 − 22 = −17.
			// One row gives −6.
			int y = baseHeight + this.levelOffsetHeight.getInt(level) + 8 - 11 * rows;
			return new LevelBar(0.025F * scale, y, width);
		} catch (Throwable t) {
			fail(t);
			return null;
		}
	}

	private boolean inNoHealthBarMobs(Object config, LivingEntity entity) throws ReflectiveOperationException {
		Object list = this.noHealthBarMobs.get(config);
		// A value that is not a collection excludes nothing.
		return list instanceof Collection<?> collection && collection.contains(entity.getType());
	}

	private boolean beyondRenderDistance(Object level, LivingEntity entity, EntityRenderDispatcher dispatcher)
			throws ReflectiveOperationException {
		// Half the distance for sneaking entities
		int max = this.maxRenderDistance.getInt(level);
		// Integer halving, compared squared. Example: max 64 becomes 32, so the entity is beyond
		// at squared distance 1024 or more.
		if (entity.isDiscrete()) {
			max /= 2;
		}
		return dispatcher.distanceToSqr(entity) >= (double) max * max;
	}

	private static boolean showsName(EntityRendererInvoker invoker, Entity entity) {
		try {
			return invoker.blightcaller$shouldShowName(entity);
		} catch (ClassCastException e) {
			return false; // treated as no name shown
		}
	}

	/**
	 * The screen area of Health Bars' crosshair element, computed from its anchor point and offsets.
	 */
	@Override
	@Nullable
	public Box box(int screenWidth, int screenHeight, float partialTick) {
		if (this.broken) {
			return null;
		}
		try {
			Object config = config();
			if (!on(config, anyRendering) || !on(config, guiRendering)) {
				return null;
			}
			// The entity Health Bars picks under the crosshair
			if (!(crosshairPickEntity.invoke(null) instanceof LivingEntity entity)
					|| !(Boolean) this.isEntityAllowed.invoke(config, entity)) {
				return null;
			}
			Object tracker = getHealthTracker.invoke(null, entity, false);
			Minecraft mc = Minecraft.getInstance();
			if (tracker == null || mc.player == null || !(Boolean) this.isEntityVisible.invoke(
					null, mc.level, entity, mc.player, partialTick, mc.getEntityRenderDispatcher(), true)) {
				return null;
			}

			// Top-left corner of the element from its anchor point and offsets
			Object gui = this.guiField.get(config);
			Object data = trackerData.invoke(tracker);
			int width = barWidth(gui, ((Number) dataMaxHealth.invoke(data)).floatValue());
			String anchorPoint = ((Enum<?>) this.anchorPoint.get(gui)).name();
			// LEFT/TOP map to −1, RIGHT/BOTTOM to +1, and centered anchors to 0.
			int widthSign = anchorPoint.endsWith("LEFT") ? -1 : anchorPoint.endsWith("RIGHT") ? 1 : 0;
			int heightSign = anchorPoint.startsWith("TOP") ? -1 : anchorPoint.startsWith("BOTTOM") ? 1 : 0;
			// 47 px for the entity display plus the bar width.
			int boxWidth = 47 + width;
			int boxHeight = 42;
			// Example: screen width 400 and offset 10 give left = 10 for a LEFT anchor, 390 −
			// boxWidth for RIGHT, and 200 − boxWidth/2 when centered.
			int left = screenWidth / 2 + widthSign * (screenWidth / 2 - this.guiOffsetWidth.getInt(gui)) - (widthSign + 1) * boxWidth / 2;
			int top = screenHeight / 2 + heightSign * (screenHeight / 2 - this.guiOffsetHeight.getInt(gui)) - (heightSign + 1) * boxHeight / 2;
			boolean displayEntity = this.renderEntityDisplay.getBoolean(gui);
			// Without the entity display, the element is only as wide as the bar.
			int right = left + (displayEntity ? boxWidth : width);
			int contentTop = displayEntity ? top : top + 4;
			boolean attributes = this.renderAttributeComponents.getBoolean(gui);
			int contentBottom = displayEntity ? top + boxHeight : top + (attributes ? 38 : 27);
			// Text area: beside the entity display when it is shown
			int textLeft = displayEntity && widthSign <= 0 ? left + 47 : left;
			int textRight = displayEntity && widthSign > 0 ? right - 47 : right;
			return new Box(entity, left, contentTop, right, contentBottom, widthSign, heightSign,
					textLeft, textRight, top + 5, top + (attributes ? 37 : 26));
		} catch (Throwable t) {
			fail(t);
			return null;
		}
	}

	private int barWidth(Object barConfig, float maxHealth) throws ReflectiveOperationException {
		// Example with scaling on and healthBarWidth 1: max health 100 gives ceil(2.5) − 2 = 1, a
		// total of 2 and 92 px. Max health 20 gives −1, which is raised to 0, so the total is 1
		// and the bar 47 px. The clamp keeps the width between 47 and 182 px.
		int widthScale = this.scaleBarWidthByHealth.getBoolean(barConfig) ? Mth.ceil(maxHealth / 40F) - 2 : 0;
		widthScale = Math.max(widthScale, 0) + this.healthBarWidth.getInt(barConfig);
		// 45px per width step (1..4), plus 2
		return 45 * Mth.clamp(widthScale, 1, 4) + 2;
	}
}
