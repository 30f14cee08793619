// Stand-in for Minecraft's EquipmentSlot: hand and armor slots of a living entity.
package net.minecraft.world.entity;

import java.util.Locale;

/**
 * No BODY slot or ANIMAL_ARMOR type, both of which Minecraft has.
 */
public enum EquipmentSlot {
    MAINHAND(Type.HAND),
    OFFHAND(Type.HAND),
    FEET(Type.HUMANOID_ARMOR),
    LEGS(Type.HUMANOID_ARMOR),
    CHEST(Type.HUMANOID_ARMOR),
    HEAD(Type.HUMANOID_ARMOR);

    private final Type type;

    EquipmentSlot(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public enum Type {
        HAND,
        HUMANOID_ARMOR
    }
}
