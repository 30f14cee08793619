// Stand-in for Minecraft's EntityAttachment: named attachment points on an entity (rendering uses them).
package net.minecraft.world.entity;

/**
 * Minecraft's enum also has PASSENGER, VEHICLE and WARDEN_CHEST.
 */
public enum EntityAttachment {
    NAME_TAG
}
