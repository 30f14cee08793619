package com.selberio.blightcaller.client.display;

import com.selberio.blightcaller.client.fx.FxRenderTypes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;

import org.jetbrains.annotations.Nullable;

/**
 * Atlas sprites of a curse: the mob effect icon, and the optional {@code mini/} and
 * {@code faded/} variants from the mob effect atlas.
 */
final class CurseSprites {
    private CurseSprites() {
    }

    /** The curse's icon; with {@code simple}, its {@code mini/} variant when there is one. */
    static TextureAtlasSprite get(Holder<MobEffect> curse, boolean simple) {
        // The mini art is used only when asked for and present. Otherwise this falls back to the
        // normal icon.
        if (simple) {
            TextureAtlasSprite mini = extra(curse, "mini/");
            if (mini != null) {
                return mini;
            }
        }
        return Minecraft.getInstance().getMobEffectTextures().get(curse);
    }

    /** The {@code faded/} variant of the curse's icon, or null when there is none. */
    static @Nullable TextureAtlasSprite faded(Holder<MobEffect> curse) {
        return extra(curse, "faded/");
    }

    /** {@code prefix/id} from the mob effect atlas, or null when the atlas has no such sprite. */
    private static @Nullable TextureAtlasSprite extra(Holder<MobEffect> curse, String prefix) {
        // A holder without a registry key has no id, so it has no extra art.
        ResourceLocation id = curse.unwrapKey().map(key -> key.location()).orElse(null);
        AbstractTexture texture = Minecraft.getInstance().getTextureManager()
                .getTexture(FxRenderTypes.MOB_EFFECT_ATLAS);
        // If the texture under the atlas id is not a TextureAtlas, this yields null.
        if (id != null && texture instanceof TextureAtlas atlas) {
            TextureAtlasSprite sprite = atlas.getSprite(id.withPrefix(prefix));
            // The atlas hands back the missing-texture sprite rather than null for unknown ids, so
            // a match on its name means there is no such sprite.
            if (!MissingTextureAtlasSprite.getLocation().equals(sprite.contents().name())) {
                return sprite;
            }
        }
        return null;
    }
}
