// Stand-in for Pufferfish's skills ClientCategoryConfig: a category as the client knows it (its id).
package net.puffish.skillsmod.client.config;

import net.minecraft.resources.ResourceLocation;

public record ClientCategoryConfig(ResourceLocation id) {
}
