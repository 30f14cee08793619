// Stand-in for Jade's IWailaCommonRegistration: server-side data providers per entity class.
package snownee.jade.api;

import net.minecraft.world.entity.Entity;

public interface IWailaCommonRegistration {
    void registerEntityDataProvider(StreamServerDataProvider<EntityAccessor, ?> provider, Class<? extends Entity> entityClass);
}
