package com.selberio.blightcaller.compat.jade;

import com.selberio.blightcaller.Blightcaller;
import com.selberio.blightcaller.compat.Couplings;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

/**
 * Registers the curse tooltip with Jade.
 */
@WailaPlugin("blightcaller")
public class BlightcallerJadePlugin implements IWailaPlugin {

	/** The curse tooltip provider's id. */
	public static final ResourceLocation CURSES = Blightcaller.id("curses");

	/** Display style for the curse tooltip — a compact row or a list. */
	public static final ResourceLocation STYLE = Blightcaller.id("curses.style");

	/** The legal values of {@link #STYLE}. */
	public enum Style { COMPACT, LIST }

	@Override
	public void register(IWailaCommonRegistration registration) {
		// Any living entity may carry curses.
		registration.registerEntityDataProvider(CurseJadeProvider.INSTANCE, LivingEntity.class);
		Couplings.found("Jade", "curse tooltip registered");
	}

	@Override
	public void registerClient(IWailaClientRegistration registration) {
		// The default must be a member of Style, because appendTooltip casts the stored value back
		// to that enum.
		registration.addConfig(STYLE, Style.LIST);
		// The same instance serves the data on the common side, so both halves share the CURSES
		// uid.
		registration.registerEntityComponent(CurseJadeProvider.INSTANCE, LivingEntity.class);
	}
}
