// Stand-in for Jade's IWailaClientRegistration: client tooltip components and plugin config options.
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public interface IWailaClientRegistration {
    void addConfig(ResourceLocation key, Enum<?> defaultValue);

    void registerEntityComponent(IEntityComponentProvider provider, Class<? extends Entity> entityClass);
}
