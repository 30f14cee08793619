// Stand-in for Minecraft's TextureAtlas: sprites looked up on the classpath under
// assets/<ns>/textures/<directory>/<path>.png; unknown ids give the missing sprite.
package net.minecraft.client.renderer.texture;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    private final ResourceLocation location;
    private final String directory;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlas(ResourceLocation location, String directory) {
        this.location = location;
        this.directory = directory;
    }

    public ResourceLocation location() {
        return location;
    }

    public TextureAtlasSprite getSprite(ResourceLocation id) {
        // Loads and caches a sprite on its first request, the missing sprite too; Minecraft's
        // atlas holds only sprites stitched at reload.
        return sprites.computeIfAbsent(id, this::load);
    }

    private TextureAtlasSprite load(ResourceLocation id) {
        String path = "assets/" + id.getNamespace() + "/textures/" + directory + "/" + id.getPath() + ".png";
        try (InputStream in = TextureAtlas.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                NativeImage image = NativeImage.read(in);
                return new TextureAtlasSprite(new SpriteContents(id, image.getWidth(), image.getHeight()));
            }
        } catch (Exception ignored) {
            // unreadable: the missing sprite
        }
        return new TextureAtlasSprite(new SpriteContents(MissingTextureAtlasSprite.getLocation(), 16, 16));
    }
}
