// Stand-in for Minecraft's OwnableEntity: an entity that may belong to another (pets).
package net.minecraft.world.entity;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Only the owner UUID, with no getOwner lookup.
 */
public interface OwnableEntity {
    @Nullable
    UUID getOwnerUUID();
}
