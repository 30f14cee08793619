// Stand-in for Minecraft's GuiGraphics: a GUI-sized pose stack over a recording buffer source;
// sprite blits are recorded by sprite name.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    public final List<ResourceLocation> blits = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public int guiWidth() {
        return (int) Math.ceil(minecraft.getWindow().getWidth() / minecraft.getWindow().getGuiScale());
    }

    public int guiHeight() {
        return (int) Math.ceil(minecraft.getWindow().getHeight() / minecraft.getWindow().getGuiScale());
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public void flush() {
        bufferSource.endBatch();
    }

    public void blit(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite,
                     float r, float g, float b, float a) {
        // Only the sprite's name is recorded; position, size, offset and colour are ignored, where
        // Minecraft draws the tinted sprite quad.
        blits.add(sprite.contents().name());
    }
}
