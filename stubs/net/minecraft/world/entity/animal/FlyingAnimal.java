// Stand-in for Minecraft's FlyingAnimal: an animal that can fly.
package net.minecraft.world.entity.animal;

/**
 * Empty here, while Minecraft's FlyingAnimal declares isFlying.
 */
public interface FlyingAnimal {
}
