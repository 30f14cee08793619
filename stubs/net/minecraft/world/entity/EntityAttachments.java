// Stand-in for Minecraft's EntityAttachments: the name tag point half a block above the entity.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public record EntityAttachments(float height) {
    /**
     * Ignores attachment and yRot, unlike Minecraft.
     */
    public @Nullable Vec3 getNullable(EntityAttachment attachment, int index, float yRot) {
        return index == 0 ? new Vec3(0, height + 0.5, 0) : null;
    }
}
