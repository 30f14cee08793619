package com.selberio.blightcaller.compat.jade;

import com.selberio.blightcaller.config.BlightcallerClientConfig;
import com.selberio.blightcaller.curse.CurseData;
import com.selberio.blightcaller.curse.CurseEntry;
import com.selberio.blightcaller.curse.Curses;
import com.selberio.blightcaller.curse.DeepeningRot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.StreamServerDataProvider;
import snownee.jade.api.config.IPluginConfig;
import snownee.jade.api.theme.IThemeHelper;
import snownee.jade.api.ui.IElement;
import snownee.jade.api.ui.IElementHelper;

/**
 * Shows the curses on a living entity in Jade's tooltip. The server sends one line per curse that
 * is not already shown as a visible effect, preferring the viewer's own expiry over the longest one;
 * the client counts the remaining time down from the game time plus the partial tick.
 * <p>
 * The tooltip reads in one of two {@link BlightcallerJadePlugin#STYLE styles}: a compact row of
 * icons with countdowns, or a list with one line per curse.
 */
public enum CurseJadeProvider implements IEntityComponentProvider, StreamServerDataProvider<EntityAccessor, CurseJadeProvider.Data> {
	/**
	 * A single instance is registered on both the common and the client side.
	 */
	INSTANCE;

	static final int OWN_COLOR = 0xFFFFFFFF;
	static final int FOREIGN_COLOR = 0xFF767676;

	/** Wire form of one curse: the effect as a holder, its expiry as an absolute game time. */
	public record Line(Holder<MobEffect> curse, int amplifier, long end, boolean own, int casters, int bonus) {
		/**
		 * Field order here is the byte order on the wire. Server and client share this codec, so
		 * any change alters the format for both.
		 */
		static final StreamCodec<RegistryFriendlyByteBuf, Line> STREAM_CODEC =
				StreamCodec.composite(
						ByteBufCodecs.holderRegistry(Registries.MOB_EFFECT), Line::curse,
						ByteBufCodecs.VAR_INT, Line::amplifier,
						ByteBufCodecs.VAR_LONG, Line::end,
						ByteBufCodecs.BOOL, Line::own,
						ByteBufCodecs.VAR_INT, Line::casters,
						ByteBufCodecs.VAR_INT, Line::bonus,
						Line::new);
	}

	public record Data(int level, List<Line> lines) {
		static final StreamCodec<RegistryFriendlyByteBuf, Data> STREAM_CODEC =
				StreamCodec.composite(
						ByteBufCodecs.VAR_INT, Data::level,
						Line.STREAM_CODEC.apply(ByteBufCodecs.list()), Data::lines,
						Data::new);
	}

	@Override
	public ResourceLocation getUid() {
		return BlightcallerJadePlugin.CURSES;
	}

	@Override
	public int getDefaultPriority() {
		return 6000;
	}

	@Override
	public boolean shouldRequestData(EntityAccessor accessor) {
		return accessor.getEntity() instanceof LivingEntity;
	}

	@Override
	@Nullable
	public Data streamData(EntityAccessor accessor) {
		// Returning null sends nothing, and decodeFromData on the client then yields empty, so no
		// tooltip is drawn.
		if (!(accessor.getEntity() instanceof LivingEntity target)) return null;
		Optional<CurseData> data = Curses.data(target);
		if (data.isEmpty() || data.get().isEmpty()) return null;
		Player viewer = accessor.getPlayer();
		// Without a viewer, no entry counts as own, and every bonus stays 0.
		UUID viewerId = viewer == null ? null : viewer.getUUID();
		List<Line> lines = new ArrayList<>();
		for (var entry : data.get().all().entrySet()) {
			if (entry.getValue().isEmpty()) continue;
			Optional<Holder.Reference<MobEffect>> holder = BuiltInRegistries.MOB_EFFECT.getHolder(entry.getKey());
			if (holder.isEmpty()) continue;
			MobEffectInstance shown = target.getEffect(holder.get());
			// Curses already visible as an effect need no extra line.
			if (shown != null && shown.isVisible()) continue;
			// MIN_VALUE marks that no expiry has been seen yet. Empty entry lists were skipped, so
			// end always ends up real. mineEnd stays MIN_VALUE when the viewer cast none of them.
			long end = Long.MIN_VALUE;
			long mineEnd = Long.MIN_VALUE;
			int bonus = 0;
			for (CurseEntry stored : entry.getValue()) {
				end = Math.max(end, stored.expires());
				if (viewerId != null && stored.sameCaster(viewerId)) {
					mineEnd = Math.max(mineEnd, stored.expires());
					if (Curses.dealsDamage(holder.get().value())) {
						// The viewer's damage bonus in percent.
						bonus = (int) Math.round(100 * DeepeningRot.currentBonus(viewer, stored));
					}
				}
			}
			boolean own = mineEnd != Long.MIN_VALUE;
			// The viewer's own expiry if they cast this curse, otherwise the longest one.
			lines.add(new Line(holder.get(), data.get().amplifier(entry.getKey()),
					own ? mineEnd : end, own, entry.getValue().size(), bonus));
		}
		// Every curse may have been skipped as visible or unregistered, and then nothing is sent.
		if (lines.isEmpty()) return null;
		return new Data(Curses.curseLevel(target), List.copyOf(lines));
	}

	@Override
	public StreamCodec<RegistryFriendlyByteBuf, Data> streamCodec() {
		return Data.STREAM_CODEC;
	}

	@Override
	public void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config) {
		Optional<Data> decoded = decodeFromData(accessor);
		if (decoded.isEmpty() || decoded.get().lines().isEmpty()) return;
		Data data = decoded.get();
		var style = (BlightcallerJadePlugin.Style) config.getEnum(BlightcallerJadePlugin.STYLE);
		// end is an absolute game time, so end - now is the remaining ticks. For example, end 1200
		// and now 1000.5 give 199.5 ticks. The partial tick keeps the countdown moving between
		// ticks.
		float now = accessor.getLevel().getGameTime() + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
		IElementHelper helper = IElementHelper.get();
		IThemeHelper theme = IThemeHelper.get();
		Component header = theme.danger(Component.translatable("jade.blightcaller.curse_level", data.level()));
		if (!BlightcallerClientConfig.jadeShowsAllCurses()) {
			// Only the curse level, with the highest damage bonus if there is one.
			int bonus = 0;
			// Only the highest bonus across all curses is shown.
			for (Line line : data.lines()) bonus = Math.max(bonus, line.bonus());
			tooltip.add(bonus > 0
					? theme.danger(Component.translatable("jade.blightcaller.curse_level_bonus", data.level(), bonus))
					: header);
			return;
		}
		if (style == BlightcallerJadePlugin.Style.LIST) {
			tooltip.add(header);
			for (Line line : data.lines()) {
				String time = time(line.end() - now);
				Component name = line.curse().value().getDisplayName();
				Component message = line.bonus() > 0
						? Component.translatable("jade.blightcaller.curse_line_bonus", name, time, line.bonus())
						: Component.translatable("jade.blightcaller.curse_line", name, time);
				tooltip.add(new CurseIconElement(line.curse(), message, line.own(), 0));
			}
			return;
		}
		List<IElement> row = new ArrayList<>();
		row.add(helper.text(header));
		row.add(helper.spacer(4, 0));
		for (Line line : data.lines()) {
			// Trailing space 4 keeps the countdowns in the row apart.
			row.add(new CurseIconElement(line.curse(), Component.literal(time(line.end() - now)), line.own(), 4));
		}
		tooltip.add(row);
	}

	/** Remaining ticks as seconds: one decimal below ten seconds, rounded up above. */
	static String time(float ticks) {
		// Remaining time below zero is shown as zero.
		float seconds = Math.max(0f, ticks / 20f);
		// Locale.ROOT guarantees a "." to replace with the localized separator. 90 ticks is 4.5 s
		// and shows "4.5". 201 ticks is 10.05 s and shows "11".
		String length = seconds < 10f
				? String.format(Locale.ROOT, "%.1f", seconds).replace(".", I18n.get("jade.blightcaller.decimal"))
				: Integer.toString((int) Math.ceil(seconds));
		return I18n.get("jade.blightcaller.seconds", length);
	}
}
