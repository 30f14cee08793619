// Stand-in for Minecraft's MobEffectTextureManager: an effect's sprite in the mob effect atlas.
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;

public class MobEffectTextureManager {
    private final TextureAtlas atlas;

    public MobEffectTextureManager(TextureAtlas atlas) {
        this.atlas = atlas;
    }

    public TextureAtlasSprite get(Holder<MobEffect> effect) {
        return atlas.getSprite(effect.unwrapKey().map(key -> key.location()).orElse(MissingTextureAtlasSprite.getLocation()));
    }
}
