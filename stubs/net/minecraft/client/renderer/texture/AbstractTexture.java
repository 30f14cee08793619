// Stand-in for Minecraft's AbstractTexture: something the texture manager holds under an id.
package net.minecraft.client.renderer.texture;

/**
 * No texture id or binding here, unlike Minecraft's AbstractTexture.
 */
public abstract class AbstractTexture {
}
