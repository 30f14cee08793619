// Stand-in for Minecraft's TextureAtlasSprite: a sprite and its UV rectangle in the atlas
// (each stand-in sprite spans the whole 0..1 range).
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    private final SpriteContents contents;

    public TextureAtlasSprite(SpriteContents contents) {
        this.contents = contents;
    }

    public SpriteContents contents() {
        return contents;
    }

    /**
     * Minecraft returns the sprite's own fraction of the atlas instead.
     */
    public float getU0() {
        return 0f;
    }

    public float getU1() {
        return 1f;
    }

    public float getV0() {
        return 0f;
    }

    public float getV1() {
        return 1f;
    }
}
