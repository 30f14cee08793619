// Stand-in for Spell Engine's MultipartEntityCompat: the owner of a part of a multipart entity.
package net.spell_engine.compat;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;

public final class MultipartEntityCompat {
    private MultipartEntityCompat() {}

    /** The parent of a part entity, null for any other entity. */
    @Nullable
    public static Entity getOwner(@Nullable Entity entity) {
        if (entity instanceof PartEntity<?> part) {
            return part.getParent();
        }
        return null;
    }
}
