package com.selberio.blightcaller.compat.jade;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.phys.Vec2;

import snownee.jade.api.theme.IThemeHelper;
import snownee.jade.api.ui.Element;
import snownee.jade.api.ui.IDisplayHelper;

/**
 * One entry of the curse tooltip: the curse's effect icon with its label beside it.
 * Curses the viewer did not cast are drawn faded and in grey.
 */
public class CurseIconElement extends Element {

	/** The icon's side length in pixels. */
	static final int ICON = 9;

	private static final int GAP = 2;

	private final Holder<MobEffect> curse;
	private final Component text;
	private final boolean own;
	/** Extra space after the text. */
	private final int trailing;

	public CurseIconElement(Holder<MobEffect> curse, Component text, boolean own, int trailing) {
		this.curse = curse;
		this.text = text;
		this.own = own;
		this.trailing = trailing;
	}

	@Override
	public Vec2 getSize() {
		Font font = Minecraft.getInstance().font;
		// Width is the icon, gap, text and trailing space. A 20-pixel label with trailing 4 gives
		// 9 + 2 + 20 + 4 = 35. Height is the taller of the icon and one text line.
		return new Vec2(ICON + GAP + font.width(text) + trailing, Math.max(ICON, font.lineHeight));
	}

	@Override
	public void render(GuiGraphics graphics, float x, float y, float maxX, float maxY) {
		Minecraft mc = Minecraft.getInstance();
		float opacity = IDisplayHelper.get().opacity();
		TextureAtlasSprite sprite = mc.getMobEffectTextures().get(curse);
		// Foreign curses fade; the tooltip's own opacity applies on top.
		RenderSystem.enableBlend();
		// Blending must be on for the alpha to take effect. At tooltip opacity 1, a foreign curse
		// draws at 0.35.
		graphics.blit((int) x, (int) y, 0, ICON, ICON, sprite, 1f, 1f, 1f, (own ? 1f : 0.35f) * opacity);
		RenderSystem.disableBlend();
		IThemeHelper theme = IThemeHelper.get();
		// The fixed white OWN_COLOR is used only in dark colour schemes. Light schemes take the
		// theme's normal colour.
		int textColor = own
				? (theme.isLightColorScheme() ? theme.getNormalColor() : CurseJadeProvider.OWN_COLOR)
				: CurseJadeProvider.FOREIGN_COLOR;
		IDisplayHelper.get().drawText(graphics, text, x + ICON + GAP, y + 1f, textColor);
	}

	@Override
	public String getMessage() {
		// Used as the narrated text: the effect name followed by the label.
		return curse.value().getDisplayName().getString() + " " + text.getString();
	}
}
